package com.torrofen.printhand.util;

import android.util.Base64;

/**
 * Decodes the URL-safe Base64 that the Gmail API uses for message bodies and attachments.
 */
public class Base64Decoder {

	public static byte[] decode(byte[] source) throws Base64DecoderException {
		try {
			return Base64.decode(source, Base64.URL_SAFE);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}

}
