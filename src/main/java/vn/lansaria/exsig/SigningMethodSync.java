package vn.lansaria.exsig;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The caller's signer, answering at once.
 */
public interface SigningMethodSync {

	/**
	 * @return the signer's chain, signer first
	 */
	List<X509Certificate> getCert() throws Exception;

	/**
	 * @return the Base64 RSA PKCS#1 v1.5 signature of each hash, a Base64 SignedInfo digest
	 */
	List<String> sign(List<String> hashList) throws Exception;
}
