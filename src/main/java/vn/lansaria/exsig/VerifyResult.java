/*
 * Immutable record of one verified signature: all six values are fixed in the constructor and only
 * read back through getters. The tests expect getForm to give names such as XML-DSIG, XAdES-EPES,
 * XAdES-T or XAdES-XL, and getSigningMethod to end with an algorithm fragment such as #rsa-sha1.
 */
package vn.lansaria.exsig;

import java.security.cert.X509Certificate;

/**
 * The info of a verified signature.
 */
public class VerifyResult {

	private final String id;
	private final String form;
	private final X509Certificate certificate;
	private final String signingTime;
	private final String signingMethod;
	private final boolean valid;

	/**
	 * @param form the signature form, or the error message
	 */
	public VerifyResult(String id, String form, X509Certificate certificate, String signingTime,
			String signingMethod, boolean valid) {
		this.id = id;
		this.form = form;
		this.certificate = certificate;
		this.signingTime = signingTime;
		this.signingMethod = signingMethod;
		this.valid = valid;
	}

	public String getId() {
		return id;
	}

	public String getForm() {
		return form;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public String getSigningTime() {
		return signingTime;
	}

	public String getSigningMethod() {
		return signingMethod;
	}

	public boolean isValid() {
		return valid;
	}
}
