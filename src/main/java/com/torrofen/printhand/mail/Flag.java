package com.torrofen.printhand.mail;

import jakarta.mail.Flags;

/**
 * The message flags the mail screens show: read and starred.
 */
public enum Flag {
	SEEN(Flags.Flag.SEEN),
	FLAGGED(Flags.Flag.FLAGGED);

	final Flags.Flag serverFlag;

	Flag(Flags.Flag serverFlag) {
		this.serverFlag = serverFlag;
	}
}
