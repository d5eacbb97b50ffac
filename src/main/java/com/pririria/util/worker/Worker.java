package com.pririria.util.worker;

/**
 * Runs process() on its own thread every interval until stop(), then onStop(). A stopped worker
 * can be started again.
 */
public abstract class Worker {
	private long mInterval = 1000;
	private volatile Thread mThread = null;

	public abstract void process();

	/**
	 * Called once each time a running worker is stopped.
	 */
	public void onStop() {
	}

	public void setInterval(long interval) {
		mInterval = interval;
	}

	public synchronized void start() {
		if (mThread != null)
			return;
		mThread = new Thread() {
			public void run() {
				while (mThread == this) {
					process();
					try {
						Thread.sleep(mInterval);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		mThread.start();
	}

	public synchronized void stop() {
		Thread thread = mThread;
		if (thread == null)
			return;
		mThread = null;
		thread.interrupt();
		onStop();
	}
}
