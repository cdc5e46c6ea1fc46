/*
 * Static helpers with no shared state. They parse XML with namespaces, build certificate chains
 * either online (following caIssuers URLs) or offline (PKIX over supplied certificates and CRLs),
 * and download and check CRLs. getCRLs is the one source of CRLs, used both by
 * checkCertificateRevocation here and by Profile.append for revocation forms. Every network fetch
 * uses a plain URL.openStream, so these calls block and throw IOException when a URL is
 * unreachable.
 */
package vn.lansaria.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * XML and certificate helpers.
 */
public class Utils {

	/**
	 * @return the namespace-aware parse of the XML
	 */
	public static Document loadXmlDocument(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagNameNS would find nothing in the parsed
		// document.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * @return the chain up to the self-signed root, each issuer fetched from the caIssuers URL
	 */
	public static List<X509Certificate> getCertPath(X509Certificate certificate) throws IOException, GeneralSecurityException {
		List<X509Certificate> certPath = new ArrayList<X509Certificate>();
		certPath.add(certificate);
		// The loop ends only at a certificate whose subject equals its issuer, downloading one
		// issuer per step. Example: the stub's signer names Stub CA as issuer, so /ca.crt is
		// fetched; that certificate is self-signed, and the result is [signer, CA].
		while (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			String url = null;
			for (AccessDescription description : AuthorityInformationAccess
					.fromExtensions(new JcaX509CertificateHolder(certificate).getExtensions()).getAccessDescriptions()) {
				// When there are several caIssuers entries, the last one wins.
				if (description.getAccessMethod().equals(AccessDescription.id_ad_caIssuers))
					url = description.getAccessLocation().getName().toString();
			}
			// A certificate without a caIssuers entry leaves url null, and the URL constructor
			// then throws MalformedURLException.
			try (InputStream in = new URL(url).openStream()) {
				// CertificateFactory accepts both DER and PEM bytes here.
				certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			}
			certPath.add(certificate);
		}
		return certPath;
	}

	/**
	 * @return the PKIX path at the date to the self-signed certificate of the list, revocation checked
	 *         against the CRLs when enabled; null when none validates
	 */
	public static List<X509Certificate> getCertPath(X509Certificate certificate, boolean revocationEnabled, Date date,
			List<X509Certificate> certificates, List<X509CRL> crls) {
		try {
			// Only self-signed certificates in the list become anchors. A list without its root
			// leaves the set empty, PKIXBuilderParameters throws
			// InvalidAlgorithmParameterException, and the method returns null.
			Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
			for (X509Certificate anchor : certificates) {
				if (anchor.getSubjectX500Principal().equals(anchor.getIssuerX500Principal()))
					anchors.add(new TrustAnchor(anchor, null));
			}
			X509CertSelector selector = new X509CertSelector();
			// Pins the path's target to exactly this certificate.
			selector.setCertificate(certificate);
			PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, selector);
			// Intermediates, and CRLs when revocation is enabled, are taken from this one
			// in-memory Collection store.
			List<Object> collection = new ArrayList<Object>(certificates);
			collection.addAll(crls);
			parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(collection)));
			parameters.setRevocationEnabled(revocationEnabled);
			// Validity periods and CRL checks use this date rather than the current time; a null
			// date means now.
			parameters.setDate(date);
			@SuppressWarnings("unchecked")
			List<X509Certificate> certPath = (List<X509Certificate>) CertPathBuilder.getInstance("PKIX").build(parameters)
					.getCertPath().getCertificates();
			return certPath;
		} catch (GeneralSecurityException ex) {
			// Any build or validation failure, including a revoked certificate when revocation is
			// on, yields null rather than an exception.
			return null;
		}
	}

	/**
	 * @return false when a CRL of the certificate's distribution points lists it as revoked
	 */
	public static boolean checkCertificateRevocation(X509Certificate certificate) throws IOException, GeneralSecurityException {
		// CRLs are downloaded on every call. A certificate without distribution points has no CRLs
		// and counts as not revoked.
		for (X509CRL crl : getCRLs(certificate)) {
			if (crl.isRevoked(certificate))
				return false;
		}
		return true;
	}

	/**
	 * @return the CRLs fetched from the certificate's CRL distribution points
	 */
	public static List<X509CRL> getCRLs(X509Certificate certificate) throws IOException, GeneralSecurityException {
		List<X509CRL> crls = new ArrayList<X509CRL>();
		CRLDistPoint points = CRLDistPoint.fromExtensions(new JcaX509CertificateHolder(certificate).getExtensions());
		// fromExtensions gives null when the extension is absent; the empty array covers that
		// case.
		for (DistributionPoint point : points == null ? new DistributionPoint[0] : points.getDistributionPoints()) {
			DistributionPointName name = point.getDistributionPoint();
			// Only full-name points are read; relative names and points without a name are
			// skipped.
			if (name == null || name.getType() != DistributionPointName.FULL_NAME)
				continue;
			for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
				// Only URI names are fetched, and every URI of every point is. A CRL published at
				// two URIs is therefore downloaded and listed twice.
				if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
					try (InputStream in = new URL(generalName.getName().toString()).openStream()) {
						crls.add((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in));
					}
				}
			}
		}
		return crls;
	}
}
