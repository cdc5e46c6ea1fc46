/*
 * STAND-IN for a certificate authority's online services, for the tests and the README example.
 * On a loopback port: POST /tsa answers an RFC 3161 timestamp query, GET /ca.crt gives the CA
 * certificate, GET /crl its CRL listing the serials in revoked.
 */
package vn.lansaria.exsig;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

class CaStub implements HttpHandler, AutoCloseable {

	static final X500Name CA = new X500Name("CN=Stub CA");

	final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
	final HttpServer server;
	final String url;
	final KeyPair caKeys = keys();
	final X509Certificate ca;
	final KeyPair tsaKeys = keys();
	final X509Certificate tsa;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	CaStub() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
		url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		ca = certificate(CA, caKeys.getPublic(),
				new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
				new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign).getEncoded()));
		tsa = certificate(new X500Name("CN=Stub TSA"), tsaKeys.getPublic(), new Extension(Extension.extendedKeyUsage, true,
				new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
	}

	static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * @return a signer certificate whose CRL distribution point and caIssuers URL point at the stub
	 */
	X509Certificate issue(PublicKey key) throws Exception {
		GeneralNames crl = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url + "/crl"));
		return certificate(new X500Name("CN=Stub Signer"), key,
				new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
						new DistributionPoint(new DistributionPointName(crl), null, null) }).getEncoded()),
				new Extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_caIssuers,
						new GeneralName(GeneralName.uniformResourceIdentifier, url + "/ca.crt")).getEncoded()));
	}

	private X509Certificate certificate(X500Name subject, PublicKey key, Extension... extensions) throws Exception {
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA, BigInteger.valueOf(serial.incrementAndGet()),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000), subject, key);
		for (Extension extension : extensions)
			builder.addExtension(extension);
		return new JcaX509CertificateConverter().getCertificate(builder.build(caSigner()));
	}

	private ContentSigner caSigner() throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String type;
			byte[] body;
			if (path.equals("/tsa")) {
				TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
						new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsa),
						new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), new ASN1ObjectIdentifier("1.2.3.4"));
				generator.addCertificates(new JcaCertStore(Arrays.asList(tsa, ca)));
				body = new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED).generate(
						new TimeStampRequest(exchange.getRequestBody()), BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
				type = "application/timestamp-reply";
			} else if (path.equals("/ca.crt")) {
				body = ca.getEncoded();
				type = "application/pkix-cert";
			} else {
				// Any path other than /tsa and /ca.crt, unknown ones included, is answered with
				// the CRL and status 200, where an HTTP server for real CA services would answer
				// an unknown path with an error status.
				X509v2CRLBuilder builder = new X509v2CRLBuilder(CA, new Date());
				builder.setNextUpdate(new Date(System.currentTimeMillis() + 3600000));
				// Each serial in revoked is listed with the current time as its revocation date
				// and keyCompromise as its reason, rebuilt on every request, unlike an RFC 5280
				// CRL, whose revocation date stays the time the revocation took effect.
				for (BigInteger number : revoked)
					builder.addCRLEntry(number, new Date(), CRLReason.keyCompromise);
				body = builder.build(caSigner()).getEncoded();
				type = "application/pkix-crl";
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		} catch (Exception ex) {
			throw new IOException(ex);
		} finally {
			exchange.close();
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
