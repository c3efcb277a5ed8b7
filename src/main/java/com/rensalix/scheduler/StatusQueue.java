/*
 * Keeps a fixed list of status requests and walks it with a cursor, returning only those that are
 * due. Replies reset the timer of every request with the same message code, which keeps it from
 * being handed out again until its timeout passes.
 */
package com.rensalix.scheduler;

import android.os.Message;

import com.rensalix.n5.client.N5MessageSender;
import com.rensalix.n5service.messages.MessageId;
import com.rensalix.util.DebugLog;

import java.util.ArrayList;

public class StatusQueue {
	private int index;

	/**
	 * Holds TimedMessage objects; the order they are added is the order they are sent.
	 */
	private final ArrayList items = new ArrayList();

	// Poll status items
	StatusQueue(N5MessageSender messageSender)
	{
		Message m = messageSender.createMessage(MessageId.SERVICE_ID);
		// A Long.MAX_VALUE timeout never runs out, so these requests are sent until their first
		// reply arrives and then never again.
		items.add(new TimedMessage(m, Long.MAX_VALUE));

		m = messageSender.createMessage(MessageId.MICROCONTROLLER_IDS);
		items.add(new TimedMessage(m, Long.MAX_VALUE));

		m = messageSender.createMessage(MessageId.KEYMAP_ID);
		items.add(new TimedMessage(m, Long.MAX_VALUE));

		m = messageSender.createMessage(MessageId.PLATFORM_AVAILABLE);
		// Timeouts are in nanoseconds: 5000 * 1000000L is 5 seconds. The L suffix keeps the
		// product a long.
		items.add(new TimedMessage(m, 5000 * 1000000L));

		m = messageSender.createMessage(MessageId.DOCKED_STATUS);
		items.add(new TimedMessage(m, 5000 * 1000000L));

		m = messageSender.createMessage(MessageId.PRINT_GET_STATUS);
		items.add(new TimedMessage(m, 1000 * 1000000L));

		m = messageSender.createMessage(MessageId.PRINT_GET_TEMP);
		items.add(new TimedMessage(m, 5000 * 1000000L));


	}

	synchronized TimedMessage restart()
	{
		index = 0;
		return next();
	}


	public synchronized void handleResponse(Message msg)
	{
		DebugLog.log(this, String.format("StatusItem RSP: %s", MessageId.fromValue(msg.what).toString()));

		for (Object obj : items) {
			TimedMessage item = (TimedMessage)obj;

			if (item.getMessage().what == msg.what)
				item.setStartTime(System.nanoTime());
		}
	}

	synchronized TimedMessage next()
	{
		// index persists between calls, so each next call resumes where the last stopped. null
		// means the end of the list, until restart rewinds it.
		while (index < items.size())
		{
			TimedMessage item = (TimedMessage)items.get(index++);

			if (item.isDue())
			{
				String name = MessageId.fromValue(item.getMessage().what).toString();
				// Overdue nanoseconds are logged as milliseconds, so 1500000000 prints as 1500.
				DebugLog.log(this, String.format("StatusItem REQ: (%d) %s", item.getOverdue() / 1000000, name));

				return item;
			}
		}
		return null;
	}

}
