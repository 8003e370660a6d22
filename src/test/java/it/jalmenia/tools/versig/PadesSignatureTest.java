/*
 * JUnit tests for signed PDFs through SignatureManager, and, for Base64 input, through
 * SignatureManagerServicePadesImpl, plus SignatureUtils.isBase64Encoded. One signer and its signed
 * one-page PDF are made once in sign() and shared by the tests. Verification is expected to fail
 * for a page added after signing, a changed signed byte and an expired certificate. getData is
 * expected to return the PDF without its signature, and unsigned input to raise "Signature not
 * found in file".
 */
package it.jalmenia.tools.versig;

import static it.jalmenia.tools.versig.TestSignatures.SUBJECT;
import static it.jalmenia.tools.versig.TestSignatures.assertSubjectRead;
import static it.jalmenia.tools.versig.TestSignatures.signedPdf;
import static org.junit.Assert.*;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import it.jalmenia.tools.versig.TestSignatures.Signer;
import it.jalmenia.tools.versig.exception.SignatureVerificationException;
import it.jalmenia.tools.versig.service.impl.SignatureManagerServicePadesImpl;
import it.jalmenia.tools.versig.utils.SignatureUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

public class PadesSignatureTest {

	private static Signer signer;
	private static byte[] pdf;

	@BeforeClass
	public static void sign() throws Exception {
		signer = new Signer(SUBJECT, -1, 365);
		pdf = signedPdf(signer);
	}

	@Test
	public void signedPdfVerifies() throws Exception {
		assertTrue(SignatureManager.checkPkcs7Signature(pdf, null, null));
	}

	@Test
	public void changedPdfDoesNotVerify() throws Exception {
		// A page added after signing: the signature no longer covers the whole document
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// '\0' keeps the PDF version, and true opens the stamper in append mode, so the signed
		// bytes stay as they are and the new page goes into an update after them.
		PdfStamper stamper = new PdfStamper(new PdfReader(pdf), out, '\0', true);
		// The page goes in after the single page that unsignedPdf writes.
		stamper.insertPage(2, PageSize.A4);
		stamper.close();
		assertFalse(SignatureManager.checkPkcs7Signature(out.toByteArray(), null, null));

		// A signed byte changed in place: the signature itself fails
		String text = new String(pdf, StandardCharsets.ISO_8859_1).replace("/Producer", "/Producex");
		assertFalse(SignatureManager.checkPkcs7Signature(text.getBytes(StandardCharsets.ISO_8859_1), null, null));
	}

	@Test
	public void expiredCertificateDoesNotVerify() throws Exception {
		byte[] expired = signedPdf(new Signer(SUBJECT, -730, -365));
		assertFalse(SignatureManager.checkPkcs7Signature(expired, null, null));
	}

	@Test
	public void getDataRemovesTheSignatureFields() throws Exception {
		// getData must return bytes that parse as a PDF; the test expects the signature gone and
		// the single page kept.
		PdfReader reader = new PdfReader(SignatureManager.getData(pdf));
		assertTrue(reader.getAcroFields().getSignatureNames().isEmpty());
		assertEquals(1, reader.getNumberOfPages());
	}

	@Test
	public void getX509CertificateReturnsTheSigningCertificate() throws Exception {
		assertEquals(signer.certificate, SignatureManager.getX509Certificate(pdf, null));
	}

	@Test
	public void subjectGettersReadTheSigner() throws Exception {
		assertSubjectRead(pdf);
	}

	@Test(expected = SignatureVerificationException.class)
	public void missingAttributeRaises() throws Exception {
		// A subject with only a CN has no OU, so getOU must raise.
		SignatureManager.getOU(signedPdf(new Signer("CN=Mario Rossi", -1, 365)));
	}

	@Test
	public void unsignedInputIsRefused() throws Exception {
		// Both inputs must give the same message: a PDF with no signature, and text that is
		// neither a PDF nor signed data.
		for (byte[] input : new byte[][] { TestSignatures.unsignedPdf(), "not a signature".getBytes() }) {
			try {
				SignatureManager.getData(input);
				fail();
			} catch (SignatureVerificationException ex) {
				assertEquals("Signature not found in file", ex.getMessage());
			}
		}
	}

	@Test
	public void isBase64EncodedTellsBase64Text() throws Exception {
		byte[] der = signer.certificate.getEncoded();
		assertTrue(SignatureUtils.isBase64Encoded(Base64.getMimeEncoder().encode(der)));
		// The test expects raw PDF and raw DER bytes to be refused, since they are not Base64
		// text.
		assertFalse(SignatureUtils.isBase64Encoded(pdf));
		assertFalse(SignatureUtils.isBase64Encoded(der));
	}

	@Test
	public void base64EncodedPdfIsDecoded() throws Exception {
		byte[] encoded = Base64.getMimeEncoder().encode(pdf);
		SignatureManagerServicePadesImpl pades = new SignatureManagerServicePadesImpl();
		assertTrue(pades.checkPkcs7Signature(encoded, null, null));
		assertEquals("Mario Rossi", pades.getCN(encoded));
	}

}
