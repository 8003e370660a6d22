package it.jalmenia.tools.versig.utils;

import java.nio.charset.StandardCharsets;

public class SignatureUtils {

	// Base64 alphabet with line breaks, then at most two '=' of padding
	public static boolean isBase64Encoded(byte[] sigbytes) {

		return new String(sigbytes, StandardCharsets.ISO_8859_1)
				.matches("[A-Za-z0-9+/\\r\\n]+={0,2}[\\r\\n]*");
	}

}
