/*
 * Checks every digital signature part in an Office Open XML package and reports one VerifyResult
 * per part. The input is opened as a plain package, or decrypted from its encrypted container
 * first when a password is given. For each part that POI validates, the signature XML is parsed
 * again to read the signing time, the SignatureMethod algorithm and any XAdES properties. The
 * reported form rises from XML-DSIG to XAdES-EPES, XAdES-T and XAdES-XL as each embedded timestamp
 * and revocation record checks out. An online revocation check runs afterward unless the form
 * reached XAdES-XL.
 */
package vn.lansaria.exsig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.xmlbeans.XmlException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.StoreException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import vn.lansaria.util.Utils;

/**
 * Holds no fields, so each call depends only on its arguments; OfficeProfile.verify creates a
 * fresh instance per call.
 */
class Office2010Verify {
	
	/**
	 * Verifies the signatures of an Office document.
	 *
	 * @param signedData signed file 
	 * @param password password
	 * @param revocationEnabled the check status revocation enabled
	 * @return List<VerifyResult> - info of signature
	 * @throws GeneralSecurityException the general security exception
	 */
	public List<VerifyResult> verifySignature(byte[] signedData, String password, boolean revocationEnabled) throws GeneralSecurityException {
		try {
			OPCPackage pkg = null;
			// A non-null password means the bytes must be an encrypted OLE2 container holding the
			// package; with null they must be the package zip itself.
			if (password != null) {
				POIFSFileSystem filesystem = new POIFSFileSystem(new ByteArrayInputStream(signedData));
				EncryptionInfo info = new EncryptionInfo(filesystem);
				Decryptor decryptor = Decryptor.getInstance(info);
				if (!decryptor.verifyPassword(password)) {
					// A wrong password ends the whole call with this exception rather than a
					// per-signature result.
					throw new RuntimeException("Unable to process: document is encrypted");
				}
				InputStream dataStream = decryptor.getDataStream(filesystem);
				pkg = OPCPackage.open(dataStream);
			} else {
				pkg = OPCPackage.open(new ByteArrayInputStream(signedData));
			}
			// Create a signature configuration
			SignatureConfig signatureConfig = new SignatureConfig();
			signatureConfig.setOpcPackage(pkg);
			// Read signature
			SignatureInfo si = new SignatureInfo();
			si.setSignatureConfig(signatureConfig);
			// Verify signature
			List<VerifyResult> verifyResults = new ArrayList<VerifyResult>();
			// Produces one result per signature part, in the order POI returns them.
			for (SignatureInfo.SignaturePart sp : si.getSignatureParts()) {
				boolean valid = true;
				if (sp.validate()) {
					String form 				= "XML-DSIG";
					String id  					= sp.getPackagePart().getPartName().getName();
					X509Certificate x509 		= sp.getSigner();
					// A signature XML that cannot be parsed still yields a result, with the
					// parser's message placed where the form name normally goes.
					Document doc = null;
					try {
						doc = Utils.loadXmlDocument(sp.getSignatureDocument().xmlText().getBytes());
					} catch (IOException | ParserConfigurationException | XmlException | SAXException ex) {
						VerifyResult verifyResult = new VerifyResult(id, ex.getMessage(), x509, null, null, valid);
						verifyResults.add(verifyResult);
						continue;
					}
					// Takes the first OPC digital-signature Value element as the signing time; a
					// later timestamp replaces it.
					Node signingTimeValue = doc.getElementsByTagNameNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "Value").item(0);
					String signingTime = signingTimeValue == null ? null : signingTimeValue.getTextContent();
					Element signingMethodElement = (Element) doc.getElementsByTagName("SignatureMethod").item(0);
					String signingMethod = signingMethodElement.getAttribute("Algorithm");
					// The presence of QualifyingProperties alone lifts the form to XAdES-EPES,
					// before any timestamp is looked at.
					Element qualifyingProperties = (Element) doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties").item(0);
					if (qualifyingProperties != null) {
						form 			= "XAdES-EPES";
						Element unsignedProperties = (Element) doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties").item(0);
						if (unsignedProperties != null && valid) {
							// Only the first EncapsulatedTimeStamp here is treated as the
							// signature timestamp.
							Element encapsulatedTimeStamp = (Element) unsignedProperties.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedTimeStamp").item(0);
							if (encapsulatedTimeStamp != null) {
								try {
									TimeStampToken tsToken = new TimeStampToken(new CMSSignedData(Base64.getDecoder().decode((encapsulatedTimeStamp.getTextContent().getBytes()))));
									signingTime = tsToken.getTimeStampInfo().getGenTime().toString();
									Store storeTt = tsToken.getCertificates();
									// Picks the timestamp authority certificate from the token's
									// own certificate store by matching the token's signer id,
									// then verifies the token against it.
									Collection collTt = storeTt.getMatches(tsToken.getSID());
									Iterator certIt = collTt.iterator();
									X509CertificateHolder tsaCert = (X509CertificateHolder) certIt.next();
									tsToken.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tsaCert));
									form = "XAdES-T";
								} catch (IOException | CertificateException | CMSException | OperatorCreationException | TSPException | StoreException | DOMException ex) {
									// A broken or failing timestamp gives a result marked invalid,
									// with the error message in the form slot and the signing time
									// read so far.
									VerifyResult verifyResult = new VerifyResult(id, ex.getMessage(), x509, signingTime, signingMethod, false);
									verifyResults.add(verifyResult);
									continue;
								}
							}
							// Index 1 is the second EncapsulatedTimeStamp in document order; it is
							// examined only when the first one already raised the form to XAdES-T.
							encapsulatedTimeStamp = (Element) unsignedProperties.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedTimeStamp").item(1);
							if ((encapsulatedTimeStamp != null) && form.equals("XAdES-T") && valid) {
								try {
									TimeStampToken tsToken = new TimeStampToken(new CMSSignedData(Base64.getDecoder().decode((encapsulatedTimeStamp.getTextContent().getBytes()))));
									// The later timestamp's time replaces the signing time and
									// becomes the date for the certificate path check.
									Date date = tsToken.getTimeStampInfo().getGenTime();
									signingTime = date.toString();
									Store storeTt = tsToken.getCertificates();
									Collection collTt = storeTt.getMatches(tsToken.getSID());
									Iterator certIt = collTt.iterator();
									X509CertificateHolder tsaCert = (X509CertificateHolder) certIt.next();
									tsToken.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tsaCert));
									NodeList encapsulatedX509Certificate = unsignedProperties.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedX509Certificate");
									NodeList encapsulatedCRLValue = unsignedProperties.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedCRLValue");
									List<X509Certificate> certList	= new ArrayList<X509Certificate>();
									List<X509CRL> 		  crlList 	= new ArrayList<X509CRL>();
									// Collects the certificates embedded in the unsigned
									// properties, decoding each from Base64.
									for (int i = 0; i < encapsulatedX509Certificate.getLength(); i++) {
										byte[] certBytes 	= DatatypeConverter.parseBase64Binary(encapsulatedX509Certificate.item(i).getTextContent());
										CertificateFactory certificateFactory = new CertificateFactory();
										X509Certificate certificate = (X509Certificate) certificateFactory.engineGenerateCertificate(new ByteArrayInputStream(certBytes));
										certList.add(certificate);
									}
									// With exactly one embedded certificate, the list is replaced
									// by Utils.getCertPath for the signer.
									if (certList.size() == 1) {
										certList = Utils.getCertPath(x509);
									}
									for (int i = 0; i < encapsulatedCRLValue.getLength(); i++) {
										byte[] crlBytes = DatatypeConverter.parseBase64Binary(encapsulatedCRLValue.item(i).getTextContent());
										CertificateFactory certificateFactory = new CertificateFactory();
										X509CRL crl = (X509CRL) certificateFactory.engineGenerateCRL(new ByteArrayInputStream(crlBytes));
										crlList.add(crl);
									}
									// Checks the signer's path at the timestamp date using the
									// embedded certificates and CRLs; a non-null path promotes the
									// form to XAdES-XL, and null leaves it at XAdES-T.
									List<X509Certificate> certPath = Utils.getCertPath(x509, true, date, certList, crlList);
									if (certPath != null) {
										form = "XAdES-XL";
									}
								} catch (Exception ex) {
									VerifyResult verifyResult = new VerifyResult(id, ex.getMessage(), x509, signingTime, signingMethod, false);
									verifyResults.add(verifyResult);
									continue;
								}
							}
						}
					}
					// XAdES-XL signatures skip the online check, since their status was judged
					// from embedded revocation data at the timestamp date.
					if (revocationEnabled && !"XAdES-XL".equals(form)) {
						if (!Utils.checkCertificateRevocation(x509)) {
							valid = false;
						}
					}
					VerifyResult verifyResult = new VerifyResult(id, form, x509, signingTime, signingMethod, valid);
					verifyResults.add(verifyResult);
				} else {
					// A part that fails validate() is reported without signer, time or method.
					verifyResults.add(new VerifyResult(sp.getPackagePart().getPartName().getName(), "Invalid signature", null, null, null, false));
				}
			}
			return verifyResults;
		} catch (InvalidFormatException | IOException ex) {
			// Package format and I/O errors are rethrown unchecked; decryption errors leave as the
			// declared GeneralSecurityException.
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}
}
