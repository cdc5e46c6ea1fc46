/*
 * Loads a JKS key store from the classpath by resource name.
 */
package vn.lansaria.keystore;

import java.io.InputStream;
import java.security.KeyStore;

/**
 * The key stores of the library.
 */
public class _LibCertStore {

	/**
	 * @param name the JKS resource on the classpath
	 * @param password the store password
	 * @return the loaded key store
	 */
	public KeyStore getKeyStoreJKS(String name, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		// A missing resource gives a null stream, and KeyStore.load with null initializes an empty
		// store instead of failing.
		try (InputStream in = _LibCertStore.class.getClassLoader().getResourceAsStream(name)) {
			keyStore.load(in, password.toCharArray());
		}
		return keyStore;
	}
}
