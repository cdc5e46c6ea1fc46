/*
 * Runs the one-step flow from the command line against the local CA service. It generates a key,
 * has the service issue a certificate for it, and signs the input file with an OfficeProfile whose
 * TSA is the service. It then writes the result and prints one line per signature that verify
 * finds, with revocation checking on.
 */
package vn.lansaria.exsig;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;

/**
 * The README example: signs an OOXML file with a signer of the stand-in CA of stubs/,
 * then verifies it. Arguments: input output form [password]
 */
public class Example {

	public static void main(String[] args) throws Exception {
		try (CaStub stub = new CaStub()) {
			KeyPair keys = CaStub.keys();
			// Without a fourth argument, the password list holds a single null.
			String password = args.length > 3 ? args[3] : null;
			// args[2] must be an exact OfficeForm constant name, such as XL; otherwise valueOf
			// throws IllegalArgumentException.
			OfficeProfile profile = new OfficeProfile(OfficeForm.valueOf(args[2]), Algorithm.SHA256);
			profile.setTsaData(stub.url + "/tsa", null, null);
			byte[] signed = profile.sign(new TestSigner(keys.getPrivate(), stub.issue(keys.getPublic()), stub.ca),
					Arrays.asList(Files.readAllBytes(Paths.get(args[0]))), Collections.singletonList(password)).get(0);
			Files.write(Paths.get(args[1]), signed);
			for (VerifyResult result : OfficeProfile.verify(signed, password, true)) {
				System.out.println(result.getId() + " | " + result.getForm() + " | "
						+ result.getCertificate().getSubjectX500Principal() + " | " + result.getSigningTime() + " | "
						+ result.getSigningMethod() + " | valid: " + result.isValid());
			}
		}
	}
}
