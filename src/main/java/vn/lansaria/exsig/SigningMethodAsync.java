package vn.lansaria.exsig;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The caller's remote signer, answering later.
 */
public interface SigningMethodAsync {

	/**
	 * @return the signer's chain, signer first
	 */
	List<X509Certificate> getCert() throws Exception;

	/**
	 * Hands the hashes, the Base64 SignedInfo digests, to the signer.
	 */
	void requestSign(List<String> hashList) throws Exception;

	/**
	 * @return the Base64 RSA PKCS#1 v1.5 signature of each hash, once the signer has answered
	 */
	List<String> getSignatures() throws Exception;
}
