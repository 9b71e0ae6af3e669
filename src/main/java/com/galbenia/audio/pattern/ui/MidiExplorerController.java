/*
 * Lets a MIDI keyboard drive a hierarchical multi-list. While active, a note at or above baseNote
 * selects the item at offset note minus baseNote in the focused depth, and holding that note for
 * holdDurationMs moves the selection to the first item of the next depth. Note events arrive on
 * the MIDI thread, list changes run on the JavaFX thread, and the hold timer fires on a daemon
 * scheduler thread, so the shared note and timer fields are volatile.
 */
package com.galbenia.audio.pattern.ui;

import com.galbenia.ui.FXController;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.galbenia.audio.data.WaveDetailsNode;
import org.galbenia.audio.midi.MidiInputListener;
import org.galbenia.io.Console;
import org.galbenia.io.ConsoleFeatures;

public class MidiExplorerController implements MidiInputListener, ConsoleFeatures {
	private final HierarchicalMultiList<WaveDetailsNode> multiList;
	private final ScheduledExecutorService scheduler;
	private volatile boolean active;
	/**
	 * With baseNote 36, note 36 selects item 0 and note 38 selects item 2.
	 */
	private int baseNote = 36;
	private long holdDurationMs = 2000;

	/**
	 * -1 means that no note is held.
	 */
	private volatile int heldNote = -1;
	private volatile ScheduledFuture<?> holdFuture;

	public MidiExplorerController(HierarchicalMultiList<WaveDetailsNode> multiList) {
		this.multiList = multiList;
		this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "MidiExplorerHold");
			t.setDaemon(true);
			return t;
		});
	}

	@Override
	public void noteOn(int channel, int note, int velocity) {
		if (!active) return;

		int itemIndex = note - baseNote;
		if (itemIndex < 0) return;

		// A new note cancels the previous hold, so only the latest note can advance focus.
		cancelHold();
		heldNote = note;

		Platform.runLater(() -> {
			int focusedDepth = multiList.getFocusedDepth();
			if (focusedDepth < 0) focusedDepth = 0;

			// A note beyond the last item of the focused depth is ignored.
			if (itemIndex >= multiList.getItemCountAtDepth(focusedDepth)) return;

			multiList.selectAtDepth(focusedDepth, itemIndex);

			int depthCapture = focusedDepth;
			holdFuture = scheduler.schedule(() -> {
				// Focus advances only if this note is still the held one, that is, it was neither
				// released nor replaced.
				if (heldNote == note) {
					advanceFocus(depthCapture);
				}
			}, holdDurationMs, TimeUnit.MILLISECONDS);
		});
	}

	@Override
	public void noteOff(int channel, int note, int velocity) {
		if (note == heldNote) {
			heldNote = -1;
			cancelHold();
		}
	}

	private void advanceFocus(int currentDepth) {
		int nextDepth = currentDepth + 1;
		Platform.runLater(() -> {
			// Does nothing when the next depth has no items.
			if (multiList.getItemCountAtDepth(nextDepth) <= 0) return;
			multiList.selectAtDepth(nextDepth, 0);
		});
	}

	private synchronized void cancelHold() {
		if (holdFuture != null) {
			// cancel(false) does not interrupt a hold action that is already running.
			holdFuture.cancel(false);
			holdFuture = null;
		}
	}

	public boolean isActive() { return active; }
	public void setActive(boolean active) {
		this.active = active;
		if (!active) {
			heldNote = -1;
			cancelHold();
		}
	}

	public int getBaseNote() { return baseNote; }
	public void setBaseNote(int baseNote) { this.baseNote = baseNote; }
	public long getHoldDurationMs() { return holdDurationMs; }
	public void setHoldDurationMs(long holdDurationMs) { this.holdDurationMs = holdDurationMs; }

	public void dispose() {
		active = false;
		cancelHold();
		scheduler.shutdownNow();
	}

	@Override
	public Console console() {
		return FXController.console;
	}
}
