/*
 * Maps live-playback states to display labels and translates policy levels into the status shown
 * to the listener.
 */
package com.galbenia.audio.pattern.live;

/**
 * The presentation status of live pattern playback.
 */
public enum LivePatternStatus {
	/** Live playback is disabled or has been turned off. */
	OFF(""),

	/** Starting up or rendering the prepared loop. */
	PREPARING("Preparing…"),

	/** Running through the graph in real time. */
	LIVE("Live"),

	/** Live playback is running late or holding at a boundary. */
	CATCHING_UP("Catching up");

	private final String label;

	LivePatternStatus(String label) {
		this.label = label;
	}

	/** The display label; empty while off. */
	public String getLabel() { return label; }

	/** The presentation status implied by a policy level. */
	public static LivePatternStatus forLevel(LivePatternPolicy.Level level) {
		// The switch covers every level; PREPARED reads as PREPARING, since playback then waits on
		// a prepared render.
		return switch (level) {
			case LIVE -> LIVE;
			case LATE, BOUNDARY_HOLD -> CATCHING_UP;
			case PREPARED -> PREPARING;
		};
	}
}
