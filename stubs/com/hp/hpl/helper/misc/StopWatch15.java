package com.hp.hpl.helper.misc;

/**
 * Stands in for the maker's helper library (com.hp.hpl.helper), which is not served anywhere;
 * written from the job server's calls. Each start() begins a new measurement; until stop() the
 * elapsed time runs on.
 */
public class StopWatch15 {

	private long startNanos;

	private long stopNanos;

	private boolean running;

	public void start() {
		startNanos = System.nanoTime();
		running = true;
	}

	public void stop() {
		stopNanos = System.nanoTime();
		running = false;
	}

	public long getElapsedMs() {
		long end = running ? System.nanoTime() : stopNanos;
		return (end - startNanos) / 1000000L;
	}

	/**
	 * The elapsed time for the log, e.g. "1234ms".
	 */
	public String getElapsedMsS() {
		return getElapsedMs() + "ms";
	}
}
