/*
 * A player of several slots (the scene's channels or stems) through a SampleMixer into an output
 * line. Each tick, while playing, one block of the mix is written to the line, counted by the
 * player's PlayerOutputSchedule (which watches the buffer gap), and the time listeners are told
 * the playing time. Slots are loaded from sample data or WAV files; the data of a slot is the
 * mixer's row for it, which live rendering may write into while it plays.
 */
package org.galbenia.studio;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.line.OutputLine;

/**
 * A multi-slot player writing blocks to an output line.
 */
public class ScheduledOutputAudioPlayer extends AudioPlayerBase {
	private final SampleMixer mixer;
	private final int sampleRate;
	private final int bufferFrames;
	private volatile OutputLine output;
	private volatile boolean playing;
	private final List<DoubleConsumer> timeListeners = new ArrayList<>();
	private final PlayerOutputSchedule scheduler;

	/**
	 * @param mixer        the mixer of the slots
	 * @param sampleRate   frames per second
	 * @param bufferFrames the frames written each tick
	 * @param output       the line written to, or null for none yet
	 */
	public ScheduledOutputAudioPlayer(SampleMixer mixer, int sampleRate, int bufferFrames, OutputLine output) {
		this.mixer = mixer;
		this.sampleRate = sampleRate;
		this.bufferFrames = bufferFrames;
		this.output = output;
		this.scheduler = new PlayerOutputSchedule(bufferFrames, sampleRate, () -> this.output);
	}

	/** The player of the slots' data: this one, which plays its mixer's rows itself. */
	public ScheduledOutputAudioPlayer getPlayer() { return this; }

	/**
	 * The data of a slot: its row in the mixer (shape [1, capacity]) at the player's rate, the
	 * same memory the mixer plays from.
	 */
	public WaveData getData(int index) { return new WaveData(mixer.getRow(index), sampleRate); }

	/** The schedule of the blocks written and its buffer health. */
	public PlayerOutputSchedule getScheduler() { return scheduler; }

	/** The frames written to the line and not yet played. */
	public int getBufferGap() { return scheduler.getBufferGap(); }

	/** The mixer. */
	public SampleMixer getMixer() { return mixer; }

	/** The line written to. */
	public OutputLine getOutput() { return output; }

	/** Sets the line written to. */
	public void setOutput(OutputLine output) { this.output = output; }

	/** The frames written each tick. */
	public int getBufferFrames() { return bufferFrames; }

	/** Loads sample data into a slot. */
	public void load(int index, WaveData data) {
		mixer.setSample(index, data == null ? null : data.getData());
	}

	/**
	 * Loads a WAV file into a slot; null empties it.
	 *
	 * @throws UncheckedIOException if it cannot be read
	 */
	public void load(int index, String file) {
		if (file == null) {
			load(index, (WaveData) null);
			return;
		}

		try {
			load(index, WaveData.load(new File(file)));
		} catch (IOException e) {
			throw new UncheckedIOException("Could not load " + file, e);
		}
	}

	/** The length of a slot's sample, in seconds. */
	public double getSampleDuration(int index) { return mixer.getSampleFrames(index) / (double) sampleRate; }

	/** How long a slot plays, in seconds. */
	public double getPlaybackDuration(int index) { return mixer.getPlaybackFrames(index) / (double) sampleRate; }

	/** Mutes or unmutes a slot. */
	public void setMuted(int index, boolean mute) { mixer.setMuted(index, mute); }

	/** Sets how long a slot plays, in seconds. */
	public void setPlaybackDuration(int index, double seconds) {
		mixer.setPlaybackFrames(index, (int) Math.round(seconds * sampleRate));
	}

	@Override
	public boolean play() {
		if (!isReady()) return false;
		playing = true;
		return true;
	}

	@Override
	public boolean stop() {
		boolean was = playing;
		playing = false;
		return was;
	}

	@Override
	public boolean isPlaying() { return playing; }

	@Override
	public boolean isReady() { return mixer.getLength() > 0; }

	@Override
	public void seek(double time) { mixer.setPosition(Math.round(time * sampleRate)); }

	@Override
	public double getCurrentTime() { return mixer.getPosition() / (double) sampleRate; }

	@Override
	public double getTotalDuration() { return mixer.getLength() / (double) sampleRate; }

	@Override
	public void setVolume(double volume) { mixer.setMasterVolume(volume); }

	@Override
	public synchronized void addTimeListener(DoubleConsumer listener) { timeListeners.add(listener); }

	/** Writes one block to the line if playing; returns true if a block was written. */
	public boolean tick() {
		OutputLine line = output;
		if (!playing || line == null) return false;
		line.write(mixer.next(bufferFrames));
		scheduler.written(bufferFrames);
		double time = getCurrentTime();
		List<DoubleConsumer> listeners;
		synchronized (this) { listeners = new ArrayList<>(timeListeners); }
		listeners.forEach(l -> l.accept(time));
		return true;
	}

	@Override
	public void destroy() {
		playing = false;
		synchronized (this) { timeListeners.clear(); }
	}
}
