package com.rensalix.util;

public abstract class LoopTask implements Runnable {
	private boolean running = true; // true means we will never quit from the
									// main loop
	private Thread t = null;

	// Wait between ticks in milliseconds. 0 waits until notified before
	// each tick; -1 runs ticks without waiting.
	private long interval = 1000;

	public LoopTask(long interval) {
		super();
		this.interval = interval;
	}

	public void tick() {

	}

	public synchronized final boolean isRunning() {
		return running;
	}

	// executed before loop starts
	public void onStart() {
	}

	// executed after loop ends
	public void onStop() {

	}

	private final Object lock = new Object();

	@Override
	public final void run() {

		onStart();

		if (interval == 0) {
			synchronized (lock) {
				try {
					lock.wait(interval);
				} catch (InterruptedException e) {

				}
			}
		}

		while (isRunning()) {
			tick();

			if (interval == -1) {
				continue;
			}

			synchronized (lock) {
				try {
					lock.wait(interval);
				} catch (InterruptedException e) {

				}
			}

		}

		onStop();

		DebugLog.log(this, "run: terminated");

	}

}
