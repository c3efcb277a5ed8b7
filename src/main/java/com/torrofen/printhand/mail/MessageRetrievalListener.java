package com.torrofen.printhand.mail;

/**
 * Hears from Folder how far a retrieval is.
 */
public interface MessageRetrievalListener {

	/**
	 * The message at number (from 0) of ofTotal is done.
	 */
	void messageFinished(Message message, int number, int ofTotal);
}
