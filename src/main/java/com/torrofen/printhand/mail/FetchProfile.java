package com.torrofen.printhand.mail;

import java.util.ArrayList;

/**
 * What Folder.fetch loads for each message besides the envelope (subject, sender, recipients,
 * date), which it always loads.
 */
public class FetchProfile extends ArrayList<FetchProfile.Item> {

	private static final long serialVersionUID = 1L;

	public enum Item {
		/** The flags (read, starred); only where the folder supportsFetchingFlags. */
		FLAGS,
		/** What a list row shows besides the envelope: the type of the content, e.g. a mixed multipart with attachments. Nothing is downloaded. */
		BODY_SANE,
		/** The layout of the parts (types, names, sizes), without their content. */
		STRUCTURE,
		/** The whole content: every part is downloaded and kept in a file. */
		BODY
	}
}
