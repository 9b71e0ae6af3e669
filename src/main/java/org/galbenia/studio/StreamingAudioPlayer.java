/*
 * A player bound to a named stream of an AudioStreamManager. Its blocks go either to a device line
 * of its own (DIRECT), or to the stream's shared line, which the manager's local server serves
 * (SHARED); a recording line, when given, receives every block as well. pump() plays one block;
 * start() pumps in the background at the pace of the audio.
 */
package org.galbenia.studio;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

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
	private volatile OutputMode mode;
	private ScheduledExecutorService pump;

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
		this.player.setOutput(this::write);
		this.mode = mode;
	}

	private void write(PackedCollection block) {
		OutputLine target = mode == OutputMode.DIRECT ? direct : shared;
		if (target != null) target.write(block);
		if (recording != null) recording.write(block);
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
	public void setDirectOutput(OutputLine line) { this.direct = line; }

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
	}
}
