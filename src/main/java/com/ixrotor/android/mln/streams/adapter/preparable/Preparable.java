package com.ixrotor.android.mln.streams.adapter.preparable;

import android.support.annotation.NonNull;

/**
 * A presenter that needs work done (e.g. content loaded) before its cell can be shown.
 */
public interface Preparable {
	/**
	 * Starts the work; the listener is told once it is done, or that it went to the background.
	 */
	void prepare(@NonNull PrepListener listener);

	/**
	 * Stops the work; the listener given to prepare is no longer told anything.
	 */
	void cancelPrepare();

	/**
	 * After cancelPrepare neither callback comes. onPrepBackgrounded lets the cells queued after
	 * this one go on while this one keeps working.
	 */
	interface PrepListener {
		/**
		 * The cell can now be shown.
		 */
		void onPrepComplete();

		/**
		 * The work goes on in the background, so the cells after this one need not wait for it.
		 */
		void onPrepBackgrounded();
	}
}
