/*
 * Signs Office Open XML documents in two phases so the signature value can be produced outside
 * this class. generateHash opens each document, decrypting it when a password is given, and builds
 * one shared SignatureConfig holding digest, key, signer certificate and XAdES facets. It stores
 * each document's hash and signature XML in hashList and tempDataList. appendSignautre later
 * reopens the same documents by index, writes the supplied signature value into the stored XML and
 * adds timestamp or revocation properties. It then writes the signature part, saves the package
 * and re-encrypts it when needed.
 */
package vn.lansaria.exsig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.facets.KeyInfoSignatureFacet;
import org.apache.poi.poifs.crypt.dsig.facets.OOXMLSignatureFacet;
import org.apache.poi.poifs.crypt.dsig.facets.Office2010SignatureFacet;
import org.apache.poi.poifs.crypt.dsig.facets.SignatureFacet;
import org.apache.poi.poifs.crypt.dsig.facets.XAdESSignatureFacet;
import org.apache.poi.poifs.crypt.dsig.facets.XAdESXLSignatureFacet;
import org.apache.poi.poifs.crypt.dsig.services.RevocationData;
import org.apache.poi.poifs.crypt.dsig.services.TSPTimeStampService;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vn.lansaria.keystore._LibCertStore;
import vn.lansaria.util.Utils;

/**
 * <h2>AN OFFICE PROFILE IMPLEMENTATION</h2>
 */
public class OfficeProfile extends Profile {

	/**
	 * Translates the profile's Algorithm to POI's HashAlgorithm; an Algorithm not put here gives
	 * null from get.
	 */
	HashMap<Algorithm, HashAlgorithm> map = 
			new HashMap<Algorithm, HashAlgorithm>();

	public OfficeProfile(OfficeForm form, Algorithm algorithm) throws Exception {
		super(form, algorithm);
		map.put(Algorithm.SHA1, HashAlgorithm.sha1);
		map.put(Algorithm.SHA256, HashAlgorithm.sha256);
		map.put(Algorithm.SHA384, HashAlgorithm.sha384);
		map.put(Algorithm.SHA512, HashAlgorithm.sha512);
	}

	/**
	 * Loads the private key stored under alias "signer" in the JKS store returned by
	 * _LibCertStore.
	 */
	protected PrivateKey getPemPrivateKey() throws Exception {
		_LibCertStore certStore = new _LibCertStore();

		KeyStore certKeyStore = certStore.getKeyStoreJKS("certStore.jks",
				"KEYSTORE_PASSWORD");
		return (PrivateKey) certKeyStore.getKey("signer",
				"KEYSTORE_PASSWORD".toCharArray());
	}

	
	/**
	 * Relies on otherList and tempDataList filled by generateHash, matching signature i to
	 * document i; signatureList must be at least as long as otherList.
	 */
	@SuppressWarnings("resource")
	List<byte[]> appendSignautre(List<String> signatureList)
			throws Exception {
		
		List<byte[]> results = new ArrayList<byte[]>();
		for (int i = 0; i < otherList.size(); i++) {

			boolean isPassword = false;
			OPCPackage pkg = null;// original package
			// A document is decrypted only when passwordList is non-null, non-empty and holds a
			// non-null entry at i, so a non-empty list must cover every index.
			if (passwordList != null && !passwordList.isEmpty() && passwordList.get(i) != null)
				isPassword = true;

			if (isPassword) {
				POIFSFileSystem filesystem = new POIFSFileSystem(
						new ByteArrayInputStream(otherList.get(i)));
				EncryptionInfo info = new EncryptionInfo(filesystem);
				Decryptor decryptor = Decryptor.getInstance(info);

				if (!decryptor.verifyPassword(passwordList.get(i))){
					throw new RuntimeException("Unable to process: document is encrypted");
				}

				InputStream dataStream = decryptor.getDataStream(filesystem);
				pkg = OPCPackage.open(dataStream);
			} else {
				pkg = OPCPackage.open(new ByteArrayInputStream(otherList.get(i)));
			}
			SignatureConfig signatureConfig = new SignatureConfig();
			signatureConfig.setOpcPackage(pkg);

			OfficeSignatureInfo signatureInfo = new OfficeSignatureInfo();
			signatureInfo.setSignatureConfig(signatureConfig);

			// Parses the signature XML saved for this document during generateHash, not anything
			// read from the package.
			Document doc = Utils.loadXmlDocument(tempDataList.get(i));

			// Expects the second child of the root to be the SignatureValue element with this Id;
			// any other layout stops processing with an exception.
			Element sig = (Element) doc.getDocumentElement().getFirstChild().getNextSibling();
			if (!sig.getAttribute("Id").equals("idPackageSignature-signature-value"))
				throw new NullPointerException("Can't find signature Element");
			// The value is placed as text, so it must already be Base64 as SignatureValue content
			// requires.
			sig.setTextContent(new String(signatureList.get(i)));

			// Exclusive C14N and the profile's digest are used for the XAdES properties added
			// below.
			signatureConfig.setXadesCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#");// C14N
			signatureConfig.setXadesDigestAlgo(map.get(algorithm));

			if (form.isTsa()) {
				TSPTimeStampService service = new TSPTimeStampService();

				SignatureConfig tspConfig= new SignatureConfig();

				// tsaData holds URL, user and password at indexes 0, 1 and 2; credentials are set
				// only when index 1 is non-null.
				tspConfig.setTspUrl(tsaData[0]);
				tspConfig.setTspRequestPolicy(null);
				tspConfig.setTspOldProtocol(false);
				if (tsaData[1] != null) {
					tspConfig.setTspUser(tsaData[1]);
					tspConfig.setTspPass(tsaData[2]);
				}
				service.setSignatureConfig(tspConfig);
				signatureConfig.setTspService(service);
			}

			// Wraps the profile's CRLs in one RevocationData, which the service returns whatever
			// chain it is asked about; the full certificate list becomes the signing chain.
			if (form.isRevocation()) {
				RevocationData revocationData = new RevocationData();
				crls.forEach(x509crl -> {
					revocationData.addCRL(x509crl);
				});
				signatureConfig.setRevocationDataService(revocationChain -> revocationData);
				signatureConfig.setSigningCertificateChain(certificates);
			}

			// Timestamp alone selects XAdES-T; timestamp with revocation selects XAdES-XL;
			// revocation without timestamp adds no facet.
			if (form.isTsa() && !form.isRevocation()) {
				signatureConfig.addSignatureFacet(new XAdES_T_SignatureFacet());
			}
			if (form.isTsa() && form.isRevocation()) {
				signatureConfig.addSignatureFacet(new XAdESXLSignatureFacet());
			}
			// Runs postSign of each facet on the loaded document, letting the added facets insert
			// their unsigned properties before it is written.
			for (SignatureFacet signatureFacet : signatureConfig.getSignatureFacets()) {
				signatureFacet.setSignatureConfig(signatureConfig);
				signatureFacet.postSign(doc);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The id joins the form name and a random UUID, and is kept in the inherited
			// signatureId field.
			signatureId = form.toString() + "_" + UUID.randomUUID();
			signatureInfo.writeSignatureDocument(doc, signatureId);

			signatureInfo.getSignatureConfig().getOpcPackage().save(baos);// save file

			// Re-encrypts the saved package in standard mode with the same password, so encrypted
			// input comes back encrypted.
			if (isPassword) {
				POIFSFileSystem filesystem = new POIFSFileSystem();
				EncryptionInfo info = new EncryptionInfo(EncryptionMode.standard);
				Encryptor enc = info.getEncryptor();
				enc.confirmPassword(passwordList.get(i));
				try (OPCPackage opc = OPCPackage.open(new ByteArrayInputStream(baos.toByteArray()))) {
					OutputStream os = enc.getDataStream(filesystem);
					opc.save(os);
					ByteArrayOutputStream baosEcrypted = new ByteArrayOutputStream();
					filesystem.writeFilesystem(baosEcrypted);
					results.add(baosEcrypted.toByteArray());
				}
			} else
				results.add(baos.toByteArray());
		}
		return results;
	}

	@SuppressWarnings("resource")
	@Override
	public void generateHash(List<byte[]> dataToBeSign) throws Exception {
		// Keeps the input so appendSignautre can reopen the same documents later.
		otherList = dataToBeSign;

		// One configuration is shared by all documents; only its package is swapped per document
		// below.
		SignatureConfig signatureConfig = new SignatureConfig();

		signatureConfig.setDigestAlgo(map.get(algorithm));

		// Add Key to sign files
		signatureConfig.setKey(getPemPrivateKey());
		// Add signature facet and add KeyInfo
		signatureConfig.addSignatureFacet(new OOXMLSignatureFacet());
		signatureConfig.addSignatureFacet(new KeyInfoSignatureFacet());
		// Add X.509 signing certificate
		List<X509Certificate> signingCertificte = new ArrayList<X509Certificate>();
		// Only the first certificate goes into the chain at this phase; appendSignautre sets the
		// full chain when revocation is requested.
		signingCertificte.add(certificates.get(0));

		signatureConfig.setSigningCertificateChain(signingCertificte);
		// Add for EPES, XADES formart
		if (!form.toString().equals("DSIG")) {
			signatureConfig.addSignatureFacet(new XAdESSignatureFacet());
			signatureConfig.addSignatureFacet(new Office2010SignatureFacet());
		}

		// Add Date Signing
		Calendar signingTime = Calendar.getInstance();
		// All documents share the signing time taken from timeMillis, so the hashes and later XML
		// agree on it.
		signingTime.setTimeInMillis(timeMillis);
		signatureConfig.setExecutionTime(signingTime.getTime());
		
		// Appends to hashList and tempDataList, so their positions line up with dataToBeSign when
		// both start empty.
		for (int i = 0; i < dataToBeSign.size(); i++) {

			boolean isPassword = false;
			OPCPackage pkg = null;// original package
			if (passwordList != null && !passwordList.isEmpty() && passwordList.get(i) != null)
				isPassword = true;

			if (isPassword) {
				POIFSFileSystem filesystem = new POIFSFileSystem(new ByteArrayInputStream(dataToBeSign.get(i)));
				EncryptionInfo info = new EncryptionInfo(filesystem);
				Decryptor decryptor = Decryptor.getInstance(info);

				if (!decryptor.verifyPassword(passwordList.get(i)))
					throw new RuntimeException("Unable to process: document is encrypted");

				InputStream dataStream = decryptor.getDataStream(filesystem);
				pkg = OPCPackage.open(dataStream);
			} else {
				pkg = OPCPackage.open(new ByteArrayInputStream(otherList.get(i)));
			}
			signatureConfig.setOpcPackage(pkg);
			OfficeSignatureInfo signatureInfo = new OfficeSignatureInfo();
			signatureInfo.setSignatureConfig(signatureConfig);
			// hash data
			hashList.add(signatureInfo.generateHash());
			// Saves the unsigned signature XML that appendSignautre later completes with the
			// external value.
			tempDataList.add(signatureInfo.getXml());

		}
	}

	@Override
	public byte[] createTemporalFile(SigningMethodAsync signingMethods, List<byte[]> dataToBeSign,
			List<String> passwordList) throws Exception {

		// Stores the passwords before delegating so generateHash and appendSignautre can decrypt
		// and re-encrypt each document.
		this.passwordList = passwordList;

		return createTemporalFile(signingMethods, dataToBeSign);
	}

	@Override
	public List<byte[]> sign(SigningMethodSync signingMethod, List<byte[]> dataToBeSign, List<String> passwordList)
			throws Exception {

		this.passwordList = passwordList;

		return sign(signingMethod, dataToBeSign);
	}

	/**
	 * A null password treats the data as an unencrypted package.
	 */
	public static List<VerifyResult> verify(byte[] data, String password, boolean certificateStatusEnabled) throws Exception {
		return new Office2010Verify().verifySignature(data, password, certificateStatusEnabled);
	}
	
	public static List<VerifyResult> verify(byte[] data, boolean certificateStatusEnabled) throws Exception {
		return new Office2010Verify().verifySignature(data, null, certificateStatusEnabled);
	}
}
