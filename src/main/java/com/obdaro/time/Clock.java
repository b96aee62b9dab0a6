package com.obdaro.time;

/**
 * The app's source of the current time, so that time-based rules can be driven in tests.
 */
public class Clock {
	/**
	 * @return the current time in milliseconds since the epoch
	 */
	public long timestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * @return the current time in whole seconds since the epoch
	 */
	public long seconds() {
		// Integer division truncates, so 1,999 ms gives 1 second.
		return timestamp() / 1000;
	}
}
