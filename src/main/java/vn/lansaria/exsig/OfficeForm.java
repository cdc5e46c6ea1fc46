/*
 * Gives each signature form two flags: whether a TSA timestamp is added and whether revocation
 * data is gathered. Profile.append fetches CRLs only when isRevocation is true, which holds for XL
 * alone.
 */
package vn.lansaria.exsig;

/**
 * The form of an Office signature: XML-DSig, XAdES-EPES, XAdES-T (with a TSA's timestamp)
 * or XAdES-X-L (with a timestamp and the revocation data).
 */
public enum OfficeForm {
	DSIG(false, false), EPES(false, false), T(true, false), XL(true, true);

	private final boolean tsa;
	private final boolean revocation;

	OfficeForm(boolean tsa, boolean revocation) {
		this.tsa = tsa;
		this.revocation = revocation;
	}

	public boolean isTsa() {
		return tsa;
	}

	public boolean isRevocation() {
		return revocation;
	}
}
