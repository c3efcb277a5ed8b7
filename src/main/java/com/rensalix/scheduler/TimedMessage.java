/*
 * Pairs a message with a timeout and the time of its last reply, to decide when the message should
 * be sent again.
 */
package com.rensalix.scheduler;

import android.os.Message;

public class TimedMessage {
	private Message message;
	private long timeoutNanos;
	/**
	 * 0 means no reply yet; otherwise this holds a System.nanoTime reading.
	 */
	private long startTime;

	public TimedMessage() {}

	public TimedMessage(Message message, long timeoutNanos)
	{
		this.message = message;
		this.timeoutNanos = timeoutNanos;
		this.startTime = 0;
	}

	public Message getMessage() { return message; }

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public boolean isDue()
	{
		return getOverdue() > 0  ||  startTime == 0;
	}

	// Return nanos overdue or 0 if not overdue
	public long getOverdue()
	{
		// With a 1 s timeout, 1.3 s elapsed gives 300000000 ns overdue; exactly 1 s gives 0, so
		// the message is not due.
		long t = System.nanoTime() - startTime;
		if (t > timeoutNanos)
			return t - timeoutNanos;
		else
			return 0;
	}
}
