/*
 * Passes audio on to another output line while watching it for silence. A frame is quiet when
 * every channel stays within SILENCE_THRESHOLD of zero (-60 dBFS); the line is in silence once the
 * most recent frames have all been quiet for at least SILENCE_SECONDS at its sample rate, and
 * leaves silence at the first frame that is not quiet. Before any sound it counts as silent. Each
 * buffer is measured before it is passed on, so a line receiving it can ask isSilence about the
 * buffer it is given: this is where a recording is split into separate sounds.
 */
package org.galbenia.audio.line;

import org.galbenia.collect.PackedCollection;

/**
 * An output line that reports whether its recent input was silence.
 */
public class SilenceDetectionOutputLine implements OutputLine {
	/** The largest absolute value a quiet frame may hold on any channel: 0.001, or -60 dBFS. */
	public static final double SILENCE_THRESHOLD = 0.001;

	/** How long the input must stay quiet to be silence: a quarter of a second. */
	public static final double SILENCE_SECONDS = 0.25;

	private final OutputLine line;
	private final long silenceFrames;
	private long quietFrames;

	/**
	 * Watches the audio written to a line.
	 *
	 * @param line the line that receives the audio
	 */
	public SilenceDetectionOutputLine(OutputLine line) {
		this.line = line;
		this.silenceFrames = Math.max(1, Math.round(SILENCE_SECONDS * line.getSampleRate()));
		this.quietFrames = silenceFrames;
	}

	/**
	 * Whether the input has been quiet for at least {@link #SILENCE_SECONDS}, up to the last frame
	 * written.
	 *
	 * @return true in silence, and before any sound
	 */
	public synchronized boolean isSilence() {
		return quietFrames >= silenceFrames;
	}

	/** The sample rate of the line written to. */
	@Override
	public int getSampleRate() {
		return line.getSampleRate();
	}

	/** The channel count of the line written to. */
	@Override
	public int getChannels() {
		return line.getChannels();
	}

	/** The buffer size of the line written to. */
	@Override
	public int getBufferSize() {
		return line.getBufferSize();
	}

	/**
	 * Measures the frames for silence, then writes them to the line.
	 *
	 * @param sample the frames, shaped {@code [frames]} or {@code [channels, frames]}
	 */
	@Override
	public void write(PackedCollection sample) {
		Frames frames = new Frames(sample);

		synchronized (this) {
			for (int f = 0; f < frames.frames(); f++) {
				boolean quiet = true;
				for (int c = 0; c < frames.channels() && quiet; c++) {
					quiet = Math.abs(frames.value(c, f)) <= SILENCE_THRESHOLD;
				}

				quietFrames = quiet ? quietFrames + 1 : 0;
			}
		}

		line.write(sample);
	}

	/** Destroys the line written to. */
	@Override
	public void destroy() {
		line.destroy();
	}
}
