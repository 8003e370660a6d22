/*
 * Command-line example that reads the file named by the first argument, verifies it through
 * SignatureManager, and prints the first signer's subject, each subject attribute and the size of
 * the signed content. The optional output path and certificate file go straight to
 * checkPkcs7Signature and getX509Certificate. A SignatureVerificationException from those calls or
 * from getData prints its message and ends the program with status 1. An attribute that cannot be
 * read only prints its own error line.
 */
import it.jalmenia.tools.versig.SignatureManager;
import it.jalmenia.tools.versig.exception.SignatureVerificationException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

// Verifies a signed PDF or .p7m and prints its signer: FILE [OUTPUT_FILE [CERTIFICATE_FILE]]
public class VerifySignature {

	/**
	 * Lets the SignatureManager getters be passed as method references. Unlike
	 * java.util.function.Function, its method may throw the checked
	 * SignatureVerificationException.
	 */
	interface Getter {
		String get(byte[] sigbytes) throws SignatureVerificationException;
	}

	public static void main(String[] args) throws Exception {
		byte[] bytes = Files.readAllBytes(Paths.get(args[0]));
		String outputFile = args.length > 1 ? args[1] : null;
		String certificateFile = args.length > 2 ? args[2] : null;

		try {
			System.out.println("verified: "
					+ SignatureManager.checkPkcs7Signature(bytes, outputFile, certificateFile));
			X509Certificate certificate = SignatureManager.getX509Certificate(bytes, certificateFile);
			System.out.println("subject: "
					+ (certificate == null ? null : certificate.getSubjectX500Principal()));
			print("CN", SignatureManager::getCN, bytes);
			print("OU", SignatureManager::getOU, bytes);
			print("O", SignatureManager::getO, bytes);
			print("L", SignatureManager::getL, bytes);
			print("ST", SignatureManager::getST, bytes);
			print("C", SignatureManager::getC, bytes);
			print("E", SignatureManager::getE, bytes);
			print("SN", SignatureManager::getSN, bytes);
			System.out.println("content: " + SignatureManager.getData(bytes).length + " bytes");
		} catch (SignatureVerificationException ex) {
			System.out.println(ex.getMessage());
			System.exit(1);
		}
	}

	private static void print(String name, Getter getter, byte[] bytes) {
		try {
			System.out.println(name + ": " + getter.get(bytes));
		} catch (SignatureVerificationException ex) {
			System.out.println(name + ": " + ex.getMessage());
		}
	}

}
