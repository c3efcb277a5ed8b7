/*
 * Each second, while the connection is bound, sends every due status request, and passes replies
 * to the queue so their timers restart.
 */
package com.rensalix.scheduler;

import android.os.Message;

import com.rensalix.n5.client.N5ServiceConnection;
import com.rensalix.util.LoopTask;

public class StatusPoller extends LoopTask {
	N5ServiceConnection connection;
	StatusQueue queue;

	public StatusPoller(N5ServiceConnection connection) {
		super(1000);
		this.connection = connection;
		this.queue = new StatusQueue(connection.getMessageSender());
	}


	@Override
	public void tick() {

		if (!connection.isBound())
			return;


		// Only due items come back, so a request still unanswered is sent again on every tick.
		for (TimedMessage item = queue.restart(); item != null; item = queue.next())
			connection.getMessageSender().send(item.getMessage());

	}

	public void dispatchResponse(Message msg) {
		queue.handleResponse(msg);
	}
}
