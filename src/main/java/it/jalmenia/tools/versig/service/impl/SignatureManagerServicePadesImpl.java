/*
 * Handles signed PDF documents through iText. Signatures are found as AcroForm signature fields,
 * and only fields whose signature covers the whole document are considered. checkPkcs7Signature
 * and getX509Certificate first Base64-decode the input when SignatureUtils reports it as encoded,
 * then open the PDF and walk the signature names. Each subject getter calls getX509Certificate, so
 * it sees the certificate of the last covering signature, and reads one attribute from that
 * certificate's subject with BouncyCastle. getData does no Base64 decoding and returns the PDF
 * rewritten without its form fields.
 */
package it.jalmenia.tools.versig.service.impl;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import it.jalmenia.tools.versig.exception.SignatureVerificationException;
import it.jalmenia.tools.versig.service.SignatureManagerService;
import it.jalmenia.tools.versig.utils.SignatureUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class SignatureManagerServicePadesImpl implements
		SignatureManagerService {

	private static Log log = LogFactory
			.getLog(SignatureManagerServicePadesImpl.class.getName());

	public boolean checkPkcs7Signature(byte[] sigbytes, String outputFile,
			String certificateFile) throws SignatureVerificationException {

		boolean flagValidation = false;

		// The MIME decoder tolerates line breaks in the encoded text. If decoding fails, a warning
		// is logged and the original bytes are parsed as a PDF instead.
		if (SignatureUtils.isBase64Encoded(sigbytes)) {
			try {
				Base64.Decoder dec = Base64.getMimeDecoder();
				sigbytes = dec.decode(sigbytes);

				log.info("checkPkcs7Signature :: Signature file is BASE64 encoded");
			} catch (IllegalArgumentException ioe) {
				log.warn("checkPkcs7Signature :: Problem decoding from b64 : "
						+ ioe.getMessage());
			}
		}

		try {
			// Recupero il file di firma
			ByteArrayInputStream bis = new ByteArrayInputStream(sigbytes);
			// Apro il PDF firmato
			PdfReader reader = new PdfReader(bis);

			// Recupero i campi di firma
			AcroFields af = reader.getAcroFields();
			// Recupero il nome dei campi di firma
			ArrayList<String> names = af.getSignatureNames();

			// Check signatures covering the whole document
			for (String name : names) {

				// Signatures that cover only an earlier revision are skipped entirely and neither
				// set nor clear the flag.
				if (af.signatureCoversWholeDocument(name)) {

					// verifySignature builds the PKCS#7 object for the named field; verify() then
					// checks the signature against the signed document bytes.
					PdfPKCS7 pk = af.verifySignature(name);

					X509Certificate cert = pk.getSigningCertificate();

					if (pk.verify()) {
						Date now = new Date();

						// The certificate must be valid right now, and both bounds are exclusive.
						// For example, with notBefore a year ago and notAfter next month the flag
						// is set; with notAfter yesterday it is cleared.
						if (now.before(cert.getNotAfter())
								&& now.after(cert.getNotBefore())) {
							flagValidation = true;
						} else {
							flagValidation = false;
						}

					}

					// Returns false at once when the flag is unset after a covering signature, so
					// later signatures are not examined.
					if (!flagValidation) {

						log.info("checkPkcs7Signature :: WARNING: No signers' signatures could be verified!");

						return false;
					}

					log.info("checkPkcs7Signature :: Verified a signature using a certificate in the signature file '");
				}
			}

			// Reached after the loop; when no signature covers the whole document, the flag still
			// holds its initial false.
			return flagValidation;

		} catch (Exception ex) {

			// Any parsing or verification error is wrapped, with the original exception kept as
			// the cause.
			throw new SignatureVerificationException(
					"checkPkcs7Signature :: Couldn't verify included-content CMS signature : "
							+ ex.toString(), ex);
		}
	}

	public byte[] getData(byte[] sigbytes)
			throws SignatureVerificationException {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(sigbytes);

			// create a reader for the given pdf
			PdfReader reader = new PdfReader(bis);

			// remove all form fields, signatures included
			reader.removeFields();

			// Create output stream
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // the stamper contains all changes applied to the pdf
			PdfStamper stamper = new PdfStamper(reader, out);

			// close the stamper without signing
			stamper.close();
			
			// Read only after close(), because the stamper writes the document to the stream when
			// it is closed.
			return out.toByteArray();

		} catch (Exception ex) {

			// Only the cause's text is kept here; the exception itself is not attached.
			throw new SignatureVerificationException(
					"getData :: Couldn't get data from bytes: " + ex.toString());

		}

	}

	public X509Certificate getX509Certificate(byte[] sigbytes,
			String certificateFile) throws SignatureVerificationException {

		// Same Base64 handling as in checkPkcs7Signature, including the fallback to the raw bytes
		// when decoding fails.
		if (SignatureUtils.isBase64Encoded(sigbytes)) {
			try {
				Base64.Decoder dec = Base64.getMimeDecoder();
				sigbytes = dec.decode(sigbytes);

				log.info("checkPkcs7Signature :: Signature file is BASE64 encoded");
			} catch (IllegalArgumentException ioe) {
				log.warn("checkPkcs7Signature :: Problem decoding from b64 : "
						+ ioe.getMessage());
			}
		}

		X509Certificate certificateResult = null;

		try {
			// Recupero il file di firma
			ByteArrayInputStream bis = new ByteArrayInputStream(sigbytes);

			// Apro il PDF firmato
			PdfReader reader = new PdfReader(bis);

			// Recupero i campi di firma
			AcroFields af = reader.getAcroFields();
			// Recupero il nome dei campi di firma
			ArrayList<String> names = af.getSignatureNames();

			// Keep the signing certificate of the last signature covering the whole document
			for (String name : names) {

				// Each covering signature overwrites the result, so the last one in the name list
				// wins; null is returned when none covers the whole document.
				if (af.signatureCoversWholeDocument(name)) {

					PdfPKCS7 pk = af.verifySignature(name);
					certificateResult = pk.getSigningCertificate();
				}

			}

			return certificateResult;

		} catch (Exception ex) {

			throw new SignatureVerificationException(
					"getX509Certificate :: Couldn't verify included-content CMS signature : "
							+ ex.toString());
		}

	}

	public String getCN(byte[] sigbytes) throws SignatureVerificationException {

		// Called outside the try, so its SignatureVerificationException propagates unwrapped;
		// failures after this point are wrapped below.
		X509Certificate x509Certificate = getX509Certificate(sigbytes, null);

		try {

			X500Name x500name = new JcaX509CertificateHolder(x509Certificate)
					.getSubject();
			// Only the first CN entry and its first value are used. A subject without a CN makes
			// the [0] index throw, which the catch wraps.
			RDN rdn = x500name.getRDNs(BCStyle.CN)[0];

			return IETFUtils.valueToString(rdn.getFirst().getValue());

		} catch (Exception e) {

			throw new SignatureVerificationException(
					"getCN :: Couldn't get CN from x509 Certificate : "
							+ e.getMessage(), e);

		}

	}

	public String getOU(byte[] sigbytes) throws SignatureVerificationException {

		X509Certificate x509Certificate = getX509Certificate(sigbytes, null);

		try {

			X500Name x500name = new JcaX509CertificateHolder(x509Certificate)
					.getSubject();
			// Same lookup as getCN, using the organizational unit attribute; a missing OU is
			// wrapped the same way.
			RDN rdn = x500name.getRDNs(BCStyle.OU)[0];

			return IETFUtils.valueToString(rdn.getFirst().getValue());

		} catch (Exception e) {

			throw new SignatureVerificationException(
					"getOU :: Couldn't get OU from x509 Certificate : "
							+ e.getMessage(), e);

		}

	}

	public String getO(byte[] sigbytes) throws SignatureVerificationException {
		X509Certificate x509Certificate = getX509Certificate(sigbytes, null);

		try {

			X500Name x500name = new JcaX509CertificateHolder(x509Certificate)
					.getSubject();
			// A missing organization attribute fails at the [0] index and is wrapped below.
			RDN rdn = x500name.getRDNs(BCStyle.O)[0];

			return IETFUtils.valueToString(rdn.getFirst().getValue());

		} catch (Exception e) {

			throw new SignatureVerificationException(
					"getO :: Couldn't get O from x509 Certificate : "
							+ e.getMessage(), e);

		}
	}

	public String getL(byte[] sigbytes) throws SignatureVerificationException {
		X509Certificate x509Certificate = getX509Certificate(sigbytes, null);

		try {

			X500Name x500name = new JcaX509CertificateHolder(x509Certificate)
					.getSubject();
			// Same first-entry rule as getCN, applied to the locality attribute.
			RDN rdn = x500name.getRDNs(BCStyle.L)[0];

			return IETFUtils.valueToString(rdn.getFirst().getValue());

		} catch (Exception e) {

			throw new SignatureVerificationException(
					"getL :: Couldn't get L from x509 Certificate : "
							+ e.getMessage(), e);

		}
	}

	public String getST(byte[] sigbytes) throws SignatureVerificationException {

		X509Certificate x509Certificate = getX509Certificate(sigbytes, null);

		try {

			X500Name x500name = new JcaX509CertificateHolder(x509Certificate)
					.getSubject();
			// Same first-entry rule as getCN, applied to the state or province attribute.
			RDN rdn = x500name.getRDNs(BCStyle.ST)[0];

			return IETFUtils.valueToString(rdn.getFirst().getValue());

		} catch (Exception e) {

			throw new SignatureVerificationException(
					"getST :: Couldn't get ST from x509 Certificate : "
							+ e.getMessage(), e);

		}
	}

	public String getC(byte[] sigbytes) throws SignatureVerificationException {

		X509Certificate x509Certificate = getX509Certificate(sigbytes, null);

		try {

			X500Name x500name = new JcaX509CertificateHolder(x509Certificate)
					.getSubject();
			// Same first-entry rule as getCN, applied to the country attribute.
			RDN rdn = x500name.getRDNs(BCStyle.C)[0];

			return IETFUtils.valueToString(rdn.getFirst().getValue());

		} catch (Exception e) {

			throw new SignatureVerificationException(
					"getC :: Couldn't get C from x509 Certificate : "
							+ e.getMessage(), e);

		}
	}

	public String getE(byte[] sigbytes) throws SignatureVerificationException {

		X509Certificate x509Certificate = getX509Certificate(sigbytes, null);

		try {

			X500Name x500name = new JcaX509CertificateHolder(x509Certificate)
					.getSubject();
			// BCStyle.E is the PKCS#9 emailAddress attribute inside the subject name, not a
			// subject alternative name entry.
			RDN rdn = x500name.getRDNs(BCStyle.E)[0];

			return IETFUtils.valueToString(rdn.getFirst().getValue());

		} catch (Exception e) {

			throw new SignatureVerificationException(
					"getE :: Couldn't get E from x509 Certificate : "
							+ e.getMessage(), e);

		}
	}

	public String getSN(byte[] sigbytes) throws SignatureVerificationException {

		X509Certificate x509Certificate = getX509Certificate(sigbytes, null);

		try {

			X500Name x500name = new JcaX509CertificateHolder(x509Certificate)
					.getSubject();
			// BCStyle.SN is the subject's serialNumber name attribute, which is distinct from the
			// certificate's own serial number.
			RDN rdn = x500name.getRDNs(BCStyle.SN)[0];

			return IETFUtils.valueToString(rdn.getFirst().getValue());

		} catch (Exception e) {

			throw new SignatureVerificationException(
					"getSN :: Couldn't get SN from x509 Certificate : "
							+ e.getMessage(), e);

		}
	}



}
