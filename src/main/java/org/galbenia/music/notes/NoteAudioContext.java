/*
 * What a note needs from the renderer: the voicing and stereo side being rendered, the sounds that
 * choice values select from (value c picks sound floor(c * n) of n), and where the next note
 * starts, which bounds how long a note is held.
 */
package org.galbenia.music.notes;

import java.util.List;
import java.util.function.DoubleUnaryOperator;

import org.galbenia.music.data.ChannelInfo;

/**
 * The context notes are rendered in.
 */
public class NoteAudioContext {
	private final ChannelInfo.Voicing voicing;
	private final ChannelInfo.StereoChannel audioChannel;
	private final List<PatternNoteAudio> audioChoices;
	private final DoubleUnaryOperator nextNotePosition;

	/**
	 * @param voicing          the voicing rendered
	 * @param audioChannel     the stereo side rendered
	 * @param audioChoices     the sounds choice values select from
	 * @param nextNotePosition the position of the next note after a position, in measures
	 */
	public NoteAudioContext(ChannelInfo.Voicing voicing, ChannelInfo.StereoChannel audioChannel,
							List<PatternNoteAudio> audioChoices, DoubleUnaryOperator nextNotePosition) {
		this.voicing = voicing;
		this.audioChannel = audioChannel;
		this.audioChoices = audioChoices;
		this.nextNotePosition = nextNotePosition;
	}

	/** The voicing rendered. */
	public ChannelInfo.Voicing getVoicing() { return voicing; }

	/** The stereo side rendered. */
	public ChannelInfo.StereoChannel getAudioChannel() { return audioChannel; }

	/** The sounds choice values select from. */
	public List<PatternNoteAudio> getAudioChoices() { return audioChoices; }

	/**
	 * The sound a choice value selects: sound floor(c * n) of n, with c clamped to [0, 1).
	 *
	 * @return the sound, or null when there are none
	 */
	public PatternNoteAudio selectAudio(double choice) {
		if (audioChoices == null || audioChoices.isEmpty()) return null;
		int n = audioChoices.size();
		int i = (int) Math.floor(choice * n);
		return audioChoices.get(Math.max(0, Math.min(n - 1, i)));
	}

	/** The position of the next note after a position, in measures. */
	public double nextNotePosition(double position) {
		return nextNotePosition == null ? Double.POSITIVE_INFINITY : nextNotePosition.applyAsDouble(position);
	}
}
