/*
 * Chooses the SignatureManagerService implementation for a byte array. It first tries to read the
 * bytes as a PDF with at least one signature field, then as CMS signed data. Each probe parses the
 * bytes in full and turns any failure into false, so the probes never throw. Only
 * getSignatureManager throws, and only when neither probe matches.
 */
package it.jalmenia.tools.versig.factory;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import it.jalmenia.tools.versig.exception.SignatureVerificationException;
import it.jalmenia.tools.versig.service.SignatureManagerService;
import it.jalmenia.tools.versig.service.impl.SignatureManagerServiceCadesImpl;
import it.jalmenia.tools.versig.service.impl.SignatureManagerServicePadesImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignatureManagerFactory {
	protected static Log log = LogFactory.getLog(SignatureManagerFactory.class
			.getName());

	public static SignatureManagerService getSignatureManager(byte[] sigbytes)
			throws SignatureVerificationException {

		// Registers the BouncyCastle provider on each call; the JCA ignores a provider whose name
		// is already installed, so repeated calls leave a single instance.
		Security.addProvider(new BouncyCastleProvider());

		SignatureManagerService signatureManager = null;

		// PDF is tried first. For example, a PDF without signature fields fails here, then fails
		// CMS parsing, and ends in the exception below.
		if (isPades(sigbytes)) {

			signatureManager = new SignatureManagerServicePadesImpl();

		} else if (isCades(sigbytes)) {

			signatureManager = new SignatureManagerServiceCadesImpl();

		}

		if (signatureManager == null) {

			throw new SignatureVerificationException(
					"Signature not found in file");

		}

		return signatureManager;
	}

	/**
	 * Any read error, including input that is not a PDF, is swallowed and reported as false
	 * without logging.
	 */
	public static boolean isPades(byte[] sigbytes) {

		boolean result = false;

		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(sigbytes);
			PdfReader reader = new PdfReader(bis);
			AcroFields af = reader.getAcroFields();

			ArrayList<String> names = af.getSignatureNames();

			// Check if it's a pdf signed
			if (names.size() > 0) {
				result = true;
			}

		}

		catch (IOException ex) {
			result = false;
		}

		catch (Exception ex) {
			result = false;
		}

		return result;
	}

	public static boolean isCades(byte[] sigbytes) {
		boolean result = false;

		try {
			// The CMSSignedData constructor throws for input that is not a CMS structure; that
			// failure is logged at error level and reported as false.
			CMSSignedData signedData = new CMSSignedData(sigbytes);
			if (signedData != null) {

				result = true;

			}
		} catch (Exception ex) {
			result = false;
			log.error("isCades :: Failed to check  :: " + ex.getMessage());
		}

		return result;
	}

}
