// Stand-in for the Android Messaging app's text model (com.android.mms.model), which no
// registry serves: a text part of a multimedia message, decoded in its own character set.
package com.android.mms.model;

import android.content.Context;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.PduPart;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class TextModel extends MediaModel {

	private final String text;

	TextModel(Context context, String contentType, PduPart part) {
		super(contentType, part.getDataUri());
		text = isDrmProtected() ? "" : decode(context, part);
	}

	public String getText() {
		return text;
	}

	/**
	 * The part's own data, or else what its URI holds; an unknown character set reads as UTF-8.
	 */
	private static String decode(Context context, PduPart part) {
		byte[] data = part.getData();
		try {
			if (data == null && part.getDataUri() != null) {
				InputStream in = context.getContentResolver().openInputStream(part.getDataUri());
				if (in != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					in.close();
					data = out.toByteArray();
				}
			}
			if (data == null) {
				return "";
			}
			int charset = part.getCharset();
			if (charset == CharacterSets.ANY_CHARSET || charset == 0) {
				return new String(data, "UTF-8");
			}
			return new String(data, CharacterSets.getMimeName(charset));
		} catch (Exception e) {
			return data == null ? "" : new String(data);
		}
	}
}
