/*
 * Names one channel of a scene as it is rendered: the pattern channel (an instrument line), the
 * voicing (the dry main signal or the wet signal sent to effects) and the stereo side. Rendering
 * code passes one of these to say which part of a scene it is producing.
 */
package org.galbenia.music.data;

import java.util.Objects;

/**
 * A pattern channel, with the voicing and stereo side being rendered.
 */
public class ChannelInfo {
	/** The dry signal, or the signal sent through effects. */
	public enum Voicing {
		/** The dry signal of a channel. */
		MAIN,
		/** The signal of a channel that passes through effects. */
		WET
	}

	/** A side of a stereo signal. */
	public enum StereoChannel {
		/** The left side, index 0. */
		LEFT(0),
		/** The right side, index 1. */
		RIGHT(1);

		private final int index;

		StereoChannel(int index) {
			this.index = index;
		}

		/** The index of the side in a two-channel signal. */
		public int getIndex() {
			return index;
		}
	}

	private final int patternChannel;
	private final Voicing voicing;
	private final StereoChannel audioChannel;

	/**
	 * The main voicing of the left side of a pattern channel.
	 *
	 * @param patternChannel the pattern channel
	 */
	public ChannelInfo(int patternChannel) {
		this(patternChannel, Voicing.MAIN, StereoChannel.LEFT);
	}

	/**
	 * @param patternChannel the pattern channel
	 * @param voicing        the voicing
	 * @param audioChannel   the stereo side
	 */
	public ChannelInfo(int patternChannel, Voicing voicing, StereoChannel audioChannel) {
		this.patternChannel = patternChannel;
		this.voicing = voicing;
		this.audioChannel = audioChannel;
	}

	/** The pattern channel. */
	public int getPatternChannel() { return patternChannel; }

	/** The voicing. */
	public Voicing getVoicing() { return voicing; }

	/** The stereo side. */
	public StereoChannel getAudioChannel() { return audioChannel; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ChannelInfo)) return false;
		ChannelInfo c = (ChannelInfo) o;
		return c.patternChannel == patternChannel && c.voicing == voicing && c.audioChannel == audioChannel;
	}

	@Override
	public int hashCode() {
		return Objects.hash(patternChannel, voicing, audioChannel);
	}

	@Override
	public String toString() {
		return "ChannelInfo[" + patternChannel + ", " + voicing + ", " + audioChannel + "]";
	}
}
