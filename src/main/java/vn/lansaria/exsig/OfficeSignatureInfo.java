/*
 * Splits POI's signing into a hash step and a write step, so the private key can sit elsewhere.
 * generateHash builds a fresh DOM signature document and takes its SignedInfo digest through
 * preSign. It then lets every configured facet post-process that same document and keeps it in a
 * field for getXml to serialize. writeSignatureDocument is separate: it stores a given document as
 * a new signature part and links it from the package's shared signature origin part.
 */
package vn.lansaria.exsig;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Base64;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.openxml4j.opc.ContentTypes;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationshipTypes;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.poifs.crypt.dsig.facets.SignatureFacet;
import org.apache.poi.util.DocumentHelper;
import org.w3c.dom.Document;

/**
 * The signature of an Office package in two steps: the hash, then the signed document.
 */
public class OfficeSignatureInfo extends SignatureInfo {

	/**
	 * Replaced on every generateHash call and read by getXml, so getXml returns whatever the most
	 * recent generateHash built.
	 */
	private Document document;

	/**
	 * Prepares a new signature document, with what the facets add after signing (the KeyInfo).
	 *
	 * @return the Base64 digest of its SignedInfo
	 */
	public String generateHash() throws Exception {
		document = DocumentHelper.createDocument();
		// The digest comes from the SignedInfo that preSign builds. It is Base64-encoded so it can
		// travel as text to a SigningMethodSync or SigningMethodAsync signer.
		String hash = Base64.getEncoder().encodeToString(preSign(document, null).digestValue);
		// Each facet's postSign runs right after the digest is taken, on the same document.
		// Whatever the facets add therefore ends up in the stored document, and the returned hash
		// does not depend on it.
		for (SignatureFacet signatureFacet : getSignatureConfig().getSignatureFacets())
			signatureFacet.postSign(document);
		return hash;
	}

	/**
	 * @return the signature document of {@link #generateHash()}
	 */
	public byte[] getXml() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		write(document, baos);
		return baos.toByteArray();
	}

	/**
	 * Writes the signature document into the package as a new signature part.
	 */
	public void writeSignatureDocument(Document document, String signatureId) throws Exception {
		OPCPackage pkg = getSignatureConfig().getOpcPackage();
		// The part path comes straight from signatureId; for example, "abc" gives
		// /_xmlsignatures/abc.xml.
		PackagePartName sigPartName = PackagingURIHelper.createPartName("/_xmlsignatures/" + signatureId + ".xml");
		PackagePartName sigsPartName = PackagingURIHelper.createPartName("/_xmlsignatures/origin.sigs");

		PackagePart sigPart = pkg.createPart(sigPartName, ContentTypes.DIGITAL_SIGNATURE_XML_SIGNATURE_PART);
		try (OutputStream os = sigPart.getOutputStream()) {
			write(document, os);
		}
		// origin.sigs is shared by every signature in the package. It is created and tied to the
		// package only for the first one, and each signature part is then related from it. This is
		// how a signature already present stays listed, as keepsTheSignaturesAlreadyThere expects.
		PackagePart sigsPart = pkg.getPart(sigsPartName);
		if (sigsPart == null) {
			sigsPart = pkg.createPart(sigsPartName, ContentTypes.DIGITAL_SIGNATURE_ORIGIN_PART);
			pkg.addRelationship(sigsPartName, TargetMode.INTERNAL, PackageRelationshipTypes.DIGITAL_SIGNATURE_ORIGIN);
		}
		sigsPart.addRelationship(sigPartName, TargetMode.INTERNAL, PackageRelationshipTypes.DIGITAL_SIGNATURE);
	}

	/**
	 * Serializes with a default identity Transformer, so getXml and the package part use the same
	 * serialization.
	 */
	private static void write(Document document, OutputStream os) throws Exception {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(os));
	}
}
