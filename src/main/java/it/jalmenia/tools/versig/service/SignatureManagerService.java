/*
 * Contract shared by the format-specific signature handlers; each method takes the whole signed
 * file as bytes and reports failure through SignatureVerificationException.
 */
package it.jalmenia.tools.versig.service;

import it.jalmenia.tools.versig.exception.SignatureVerificationException;

import java.security.cert.X509Certificate;

public interface SignatureManagerService {

	/**
	 * Returns true when the signatures are accepted; each implementation decides how the two file
	 * names are used.
	 */
	public boolean checkPkcs7Signature(byte[] sigbytes,
			String outputFile, String certificateFile)
			throws SignatureVerificationException;

	public byte[] getData(byte[] sigbytes)
			throws SignatureVerificationException;

	public X509Certificate getX509Certificate(byte[] sigbytes,
			String certificateFile) throws SignatureVerificationException;

	/**
	 * The getters from here down each return one attribute of the signing certificate's subject as
	 * a string.
	 */
	public String getCN(byte[] sigbytes)
			throws SignatureVerificationException;

	public String getOU(byte[] sigbytes)
			throws SignatureVerificationException;

	public String getO(byte[] sigbytes)
			throws SignatureVerificationException;

	public String getL(byte[] sigbytes)
			throws SignatureVerificationException;

	public String getST(byte[] sigbytes)
			throws SignatureVerificationException;

	public String getC(byte[] sigbytes)
			throws SignatureVerificationException;

	public String getE(byte[] sigbytes)
			throws SignatureVerificationException;

	public String getSN(byte[] sigbytes)
			throws SignatureVerificationException;

}
