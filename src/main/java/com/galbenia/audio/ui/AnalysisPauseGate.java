/*
 * Keeps the held reasons and the last emitted flag under this instance's monitor. set decides
 * inside the lock whether the combined state flips, then calls the sink after leaving it. The
 * query methods only read under that same lock, and reemit sends the current flag without changing
 * anything.
 */
package com.galbenia.audio.ui;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Aggregates the reasons for halting audio analysis into a single pause state.
 *
 * <p>Each reason is an independent hold. Analysis pauses while <em>any</em> reason is held and
 * resumes only once every reason is cleared. The pause flag is emitted through a single sink, but
 * only on transitions of the aggregated state, so consumers can treat the emitted value as a plain
 * flag. {@link #reemit()} replays the current state so a fresh consumer can align to it.</p>
 */
public class AnalysisPauseGate {
	/** Why analysis should halt. */
	public enum Reason {
		BUSY,
		SELECTION_PENDING,
		TRANSPORT_PLAYING,
		/** The user explicitly paused. */
		USER
	}

	/**
	 * Guarded by this instance's monitor. Because an EnumSet holds each reason at most once,
	 * holding the same reason twice needs only one release.
	 */
	private final EnumSet<Reason> active = EnumSet.noneOf(Reason.class);
	private final Consumer<Boolean> pausedSink;
	/**
	 * The last value sent by set. It starts false, so the first hold of any reason emits true.
	 */
	private boolean paused;

	/**
	 * @param pausedSink receives the aggregated pause flag, {@code true} while any reason is held.
	 */
	public AnalysisPauseGate(Consumer<Boolean> pausedSink) {
		this.pausedSink = pausedSink;
	}

	/** Sets whether a reason is held. Emits through the sink only when the aggregate pause state changes. */
	public void set(Reason reason, boolean held) {
		Boolean transition = null;

		synchronized (this) {
			// add and remove report whether the set changed. Holding an already held reason, or
			// releasing one that is not held, therefore emits nothing.
			boolean changed = held ? active.add(reason) : active.remove(reason);
			if (changed) {
				boolean shouldPause = !active.isEmpty();
				// For example, with USER held, holding BUSY changes the set but not the aggregate,
				// so nothing is emitted. Releasing USER afterwards still leaves BUSY held, so
				// again nothing is emitted.
				if (shouldPause != paused) {
					paused = shouldPause;
					transition = shouldPause;
				}
			}
		}

		// The sink is called outside the synchronized block, so consumer code never runs while
		// this monitor is held and may call back into the gate.
		if (transition != null) {
			pausedSink.accept(transition);
		}
	}

	/** Whether the given reason is currently held. */
	public synchronized boolean isHeld(Reason reason) {
		return active.contains(reason);
	}

	/** The reasons currently holding analysis, or empty when analysis is not paused. */
	public synchronized Set<Reason> heldReasons() {
		// Returns a fresh copy, so later calls to set do not change what the caller holds, and the
		// caller cannot alter the gate.
		return active.isEmpty() ? EnumSet.noneOf(Reason.class) : EnumSet.copyOf(active);
	}

	/** Whether analysis is currently paused — any reason is held. */
	public synchronized boolean isPaused() {
		return paused;
	}

	/** Replays the current pause state through the sink, for a fresh consumer to align to. */
	public void reemit() {
		boolean current;
		synchronized (this) {
			current = paused;
		}
		// Unlike set, this emits even when nothing has changed.
		pausedSink.accept(current);
	}
}
