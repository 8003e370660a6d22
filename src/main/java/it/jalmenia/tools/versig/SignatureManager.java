/*
 * Static entry point for inspecting signed content. Each public method hands the raw bytes to
 * SignatureManagerFactory, which picks a format-specific SignatureManagerService, and then
 * forwards the same bytes and arguments to the matching service method. No state is kept between
 * calls, so the format is detected, and the input parsed, again on every call. Failures from
 * detection or from the service reach the caller as SignatureVerificationException.
 */
package it.jalmenia.tools.versig;

import it.jalmenia.tools.versig.exception.SignatureVerificationException;
import it.jalmenia.tools.versig.factory.SignatureManagerFactory;
import it.jalmenia.tools.versig.service.SignatureManagerService;

import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SignatureManager {
	protected static Log log = LogFactory.getLog(SignatureManager.class
			.getName());

	/**
	 * Throws SignatureVerificationException when the bytes are neither a PDF with signature fields
	 * nor CMS signed data; every public method below goes through here first.
	 */
	private static SignatureManagerService getSignatureManager(byte[] sigbytes)
			throws SignatureVerificationException {

		return SignatureManagerFactory.getSignatureManager(sigbytes);
	}

	/**
	 * Returns the chosen service's verdict unchanged; both file name arguments are passed through
	 * as given.
	 */
	public static boolean checkPkcs7Signature(byte[] sigbytes,
			String outputFile, String certificateFile)
			throws SignatureVerificationException {
		return getSignatureManager(sigbytes).checkPkcs7Signature(sigbytes,
				outputFile, certificateFile);
	}

	/**
	 * The extracted content depends on the detected format; for PDF input the service returns the
	 * document with its form fields removed.
	 */
	public static byte[] getData(byte[] sigbytes)
			throws SignatureVerificationException {
		return getSignatureManager(sigbytes).getData(sigbytes);
	}

	public static X509Certificate getX509Certificate(byte[] sigbytes,
			String certificateFile) throws SignatureVerificationException {
		return getSignatureManager(sigbytes).getX509Certificate(sigbytes,
				certificateFile);
	}

	/**
	 * The getters from here down each return one attribute of the signing certificate's subject
	 * name, as read by the chosen service.
	 */
	public static String getCN(byte[] sigbytes)
			throws SignatureVerificationException {

		return getSignatureManager(sigbytes).getCN(sigbytes);
	}

	public static String getOU(byte[] sigbytes)
			throws SignatureVerificationException {
		return getSignatureManager(sigbytes).getOU(sigbytes);
	}

	public static String getO(byte[] sigbytes)
			throws SignatureVerificationException {
		return getSignatureManager(sigbytes).getO(sigbytes);
	}

	public static String getL(byte[] sigbytes)
			throws SignatureVerificationException {
		return getSignatureManager(sigbytes).getL(sigbytes);
	}

	public static String getST(byte[] sigbytes)
			throws SignatureVerificationException {

		return getSignatureManager(sigbytes).getST(sigbytes);

	}

	public static String getC(byte[] sigbytes)
			throws SignatureVerificationException {

		return getSignatureManager(sigbytes).getC(sigbytes);

	}

	public static String getE(byte[] sigbytes)
			throws SignatureVerificationException {

		return getSignatureManager(sigbytes).getE(sigbytes);

	}

	public static String getSN(byte[] sigbytes)
			throws SignatureVerificationException {

		return getSignatureManager(sigbytes).getSN(sigbytes);
	}
}
