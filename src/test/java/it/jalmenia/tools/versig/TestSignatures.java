/*
 * Builds test fixtures with Bouncy Castle and iText: RSA key pairs with self-signed certificates,
 * an unsigned one-page PDF, a PDF signed over it, and CMS signed data with the content included. A
 * Signer is made first and then passed to signedPdf or p7m. SUBJECT and assertSubjectRead go
 * together: the getters are checked against the values written in SUBJECT.
 */
package it.jalmenia.tools.versig;

import static org.junit.Assert.assertEquals;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

// Keys, certificates and signed files, made at run time for the tests
public class TestSignatures {

	/**
	 * Holds one value for each attribute a subject getter reads. SERIALNUMBER is the attribute
	 * that getSN reads through BCStyle.SN.
	 */
	static final String SUBJECT = "CN=Mario Rossi,OU=Sviluppo,O=Jalmenia,L=Roma,ST=RM,C=IT,"
			+ "E=mario.rossi@example.it,SERIALNUMBER=IT-12345";

	// A key pair and its self-signed certificate, valid from 'from' to 'to' days from now
	static class Signer {
		final KeyPair keyPair;
		final X509Certificate certificate;

		/**
		 * Example: from -1 and to 365 give a certificate valid since yesterday for a year, while
		 * -730 and -365 give one that expired a year ago. The issuer equals the subject, and the
		 * serial number is the current time in milliseconds.
		 */
		Signer(String subject, int from, int to) throws Exception {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
			// from * day multiplies an int by a long, so it is computed as a long and does not
			// overflow.
			long now = System.currentTimeMillis(), day = 86400000L;
			X500Name name = new X500Name(subject);
			certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
					name, BigInteger.valueOf(now), new Date(now + from * day), new Date(now + to * day),
					name, keyPair.getPublic()).build(
					new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
		}
	}

	static byte[] unsignedPdf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph("Hello, versig"));
		document.close();
		return out.toByteArray();
	}

	static byte[] signedPdf(Signer signer) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// '\0' keeps the PDF version. The signature is added to a fresh copy of the unsigned
		// one-page PDF.
		PdfStamper stamper = PdfStamper.createSignature(new PdfReader(unsignedPdf()), out, '\0');
		// Makes a detached CMS signature over the PDF byte range with the signer certificate
		// embedded. The nulls leave out CRLs, OCSP and a timestamp, and 0 lets iText size the
		// signature space itself.
		MakeSignature.signDetached(stamper.getSignatureAppearance(), new BouncyCastleDigest(),
				new PrivateKeySignature(signer.keyPair.getPrivate(), "SHA-256", null),
				new Certificate[] { signer.certificate }, null, null, null, 0,
				MakeSignature.CryptoStandard.CMS);
		return out.toByteArray();
	}

	// A .p7m with the content included, signed by every signer
	static byte[] p7m(byte[] content, boolean withCertificates, Signer... signers) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		for (Signer signer : signers) {
			generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
					.build("SHA256withRSA", signer.keyPair.getPrivate(), signer.certificate));
			if (withCertificates) {
				// With withCertificates false no certificate goes into the data, so verification
				// has to find it elsewhere, as certificateFileSuppliesTheMissingCertificate does.
				generator.addCertificates(new JcaCertStore(Arrays.asList(signer.certificate)));
			}
		}
		// true embeds the content, making an included-content .p7m that getData can return.
		return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
	}

	// The subject getters read SUBJECT from a file signed with it
	static void assertSubjectRead(byte[] signed) throws Exception {
		assertEquals("Mario Rossi", SignatureManager.getCN(signed));
		assertEquals("Sviluppo", SignatureManager.getOU(signed));
		assertEquals("Jalmenia", SignatureManager.getO(signed));
		assertEquals("Roma", SignatureManager.getL(signed));
		assertEquals("RM", SignatureManager.getST(signed));
		assertEquals("IT", SignatureManager.getC(signed));
		assertEquals("mario.rossi@example.it", SignatureManager.getE(signed));
		assertEquals("IT-12345", SignatureManager.getSN(signed));
	}

}
