/*
 * End-to-end tests of OfficeProfile against one local CA service and one signer, both created once
 * per class. They cover signing in one and two steps, encrypted input, tampered and unsigned
 * documents, a second signature on an already signed file, XL with CRLs or with only the signer
 * certificate, and revocation after signing. Each test builds fresh Word packages in memory and
 * checks what verify reports.
 */
package vn.lansaria.exsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OfficeProfileTest {

	/**
	 * Shared by every test: set up in start and shut down in stop. The stub's revoked set
	 * persists, so a serial revoked in one test stays revoked for tests that run later.
	 */
	static CaStub stub;
	static KeyPair keys;
	static X509Certificate signer;
	static TestSigner signingMethod;

	@BeforeClass
	public static void start() throws Exception {
		stub = new CaStub();
		keys = CaStub.keys();
		signer = stub.issue(keys.getPublic());
		// The chain is passed signer first, then CA, matching the order getCert promises.
		signingMethod = new TestSigner(keys.getPrivate(), signer, stub.ca);
	}

	@AfterClass
	public static void stop() {
		stub.close();
	}

	/**
	 * Returns a fresh, unsigned one-paragraph Word package.
	 */
	static byte[] docx(String text) throws Exception {
		XWPFDocument document = new XWPFDocument();
		document.createParagraph().createRun().setText(text);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		document.write(baos);
		return baos.toByteArray();
	}

	static OfficeProfile profile(OfficeForm form) throws Exception {
		OfficeProfile profile = new OfficeProfile(form, Algorithm.SHA256);
		// Every profile built here sends timestamp requests to the stub's /tsa, with no user or
		// password.
		profile.setTsaData(stub.url + "/tsa", null, null);
		return profile;
	}

	static VerifyResult verifyOne(byte[] data, boolean revocationEnabled) throws Exception {
		List<VerifyResult> results = OfficeProfile.verify(data, revocationEnabled);
		// Fails unless exactly one signature is found.
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void signsInOneStepAndVerifies() throws Exception {
		// Each row gives the form, the hash, the expected form name and the expected
		// signing-method suffix.
		Object[][] cases = { { OfficeForm.DSIG, Algorithm.SHA1, "XML-DSIG", "#rsa-sha1" },
				{ OfficeForm.EPES, Algorithm.SHA512, "XAdES-EPES", "#rsa-sha512" } };
		for (Object[] c : cases) {
			List<byte[]> signed = new OfficeProfile((OfficeForm) c[0], (Algorithm) c[1])
					.sign(signingMethod, Arrays.asList(docx("one"), docx("two")), null);
			assertEquals(2, signed.size());
			for (byte[] data : signed) {
				VerifyResult result = verifyOne(data, false);
				assertEquals(c[2], result.getForm());
				assertEquals(signer, result.getCertificate());
				assertTrue(result.getSigningMethod().endsWith((String) c[3]));
				// The id is expected to start with the signature part path and the form name, for
				// example /_xmlsignatures/DSIG_.
				assertTrue(result.getId().startsWith("/_xmlsignatures/" + c[0] + "_"));
				assertTrue(result.isValid());
			}
		}
	}

	@Test
	public void signsAndVerifiesPasswordProtected() throws Exception {
		POIFSFileSystem filesystem = new POIFSFileSystem();
		// Builds an encrypted OLE2 file by passing the docx bytes through standard encryption with
		// the password secret.
		Encryptor encryptor = new EncryptionInfo(EncryptionMode.standard).getEncryptor();
		encryptor.confirmPassword("secret");
		try (OutputStream os = encryptor.getDataStream(filesystem)) {
			os.write(docx("hidden"));
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		filesystem.writeFilesystem(baos);

		byte[] signed = profile(OfficeForm.EPES).sign(signingMethod, Arrays.asList(baos.toByteArray()),
				Arrays.asList("secret")).get(0);
		// Opening the output as POIFS shows that it is still an encrypted container, not a bare
		// zip.
		new POIFSFileSystem(new ByteArrayInputStream(signed)).close();
		assertEquals("XAdES-EPES", OfficeProfile.verify(signed, "secret", false).get(0).getForm());
		// A wrong password must fail with exactly this message.
		try {
			OfficeProfile.verify(signed, "wrong", false);
			fail();
		} catch (RuntimeException ex) {
			assertEquals("Unable to process: document is encrypted", ex.getMessage());
		}
	}

	@Test
	public void signsInTwoSteps() throws Exception {
		for (OfficeForm form : new OfficeForm[] { OfficeForm.EPES, OfficeForm.XL }) {
			// requestSign stores the answers, so the temporal bytes alone are enough for
			// Profile.sign to finish. One null password is given per document.
			byte[] temporalFile = profile(form).createTemporalFile(signingMethod,
					Arrays.asList(docx("later")), Collections.<String> singletonList(null));
			byte[] signed = Profile.sign(signingMethod, temporalFile).get(0);
			assertEquals(form == OfficeForm.XL ? "XAdES-XL" : "XAdES-EPES", verifyOne(signed, false).getForm());
		}
	}

	@Test
	public void verifiesUnsignedToNoSignatureAndChangedToInvalid() throws Exception {
		// An unsigned document yields an empty list, not an error.
		assertTrue(OfficeProfile.verify(docx("plain"), false).isEmpty());

		byte[] signed = profile(OfficeForm.DSIG).sign(signingMethod, Arrays.asList(docx("kept")), null).get(0);
		XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(signed));
		// Adding content after signing must leave the signature in place but make it verify as
		// invalid.
		document.createParagraph().createRun().setText("changed");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		document.write(baos);
		assertEquals(false, verifyOne(baos.toByteArray(), false).isValid());
	}

	@Test
	public void keepsTheSignaturesAlreadyThere() throws Exception {
		byte[] once = profile(OfficeForm.EPES).sign(signingMethod, Arrays.asList(docx("twice")), null).get(0);
		// Signing an already signed output again adds a second signature and keeps the first one.
		byte[] twice = profile(OfficeForm.DSIG).sign(signingMethod, Arrays.asList(once), null).get(0);
		assertEquals(2, OfficeProfile.verify(twice, false).size());
	}

	@Test
	public void signsXlWithTheChainAndCrls() throws Exception {
		// The chain includes the CA, and verification runs with revocation checking on.
		byte[] xl = profile(OfficeForm.XL).sign(signingMethod, Arrays.asList(docx("xl")), null).get(0);
		VerifyResult result = verifyOne(xl, true);
		assertEquals("XAdES-XL", result.getForm());
		assertTrue(result.isValid());
	}

	@Test
	public void completesTheChainOfAnXlSignerThroughItsIssuerUrl() throws Exception {
		// Only the signer certificate is given. The test still expects an XL signature, with the
		// issuer reachable at the certificate's /ca.crt caIssuers URL.
		TestSigner alone = new TestSigner(keys.getPrivate(), signer);
		byte[] xl = profile(OfficeForm.XL).sign(alone, Arrays.asList(docx("alone")), null).get(0);
		assertEquals("XAdES-XL", verifyOne(xl, false).getForm());
	}

	@Test
	public void signsTAndDsigAndChecksRevocationOfTheSigner() throws Exception {
		KeyPair revokedKeys = CaStub.keys();
		// A separate key and certificate, so revoking them leaves the shared signer usable by
		// other tests.
		X509Certificate revokedSigner = stub.issue(revokedKeys.getPublic());
		TestSigner revokedMethod = new TestSigner(revokedKeys.getPrivate(), revokedSigner, stub.ca);
		byte[] t = profile(OfficeForm.T).sign(revokedMethod, Arrays.asList(docx("revoked")), null).get(0);
		byte[] dsig = profile(OfficeForm.DSIG).sign(revokedMethod, Arrays.asList(docx("revoked")), null).get(0);
		VerifyResult result = verifyOne(t, true);
		assertEquals("XAdES-T", result.getForm());
		assertTrue(result.isValid() && verifyOne(dsig, true).isValid());
		// Once the serial is listed in the stub's CRL, both signatures are expected to verify as
		// invalid with revocation on, even though T and DSIG both verified as valid before.
		stub.revoked.add(revokedSigner.getSerialNumber());
		assertEquals(false, verifyOne(t, true).isValid());
		assertEquals(false, verifyOne(dsig, true).isValid());
	}
}
