/*
 * Checked exception that the signature code raises with a message, and optionally with the
 * underlying cause.
 */
package it.jalmenia.tools.versig.exception;

public class SignatureVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureVerificationException(String message) {
		super(message);
	}

	public SignatureVerificationException(String message, Throwable cause) {
		super(message, cause);
	}

}
