/*
 * Formats the status notes the job harness writes about its sessions, such as how long a session
 * ran ("1h 02m 03s", "4m 05s", "12s").
 */
package io.flowtree.jobs;

/**
 * Text helpers for the job harness's status notes.
 */
public final class HarnessStatusReporter {
	private HarnessStatusReporter() { }

	/**
	 * @param durationMs a duration in milliseconds
	 * @return the duration in hours, minutes and seconds, leading zero units left out
	 */
	public static String formatDuration(long durationMs) {
		long seconds = Math.max(0, durationMs) / 1000;
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		if (h > 0) return String.format("%dh %02dm %02ds", h, m, s);
		if (m > 0) return String.format("%dm %02ds", m, s);
		return s + "s";
	}
}
