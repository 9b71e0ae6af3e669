/*
 * A player bound to a named stream of an AudioStreamManager. Its blocks go either to a device line
 * of its own (DIRECT), or to the stream's shared line, which the manager's local server serves
 * (SHARED); a recording line, when given, receives every block as well. In direct mode with no
 * device line given, the default line is opened on the first block. pump() plays one block;
 * start() pumps in the background at the pace of the audio. The player's scheduler watches the
 * buffer gap of the line in use; resetOutputLine opens the direct line anew. Direct output may instead
 * be split among several device lines, each playing only the mix of its own slots.
 */
package org.galbenia.studio;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.galbenia.audio.line.LineUtilities;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.collect.PackedCollection;

/**
 * A player writing to a stream.
 */
public class StreamingAudioPlayer {
	/** Where the blocks go. */
	public enum OutputMode {
		/** To a device line of the player's own. */
		DIRECT,
		/** To the stream's shared line. */
		SHARED
	}

	private final ScheduledOutputAudioPlayer player;
	private final OutputLine shared;
	private final OutputLine recording;
	private volatile OutputLine direct;
	private OutputLine opened;
	private volatile Map<OutputLine, ? extends Collection<Integer>> routes = Map.of();
	private volatile OutputMode mode;
	private ScheduledExecutorService pump;
	private Supplier<OutputLine> lines = LineUtilities::getLine;

	/**
	 * @param player    the player
	 * @param shared    the stream's shared line
	 * @param recording receives every block too, or null
	 * @param mode      the initial mode
	 */
	public StreamingAudioPlayer(ScheduledOutputAudioPlayer player, OutputLine shared, OutputLine recording,
								OutputMode mode) {
		this.player = player;
		this.shared = shared;
		this.recording = recording;
		this.player.setOutput(new OutputLine() {
			@Override
			public int getSampleRate() {
				OutputLine t = current();
				return t == null ? OutputLine.super.getSampleRate() : t.getSampleRate();
			}

			@Override
			public int getChannels() {
				OutputLine t = current();
				return t == null ? OutputLine.super.getChannels() : t.getChannels();
			}

			@Override
			public int getBufferSize() {
				OutputLine t = current();
				return t == null ? OutputLine.super.getBufferSize() : t.getBufferSize();
			}

			@Override
			public void write(PackedCollection sample) { StreamingAudioPlayer.this.write(sample); }
		});
		this.mode = mode;
	}

	/** The line of the present mode, or null in direct mode before one is set or opened. */
	private OutputLine current() {
		if (mode == OutputMode.SHARED) return shared;
		Map<OutputLine, ? extends Collection<Integer>> routes = this.routes;
		return routes.isEmpty() ? direct : routes.keySet().iterator().next();
	}

	/** The line of the present mode; in direct mode the default line is opened if none is set. */
	private synchronized OutputLine target() {
		if (mode == OutputMode.SHARED) return shared;
		if (direct == null) direct = opened = lines.get();
		return direct;
	}

	private void write(PackedCollection block) {
		Map<OutputLine, ? extends Collection<Integer>> routes = this.routes;
		if (mode == OutputMode.DIRECT && !routes.isEmpty()) {
			routes.forEach((line, slots) -> line.write(player.getMixer().last(slots)));
		} else {
			OutputLine target = target();
			if (target != null) target.write(block);
		}

		if (recording != null) recording.write(block);
	}

	/** Sets what opens the direct line when none is set, or on a reset; the default line at first. */
	public void setLineSupplier(Supplier<OutputLine> lines) { this.lines = lines; }

	/** The frames written to the line in use and not yet played. */
	public int getBufferGap() { return player.getBufferGap(); }

	/** The buffer gap as a percentage of the buffer of the line in use. */
	public double getBufferGapPercent() { return player.getScheduler().getBufferGapPercent(); }

	/** True while the line keeps running dry. */
	public boolean isDegradedMode() { return player.getScheduler().isDegradedMode(); }

	/**
	 * Opens the direct line anew (closing the one in use) and forgets the buffer health; in DAW
	 * mode, or with direct output split among device lines, only the buffer health is forgotten,
	 * as those lines stay.
	 *
	 * @return true if a line is in place for the present mode
	 */
	public synchronized boolean resetOutputLine() {
		player.getScheduler().reset();
		if (mode == OutputMode.SHARED) return shared != null;
		if (!routes.isEmpty()) return true;

		OutputLine old = direct;
		OutputLine line;
		try {
			line = lines.get();
		} catch (RuntimeException e) {
			return false;
		}

		if (line == null) return false;
		direct = opened = line;
		if (old != null && old != line) old.destroy();
		return true;
	}

	/** The player. */
	public ScheduledOutputAudioPlayer getPlayer() { return player; }

	/** The mode. */
	public OutputMode getMode() { return mode; }

	/** Sends blocks to the device line. */
	public void setDirectMode() { mode = OutputMode.DIRECT; }

	/** Sends blocks to the shared line. */
	public void setDawMode() { mode = OutputMode.SHARED; }

	/** Sets the device line of direct mode. */
	public synchronized void setDirectOutput(OutputLine line) { this.direct = line; }

	/**
	 * Splits direct output among device lines: each line plays only the mix of its slots (a slot
	 * in no group is not heard in direct mode). An empty map sends the whole mix to the direct line.
	 *
	 * @param routes the slots of each line
	 */
	public void setDirectOutputs(Map<OutputLine, ? extends Collection<Integer>> routes) { this.routes = routes; }

	/** Plays one block, if playing; true if one was written. */
	public boolean pump() { return player.tick(); }

	/** Pumps in the background, one block per block length. */
	public synchronized void start(int sampleRate) {
		if (pump != null) return;
		long period = Math.max(1, Math.round(player.getBufferFrames() * 1_000_000.0 / sampleRate));
		pump = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "StreamingAudioPlayer");
			t.setDaemon(true);
			return t;
		});
		pump.scheduleAtFixedRate(this::pump, 0, period, TimeUnit.MICROSECONDS);
	}

	/** Stops the background pumping and the player. */
	public synchronized void destroy() {
		if (pump != null) pump.shutdownNow();
		pump = null;
		player.destroy();
		if (opened != null && opened == direct) { opened.destroy(); opened = null; }
	}
}
