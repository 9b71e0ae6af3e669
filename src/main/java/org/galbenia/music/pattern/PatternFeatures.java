/*
 * Renders pattern elements into audio. For each repetition of each element, the note of the voicing
 * being rendered is played at every scale position the repetition sounds: the position selects a
 * step of the scale in force there (for melodic patterns; otherwise the sound plays at its own
 * pitch), the note's audio is shaped for its held length and added into the destination at the
 * frame of its position. Rendering can be limited to a window of frames, which is how realtime
 * playback renders ahead one buffer at a time.
 */
package org.galbenia.music.pattern;

import io.galbenia.relation.Factor;

import java.util.List;

import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.Scale;
import org.galbenia.collect.PackedCollection;
import org.galbenia.music.arrange.AudioSceneContext;
import org.galbenia.music.notes.NoteAudioContext;
import org.galbenia.music.notes.PatternNote;

/**
 * Rendering of pattern elements into a destination buffer.
 */
public interface PatternFeatures {
	/**
	 * The key a scale position selects: step floor(position * length) of the scale, clamped to
	 * the scale.
	 *
	 * @return the key, or null when there is no scale or it is empty
	 */
	static KeyPosition<?> keyForScalePosition(Scale<?> scale, double position) {
		if (scale == null || scale.length() == 0) return null;
		int step = (int) Math.floor(position * scale.length());
		return scale.valueAt(Math.max(0, Math.min(scale.length() - 1, step)));
	}

	/**
	 * Adds the notes of the elements that fall in a window of frames into the context's
	 * destination; destination index 0 is frame {@code startFrame}.
	 *
	 * @param context         timing, scales and the destination
	 * @param audioContext    the voicing and stereo side, and the sounds choices select from
	 * @param elements        the elements
	 * @param melodic         true to pitch notes by the scale
	 * @param offset          added to every element position, in measures
	 * @param startFrame      the first frame of the window
	 * @param frameCount      the length of the window
	 * @param automationLevel scales every note, or null
	 */
	default void renderPerNote(AudioSceneContext context, NoteAudioContext audioContext,
							   List<PatternElement> elements, boolean melodic, double offset,
							   int startFrame, int frameCount, Factor<PackedCollection> automationLevel) {
		PackedCollection destination = context.getDestination();
		int limit = Math.min(frameCount, destination.getMemLength());

		for (PatternElement element : elements) {
			PatternNote note = element.getNote(audioContext.getVoicing());
			if (note == null) continue;

			List<Double> positions = element.getPositions();
			for (int r = 0; r < positions.size(); r++) {
				double position = positions.get(r) + offset;
				int frame = context.getFrameForPosition().applyAsInt(position);
				PatternRenderCancellation.requireNotCancelled(frame);
				if (frame >= startFrame + frameCount) continue;

				double held = element.getNoteDuration(position, audioContext.nextNotePosition(position));
				double seconds = context.getTimeForDuration().applyAsDouble(held);
				int cut = element.getDurationStrategy() == null || element.getDurationStrategy() == NoteDurationStrategy.NONE
						? Integer.MAX_VALUE
						: context.getFrameForPosition().applyAsInt(position + held) - frame;

				for (double scalePosition : element.getScalePositions(r)) {
					KeyPosition<?> key = melodic
							? keyForScalePosition(context.getScaleForPosition().apply(position), scalePosition)
							: null;
					double[] audio = note.getAudio(key, audioContext.getAudioChannel().getIndex(), seconds,
							automationLevel, audioContext::selectAudio, null, 0).get().evaluate().toArray();

					int length = Math.min(audio.length, cut);
					for (int i = Math.max(0, startFrame - frame); i < length; i++) {
						int index = frame + i - startFrame;
						if (index >= limit) break;
						destination.setMem(index, destination.toDouble(index) + audio[i]);
					}
				}
			}
		}
	}
}
