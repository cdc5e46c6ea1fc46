/*
 * Drives a signing run for subclasses in two possible shapes. In one step, prepare copies the
 * signer's chain, stamps the time and empties the lists, then has the subclass's generateHash fill
 * hashList; the sync signer answers at once and append finishes. In two steps, createTemporalFile
 * runs the same preparation, hands the hashes to the async signer and serializes the whole
 * profile; the static sign later deserializes it and appends the signer's answers. In both paths,
 * append gathers CRLs for revocation forms just before the subclass's appendSignautre builds the
 * outputs.
 */
package vn.lansaria.exsig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import vn.lansaria.util.Utils;

/**
 * <h2>A SIGNING PROFILE</h2>
 * Signs in one step, or in two steps around a remote signer.
 */
public abstract class Profile implements Serializable {

	protected OfficeForm form;
	protected Algorithm algorithm;
	/**
	 * Set once in prepare, so every document of one call shares the same signing time. Being
	 * non-transient, it survives the temporal file.
	 */
	protected long timeMillis;
	/** url, user, password of the TSA */
	protected String[] tsaData;
	protected List<X509Certificate> certificates;
	/**
	 * Transient, so it is left out of the temporal file; append always rebuilds it after the
	 * signatures arrive, and CRLs are therefore fetched at append time, not at hashing time.
	 */
	protected transient List<X509CRL> crls;
	protected List<byte[]> otherList;
	protected List<String> passwordList;
	/**
	 * Holds one Base64 digest per entry, in the order generateHash adds them. The signer's answers
	 * are handed to appendSignautre in that same order.
	 */
	protected List<String> hashList;
	/**
	 * Emptied by prepare for generateHash to fill. Because it is not transient, it travels inside
	 * the temporal file to the second step.
	 */
	protected List<byte[]> tempDataList;
	protected String signatureId;

	public Profile(OfficeForm form, Algorithm algorithm) {
		this.form = form;
		this.algorithm = algorithm;
	}

	/**
	 * Sets the TSA's URL, user and password; user and password may be null.
	 */
	public void setTsaData(String url, String user, String password) {
		tsaData = new String[] { url, user, password };
	}

	/**
	 * Called by prepare right after hashList and tempDataList are emptied. Whatever it puts in
	 * hashList is exactly what the signer receives.
	 */
	public abstract void generateHash(List<byte[]> dataToBeSign) throws Exception;

	/**
	 * Receives the signer's Base64 values, with crls already set: empty, or filled for forms that
	 * need revocation data.
	 */
	abstract List<byte[]> appendSignautre(List<String> signatureList) throws Exception;

	public abstract byte[] createTemporalFile(SigningMethodAsync signingMethods, List<byte[]> dataToBeSign,
			List<String> passwordList) throws Exception;

	public abstract List<byte[]> sign(SigningMethodSync signingMethod, List<byte[]> dataToBeSign,
			List<String> passwordList) throws Exception;

	/**
	 * One-step path: the hashes of the signer's own chain go to the signer, and its answers go
	 * straight to append.
	 */
	public List<byte[]> sign(SigningMethodSync signingMethod, List<byte[]> dataToBeSign) throws Exception {
		prepare(signingMethod.getCert(), dataToBeSign);
		return append(signingMethod.sign(hashList));
	}

	/**
	 * @return the temporal file, once the hashes are handed to the signer
	 */
	public byte[] createTemporalFile(SigningMethodAsync signingMethods, List<byte[]> dataToBeSign) throws Exception {
		// requestSign is called before serialization, so the signer is asked while this object
		// still holds the hashes. The returned bytes carry every non-transient field, including
		// the certificates, hashes and tempDataList.
		prepare(signingMethods.getCert(), dataToBeSign);
		signingMethods.requestSign(hashList);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
			// Java serialization: any non-transient field of a subclass that is not Serializable
			// makes this throw NotSerializableException.
			out.writeObject(this);
		}
		return baos.toByteArray();
	}

	/**
	 * @return the signed documents of the temporal file, with the signer's signatures
	 */
	public static List<byte[]> sign(SigningMethodAsync signingMethod, byte[] temporalFile) throws Exception {
		// readObject restores the concrete subclass saved by createTemporalFile. Its crls comes
		// back null, and append replaces it before use.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(temporalFile))) {
			return ((Profile) in.readObject()).append(signingMethod.getSignatures());
		}
	}

	private void prepare(List<X509Certificate> chain, List<byte[]> dataToBeSign) throws Exception {
		// The chain is copied, so later changes to the signer's own list don't reach the profile.
		certificates = new ArrayList<X509Certificate>(chain);
		timeMillis = System.currentTimeMillis();
		hashList = new ArrayList<String>();
		tempDataList = new ArrayList<byte[]>();
		generateHash(dataToBeSign);
	}

	private List<byte[]> append(List<String> signatureList) throws Exception {
		// Reset on every append, so forms without revocation data see an empty list, not null.
		// Example: XL with a chain of signer and CA fetches the CRLs of both certificates, while
		// DSIG, EPES and T fetch none.
		crls = new ArrayList<X509CRL>();
		if (form.isRevocation()) {
			for (X509Certificate certificate : certificates)
				crls.addAll(Utils.getCRLs(certificate));
		}
		return appendSignautre(signatureList);
	}
}
