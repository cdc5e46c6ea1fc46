/*
 * Four SHA digest choices a Profile is built with, alongside its form.
 */
package vn.lansaria.exsig;

/**
 * The hash algorithm of a signature.
 */
public enum Algorithm {
	SHA1, SHA256, SHA384, SHA512
}
