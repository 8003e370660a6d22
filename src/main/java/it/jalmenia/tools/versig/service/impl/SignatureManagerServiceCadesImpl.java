/*
 * Reads and verifies CMS (PKCS#7) signed data with the content included, as in .p7m files, using
 * Bouncy Castle. checkPkcs7Signature and getX509Certificate first pass the input through
 * decodeBase64 and then parse it into a CMSSignedData. Both find certificates through
 * getSignerCertificate. All subject getters go through getSubjectValue, which reads the first
 * signer's certificate by way of getX509Certificate. The class keeps no instance state, only a
 * static logger. Errors surface as SignatureVerificationException, with the method name at the
 * start of the message.
 */
package it.jalmenia.tools.versig.service.impl;

import it.jalmenia.tools.versig.exception.SignatureVerificationException;
import it.jalmenia.tools.versig.service.SignatureManagerService;
import it.jalmenia.tools.versig.utils.SignatureUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class SignatureManagerServiceCadesImpl implements
		SignatureManagerService {

	private static Log log = LogFactory
			.getLog(SignatureManagerServiceCadesImpl.class.getName());

	/**
	 * Returns true only when there is at least one signer and every signer passes. With zero
	 * signers the loop never runs and flagValidation stays false. On success with a non-null
	 * outputFile, the included content is written there, replacing any existing file.
	 */
	public boolean checkPkcs7Signature(byte[] sigbytes, String outputFile,
			String certificateFile) throws SignatureVerificationException {

		boolean flagValidation = false;

		// Decoding first lets Base64 text and binary DER follow the same path. Input that is not
		// Base64 passes through unchanged.
		sigbytes = decodeBase64(sigbytes);

		try {
			CMSSignedData signedData = new CMSSignedData(sigbytes);

			// Every signer must verify with a certificate valid now
			for (SignerInformation signer : signedData.getSignerInfos()
					.getSigners()) {

				try {
					X509Certificate cert = getSignerCertificate(signedData,
							signer, certificateFile);
					Date now = new Date();

					// The validity checks are strict, so a certificate is refused at the exact
					// instants of notBefore and notAfter. A null certificate stops the chain
					// before verify is reached.
					flagValidation = cert != null
							&& now.before(cert.getNotAfter())
							&& now.after(cert.getNotBefore())
							&& signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
									.build(cert));
				} catch (Exception ex) {
					// A failure for one signer, such as an unreadable certificate file, counts as
					// a failed signer rather than as an exception.
					log.warn("checkPkcs7Signature :: Couldn't verify signer : "
							+ ex.toString());
					flagValidation = false;
				}

				if (!flagValidation) {

					log.warn("checkPkcs7Signature :: WARNING: No signers' signatures could be verified!");

					// The first failing signer ends the check. For example, with signer A valid
					// and signer B expired, A passes, B sets the flag to false, and false is
					// returned without writing any output.
					return false;
				}

				log.info("checkPkcs7Signature :: Verified a signature using a certificate in the signature file");
			}

			if (flagValidation && outputFile != null) {
				// getData receives the already decoded bytes, so Base64 input still yields the raw
				// content.
				Files.write(Paths.get(outputFile), getData(sigbytes));
			}

			return flagValidation;

		} catch (Exception ex) {

			// Parse errors and output write errors arrive here and surface as an exception, not as
			// a false result.
			throw new SignatureVerificationException(
					"checkPkcs7Signature :: Couldn't verify included-content CMS signature : "
							+ ex.toString(), ex);
		}
	}

	public byte[] getData(byte[] sigbytes)
			throws SignatureVerificationException {

		try {
			CMSSignedData signedData = new CMSSignedData(sigbytes);

			// Input that has no included content ends in the catch below.
			return (byte[]) signedData.getSignedContent().getContent();

		} catch (Exception ex) {

			throw new SignatureVerificationException(
					"getData :: Couldn't get data from bytes: " + ex.toString(),
					ex);
		}
	}

	public X509Certificate getX509Certificate(byte[] sigbytes,
			String certificateFile) throws SignatureVerificationException {

		sigbytes = decodeBase64(sigbytes);

		try {
			CMSSignedData signedData = new CMSSignedData(sigbytes);

			// The certificate of the first signer
			SignerInformation signer = signedData.getSignerInfos()
					.getSigners().iterator().next();

			return getSignerCertificate(signedData, signer, certificateFile);

		} catch (Exception ex) {

			throw new SignatureVerificationException(
					"getX509Certificate :: Couldn't verify included-content CMS signature : "
							+ ex.toString(), ex);
		}
	}

	/**
	 * Each getter returns the first value of one subject attribute of the first signer's
	 * certificate. For example, getCN gives "Mario Rossi" for the subject CN=Mario
	 * Rossi,OU=Sviluppo. The string argument only shapes the error message.
	 */
	public String getCN(byte[] sigbytes) throws SignatureVerificationException {
		return getSubjectValue(sigbytes, BCStyle.CN, "CN");
	}

	public String getOU(byte[] sigbytes) throws SignatureVerificationException {
		return getSubjectValue(sigbytes, BCStyle.OU, "OU");
	}

	public String getO(byte[] sigbytes) throws SignatureVerificationException {
		return getSubjectValue(sigbytes, BCStyle.O, "O");
	}

	public String getL(byte[] sigbytes) throws SignatureVerificationException {
		return getSubjectValue(sigbytes, BCStyle.L, "L");
	}

	public String getST(byte[] sigbytes) throws SignatureVerificationException {
		return getSubjectValue(sigbytes, BCStyle.ST, "ST");
	}

	public String getC(byte[] sigbytes) throws SignatureVerificationException {
		return getSubjectValue(sigbytes, BCStyle.C, "C");
	}

	public String getE(byte[] sigbytes) throws SignatureVerificationException {
		return getSubjectValue(sigbytes, BCStyle.E, "E");
	}

	public String getSN(byte[] sigbytes) throws SignatureVerificationException {
		return getSubjectValue(sigbytes, BCStyle.SN, "SN");
	}

	/**
	 * The MIME decoder skips the line breaks that isBase64Encoded admits. If decoding still fails,
	 * the original bytes are returned and the later parse fails on them.
	 */
	private byte[] decodeBase64(byte[] sigbytes) {

		if (SignatureUtils.isBase64Encoded(sigbytes)) {
			try {
				sigbytes = Base64.getMimeDecoder().decode(sigbytes);

				log.info("decodeBase64 :: Signature file is BASE64 encoded");
			} catch (IllegalArgumentException iae) {
				log.warn("decodeBase64 :: Problem decoding from b64 : "
						+ iae.getMessage());
			}
		}

		return sigbytes;
	}

	// The certificate carried for the signer, else the one in certificateFile
	@SuppressWarnings("unchecked")
	private X509Certificate getSignerCertificate(CMSSignedData signedData,
			SignerInformation signer, String certificateFile) throws Exception {

		// Certificates are matched on the signer identifier, and only the first match is used.
		Collection<X509CertificateHolder> matches = signedData
				.getCertificates().getMatches(signer.getSID());

		if (!matches.isEmpty()) {
			return new JcaX509CertificateConverter().getCertificate(matches
					.iterator().next());
		}

		// With no matching certificate in the data and no file, null is returned, and
		// checkPkcs7Signature then fails that signer.
		if (certificateFile == null) {
			return null;
		}

		// The file is read as a single X.509 certificate. The signature verification that follows
		// decides whether it belongs to the signer.
		try (InputStream in = new FileInputStream(certificateFile)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(in);
		}
	}

	private String getSubjectValue(byte[] sigbytes,
			ASN1ObjectIdentifier attribute, String name)
			throws SignatureVerificationException {

		// Passing null uses only the certificates inside the signature. When none match, the null
		// certificate makes the holder constructor throw, which is caught below.
		X509Certificate x509Certificate = getX509Certificate(sigbytes, null);

		try {

			X500Name x500name = new JcaX509CertificateHolder(x509Certificate)
					.getSubject();
			// An absent attribute gives an empty array, so [0] throws and becomes the exception
			// below. If the attribute repeats, only its first RDN is read, and valueToString
			// escapes special characters in the value.
			RDN rdn = x500name.getRDNs(attribute)[0];

			return IETFUtils.valueToString(rdn.getFirst().getValue());

		} catch (Exception e) {

			throw new SignatureVerificationException("get" + name
					+ " :: Couldn't get " + name + " from x509 Certificate : "
					+ e.getMessage(), e);

		}
	}

}
