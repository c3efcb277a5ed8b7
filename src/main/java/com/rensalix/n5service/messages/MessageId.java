/*
 * Maps each message type to its integer code and back. fromValue scans the constants in
 * declaration order and returns the first one whose code matches, or NONE when none matches.
 */
package com.rensalix.n5service.messages;

/**
 * Enumeration of message types.
 */
public enum MessageId {
	// System messages
	SERVICE_ID(0x10), PLATFORM_AVAILABLE(0x11), MICROCONTROLLER_IDS(0x12), DOCKED_STATUS(
			0x13), KEYMAP_ID(0x20),

	// Printer operations
	PRINT_DATA(0x30), PRINT_BARCODE(0x31), PRINT_GRAPHIC(0x32), PRINT_OP_CANCEL(
			0x33), PRINT_OP_RESET(0x34), PRINT_OP_UPDATE_STATUS(0x35), PRINT_OP_RESET_ELAPSED(
			0x36), PRINT_OP_CONTRAST(0x37), PRINT_OP_SEEK(0x38), PRINT_GET_TEMP(
			0x39), PRINT_GET_STATUS(0x3A), PRINT_OP_EOJ(0x3B),

	NONE(0);

	private static final MessageId fallback = MessageId.NONE;
	private final int value;

	MessageId(int value) {
		this.value = value;
	}

	public final int getValue() {
		return value;
	}

	/**
	 * For example, fromValue(0x3A) returns PRINT_GET_STATUS and fromValue(0x99) returns NONE, as
	 * does fromValue(0), since NONE carries 0.
	 */
	public static MessageId fromValue(int value) {
		for (MessageId item : MessageId.values()) {
			if (item.getValue() == value)
				return item;
		}

		// No match: return the fallback
		return fallback;
	}

}
