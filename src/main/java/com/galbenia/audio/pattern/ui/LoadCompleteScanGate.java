/*
 * Lets one scan start per completed load. The first claim at full progress with no scan running
 * wins, and later claims fail until progress drops below 1.0 or rearm is called.
 */
package com.galbenia.audio.pattern.ui;

/**
 * Allows a single scan to start each time a load completes. Claiming is
 * synchronized, so repeated completion reports cannot start it more than once.
 */
class LoadCompleteScanGate {
	private boolean claimed;

	/**
	 * Reports whether a scan should now start. Progress below 1.0 resets the gate
	 * and never starts one; otherwise a scan starts only if none is running and the
	 * gate has not already been claimed.
	 *
	 * @param progress Load progress, in {@code [0.0, 1.0]}; a value below 1.0 means
	 *                 no load has completed.
	 * @param scanning Whether a scan is already running.
	 */
	synchronized boolean claim(double progress, boolean scanning) {
		if (progress < 1.0) {
			claimed = false;
			return false;
		}

		// For example, claim(1.0, false) returns true, a repeat returns false, and claim(0.4,
		// false) then opens the gate again.
		if (scanning || claimed) return false;
		claimed = true;
		return true;
	}

	/** Allows the next claim to succeed again. */
	synchronized void rearm() {
		claimed = false;
	}
}
