/*
 * Holds one SANE value in two forms: a little-endian byte buffer for the native layer and a text
 * key, plus a display label that is localized through SaneNative.localStrings for strings. One
 * constructor decodes native bytes into text, and the other encodes text into bytes. Sorting
 * compares type first, then value.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.core.scan.SaneNative;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

class TypedOptionValue extends SaneOptionValue {
	
	@Override
	public int compareTo(Object another) {
		return compareValue((OptionValue) another);
	}
	
	int type;
	String text;
	String displayText;
	ByteBuffer buffer;

	/**
	 * Wraps content without copying, so toBytes returns that same array.
	 */
	TypedOptionValue(int type, byte[] content) {
		this.type = type;
		this.buffer = ByteBuffer.wrap(content);
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.text = formatValue(type, content);
		displayText = text;
		if (type == SaneNative.SANE_TYPE_STRING) {
			if (displayText == null) displayText = "";
			Integer resId = SaneNative.localStrings.get(displayText);
			if (resId != null) {
				displayText = SaneNative.getAppContext().getResources().getString(resId);
			}
		}
	}

	/**
	 * Bool keys other than "true" encode 0; INT and FIXED keys must parse, or a
	 * NumberFormatException is thrown.
	 */
	TypedOptionValue(int type, String key) {
		this.type = type;
		this.text = key;
		this.displayText = text;
		if (type == SaneNative.SANE_TYPE_STRING) {
			if (displayText == null) displayText = "";
			Integer resId = SaneNative.localStrings.get(displayText);
			if (resId != null) {
				displayText = SaneNative.getAppContext().getResources().getString(resId);
			}
		}
		switch (type) {
		case SaneNative.SANE_TYPE_BOOL:
			if (buffer == null) {
				buffer = ByteBuffer.allocate(4);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
			}
			buffer.putInt(0, key.equals("true") ? 1:0);
			break;
		case SaneNative.SANE_TYPE_INT:
			int val = Integer.parseInt(key);
			buffer = ByteBuffer.allocate(4);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(0, val);
			break;
		case SaneNative.SANE_TYPE_FIXED:
			// Commas become dots so locale-formatted keys parse; e.g. "1,5" gives 1.5 × 65536 =
			// 98304, truncated toward zero.
			val = (int)(Float.parseFloat(key.replace(",", ".")) * 65536);
			buffer = ByteBuffer.allocate(4);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(0, val);
			break;
		case SaneNative.SANE_TYPE_STRING:
			byte[] terminated = null;
			byte[] utf8 = null;
			try {
				utf8 = key.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (utf8 != null) {
				// Adds the terminating zero byte, so "abc" becomes 4 bytes.
				terminated = new byte[utf8.length + 1];
				for (int i = 0; i < utf8.length; i++) {
					terminated[i] = utf8[i];
				}
				terminated[utf8.length] = 0;
				buffer = ByteBuffer.wrap(terminated);
			} else {
				buffer = null;
			}
			break;
		}
	}

	// SANE fixed-point value: 16 fractional bits
	public static double fixedToDouble(ByteBuffer buffer) {
			int fixed = buffer.getInt(0);
			return (double)fixed / (double)65536;
	}

	/**
	 * Stops at the first zero byte or at the array end, so a buffer without a terminator decodes
	 * whole.
	 */
	private static String decodeString(byte[] buffer) {
		String decoded = null;
		int i = 0;
		try {
			while (i < buffer.length && buffer[i] != 0) {
				i++;
			}
			decoded = new String(buffer, 0, i, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		return decoded;
	}
	
	private static String formatValue(int type, byte[] buffer) {
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		switch (type) {
		case SaneNative.SANE_TYPE_BOOL:
			return (bb.getInt(0) == 0) ? "false":"true";

		case SaneNative.SANE_TYPE_INT:
			return String.format("%d", bb.getInt());

		case SaneNative.SANE_TYPE_FIXED:
			// The default locale may print a comma as the decimal separator, which the string
			// constructor accepts back.
			return String.format(Locale.getDefault(), "%f", fixedToDouble(bb));

		case SaneNative.SANE_TYPE_STRING:
			return decodeString(buffer);
		}
		return null;
	}

	@Override
	public String getKey() {
		return text;
	}

	@Override
	public String getLabel() {
		return displayText;
	}

	/**
	 * The other value must be a TypedOptionValue. For INT and FIXED, shorter text sorts first and
	 * only equal lengths compare the numbers; FIXED differences are scaled by 100 and truncated,
	 * so values closer than 0.01 compare equal. BOOL compares the stored word and STRING compares
	 * keys. Example: INT "9" sorts before "10" by length.
	 */
	public int compareValue(OptionValue otherSO) {
		int result;
		TypedOptionValue other = (TypedOptionValue) otherSO;

		result = type - other.type;
		if (result == 0) {
			result = text.length() - other.text.length();
			switch (type) {
				case SaneNative.SANE_TYPE_BOOL:
					result = buffer.getInt(0) - other.buffer.getInt(0);
					break;
				case SaneNative.SANE_TYPE_INT:
					if (result == 0 && buffer.capacity() == 4) {
						result = buffer.getInt(0) - other.buffer.getInt(0);
					}
					break;
				case SaneNative.SANE_TYPE_FIXED:
					if (result == 0) {
						result = (int)((fixedToDouble(buffer) - fixedToDouble(other.buffer)) * 100);
					}
					break;
				case SaneNative.SANE_TYPE_STRING:
					result = getKey().compareTo(other.text);
					break;
				default:
					result = 0;
					break;
			}
		}
		return result;
	}

	@Override
	public byte[] toBytes() {
		return buffer.array();
	}

}
