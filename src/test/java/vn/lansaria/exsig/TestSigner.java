/*
 * Software signer used as both the sync and the async signing method. sign wraps each Base64
 * digest in a DigestInfo and signs it with RSA PKCS#1 v1.5. requestSign only stores sign's result,
 * and getSignatures hands it back later, which is what the two-step flow needs.
 */
package vn.lansaria.exsig;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * The signing method of a caller: an RSA key and its chain.
 */
class TestSigner implements SigningMethodSync, SigningMethodAsync {

	private final PrivateKey key;
	private final List<X509Certificate> chain;
	/**
	 * Stays null until requestSign runs.
	 */
	private List<String> signatures;

	TestSigner(PrivateKey key, X509Certificate... chain) {
		this.key = key;
		this.chain = Arrays.asList(chain);
	}

	@Override
	public List<X509Certificate> getCert() {
		return chain;
	}

	@Override
	public List<String> sign(List<String> hashList) throws Exception {
		List<String> values = new ArrayList<String>();
		for (String hash : hashList) {
			byte[] digest = Base64.getDecoder().decode(hash);
			// NONEwithRSA pads and signs raw input, so the DigestInfo wrapper must be built by
			// hand first.
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(key);
			signature.update(new DigestInfo(new DefaultDigestAlgorithmIdentifierFinder()
					.find(digest.length == 20 ? "SHA-1" : "SHA-" + digest.length * 8), digest).getEncoded());
			values.add(Base64.getEncoder().encodeToString(signature.sign()));
		}
		return values;
	}

	@Override
	public void requestSign(List<String> hashList) throws Exception {
		signatures = sign(hashList);
	}

	@Override
	public List<String> getSignatures() {
		return signatures;
	}
}
