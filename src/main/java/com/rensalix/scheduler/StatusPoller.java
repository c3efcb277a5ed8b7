package com.rensalix.scheduler;

import android.os.Message;

import com.rensalix.n5.client.N5ServiceConnection;
import com.rensalix.util.LoopTask;

public class StatusPoller extends LoopTask {
	N5ServiceConnection p;
	StatusQueue queue;

	public StatusPoller(N5ServiceConnection p) {
		super(1000);
		this.p = p;
		this.queue = new StatusQueue(p.getMessageSender());
	}


	@Override
	public void tick() {

		if (!p.isBound())
			return;


		for (TimedMessage item = queue.restart(); item != null; item = queue.next())
			p.getMessageSender().send(item.getMessage());

	}

	public void dispatchResponse(Message msg) {
		queue.handleResponse(msg);
	}
}
