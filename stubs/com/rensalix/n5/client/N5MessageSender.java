// Stand-in for the N5 terminal's printer service client, which no registry serves: builds
// the messages of the N5 printer service. The stand-in is never bound to that service (it exists
// only on N5 terminals), so a message sent goes nowhere.
package com.rensalix.n5.client;

import android.os.Message;

import com.rensalix.n5service.messages.MessageId;

public class N5MessageSender {

	public Message createMessage(MessageId id) {
		return Message.obtain(null, id.getValue());
	}

	public void send(Message message) {
	}

	public void sendPrintData(byte[] data) {
		send(createMessage(MessageId.PRINT_DATA));
	}

	public void sendPrintGraphic(byte[] data, int height, int width) {
		send(createMessage(MessageId.PRINT_GRAPHIC));
	}

	public void sendEndOfJob() {
		send(createMessage(MessageId.PRINT_OP_EOJ));
	}
}
