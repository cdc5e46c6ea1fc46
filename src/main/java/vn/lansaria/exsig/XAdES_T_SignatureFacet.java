/*
 * Adds a signature timestamp to a signed XAdES document. It finds the QualifyingProperties and
 * SignatureValue elements, has the configured TSP service timestamp the canonical SignatureValue,
 * and swaps the extended properties back into the DOM.
 */
package vn.lansaria.exsig;

import java.util.Collections;

import javax.xml.crypto.MarshalException;

import org.apache.poi.poifs.crypt.dsig.facets.SignatureFacet;
import org.apache.poi.poifs.crypt.dsig.facets.XAdESXLSignatureFacet;
import org.apache.poi.poifs.crypt.dsig.services.RevocationData;
import org.etsi.uri.x01903.v13.QualifyingPropertiesDocument;
import org.etsi.uri.x01903.v13.QualifyingPropertiesType;
import org.etsi.uri.x01903.v13.XAdESTimeStampType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The XAdES-T facet: the timestamp of the SignatureValue from the TSP service.
 * POI's XAdESXLSignatureFacet keeps it only together with the revocation data.
 */
public class XAdES_T_SignatureFacet extends SignatureFacet {

	@Override
	public void postSign(Document document) throws MarshalException {
		// item(0) takes the first match in document order, so only the first signature's elements
		// are used.
		Node qualifyingProperties = document.getElementsByTagNameNS(XADES_132_NS, "QualifyingProperties").item(0);
		Node signatureValue = document.getElementsByTagNameNS(XML_DIGSIG_NS, "SignatureValue").item(0);
		String c14n = signatureConfig.getXadesCanonicalizationMethod();
		try {
			// The properties are parsed into an XMLBeans copy and edited there. Nothing reaches
			// the document until replaceChild imports the copy in place of the original node.
			QualifyingPropertiesType properties = QualifyingPropertiesDocument.Factory.parse(qualifyingProperties)
					.getQualifyingProperties();
			XAdESTimeStampType timeStamp = properties.addNewUnsignedProperties().addNewUnsignedSignatureProperties()
					.addNewSignatureTimeStamp();
			timeStamp.addNewCanonicalizationMethod().setAlgorithm(c14n);
			// The timestamp covers the SignatureValue element canonicalized with the same c14n
			// method that is recorded in the timestamp element. The TSP service receives a fresh,
			// empty RevocationData.
			timeStamp.addNewEncapsulatedTimeStamp().setByteArrayValue(signatureConfig.getTspService().timeStamp(
					XAdESXLSignatureFacet.getC14nValue(Collections.singletonList(signatureValue), c14n), new RevocationData()));
			qualifyingProperties.getParentNode().replaceChild(document.importNode(properties.getDomNode(), true),
					qualifyingProperties);
		} catch (Exception ex) {
			// Any failure here, such as a TSA that cannot be reached, surfaces as
			// MarshalException, the only checked exception this override declares.
			throw new MarshalException(ex);
		}
	}
}
