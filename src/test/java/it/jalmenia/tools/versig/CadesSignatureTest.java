/*
 * JUnit tests for the .p7m path through the static SignatureManager, and, for Base64 input,
 * through SignatureManagerServiceCadesImpl directly. Signers and the one-signer file are made once
 * in sign() and shared by every test, while each test gets a fresh temporary folder. The tests
 * cover several signers, expired certificates, changed content, a certificate supplied from a
 * file, content and certificate extraction, and the subject getters.
 */
package it.jalmenia.tools.versig;

import static it.jalmenia.tools.versig.TestSignatures.SUBJECT;
import static it.jalmenia.tools.versig.TestSignatures.assertSubjectRead;
import static it.jalmenia.tools.versig.TestSignatures.p7m;
import static org.junit.Assert.*;

import it.jalmenia.tools.versig.TestSignatures.Signer;
import it.jalmenia.tools.versig.exception.SignatureVerificationException;
import it.jalmenia.tools.versig.service.impl.SignatureManagerServiceCadesImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CadesSignatureTest {

	private static final byte[] CONTENT = "Contratto firmato".getBytes(StandardCharsets.UTF_8);

	private static Signer first, second;
	private static byte[] signed;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void sign() throws Exception {
		first = new Signer(SUBJECT, -1, 365);
		// second has only a CN, so its certificate lacks E; subjectGettersReadTheSigner relies on
		// this.
		second = new Signer("CN=Anna Bianchi", -1, 365);
		signed = p7m(CONTENT, true, first);
	}

	@Test
	public void twoSignersVerifyAndWriteTheContent() throws Exception {
		File output = new File(folder.getRoot(), "content.txt");
		byte[] twoSigners = p7m(CONTENT, true, first, second);
		assertTrue(SignatureManager.checkPkcs7Signature(twoSigners, output.getPath(), null));
		assertArrayEquals(CONTENT, Files.readAllBytes(output.toPath()));
	}

	@Test
	public void expiredSignerOrChangedContentDoesNotVerify() throws Exception {
		// One valid signer and one signer whose certificate expired a year ago: the whole check
		// must fail, because every signer has to verify.
		byte[] expired = p7m(CONTENT, true, first, new Signer(SUBJECT, -730, -365));
		assertFalse(SignatureManager.checkPkcs7Signature(expired, null, null));

		// The included content sits as plain bytes in the DER, and both words have seven letters.
		// The structure therefore still parses and the check returns false instead of throwing.
		// ISO_8859_1 maps every byte one to one, so the rest of the file is kept.
		String text = new String(signed, StandardCharsets.ISO_8859_1).replace("firmato", "falsato");
		assertFalse(SignatureManager.checkPkcs7Signature(text.getBytes(StandardCharsets.ISO_8859_1), null, null));
	}

	@Test
	public void certificateFileSuppliesTheMissingCertificate() throws Exception {
		// Without embedded certificates nothing in the data matches the signer, so only the file
		// can supply one. The same bytes fail when no file is given.
		byte[] noCertificates = p7m(CONTENT, false, first);
		File certificate = folder.newFile("signer.cer");
		Files.write(certificate.toPath(), first.certificate.getEncoded());
		assertTrue(SignatureManager.checkPkcs7Signature(noCertificates, null, certificate.getPath()));
		assertFalse(SignatureManager.checkPkcs7Signature(noCertificates, null, null));
	}

	@Test
	public void getDataAndCertificateReadTheSignature() throws Exception {
		assertArrayEquals(CONTENT, SignatureManager.getData(signed));
		assertEquals(first.certificate, SignatureManager.getX509Certificate(signed, null));
	}

	@Test
	public void subjectGettersReadTheSigner() throws Exception {
		assertSubjectRead(signed);
		try {
			SignatureManager.getE(p7m(CONTENT, true, second));
			fail();
		} catch (SignatureVerificationException ex) {
			assertTrue(ex.getMessage().startsWith("getE :: Couldn't get E"));
		}
	}

	@Test
	public void base64EncodedP7mIsDecoded() throws Exception {
		// The MIME encoder breaks lines with CRLF, a form that isBase64Encoded accepts.
		byte[] encoded = Base64.getMimeEncoder().encode(signed);
		SignatureManagerServiceCadesImpl cades = new SignatureManagerServiceCadesImpl();
		assertTrue(cades.checkPkcs7Signature(encoded, null, null));
		assertEquals("Mario Rossi", cades.getCN(encoded));
	}

}
