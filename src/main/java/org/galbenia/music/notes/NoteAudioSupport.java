/*
 * Shared steps of the note audio types: evaluating a producer to frames, wrapping frames back into
 * a producer, applying a note filter, an automation level, an offset and a frame limit.
 */
package org.galbenia.music.notes;

import io.galbenia.relation.Factor;
import io.galbenia.relation.Producer;

import org.galbenia.audio.notes.NoteAudioFilter;
import org.galbenia.collect.PackedCollection;
import org.galbenia.music.filter.ParameterizedEnvelopeFilter;

/**
 * Helpers for {@link PatternNoteAudio} implementations.
 */
final class NoteAudioSupport {
	private NoteAudioSupport() { }

	/** The frames a producer gives; none for a null producer. */
	static double[] frames(Producer<PackedCollection> audio) {
		if (audio == null) return new double[0];
		PackedCollection c = audio.get().evaluate();
		if (c == null) return new double[0];
		return c.toArray(0, c.getMemLength());
	}

	/** A producer of the given frames. */
	static Producer<PackedCollection> producer(double[] frames) {
		return () -> args -> {
			PackedCollection out = new PackedCollection(frames.length);
			if (frames.length > 0) out.setMem(0, frames);
			return out;
		};
	}

	/** Applies a note filter; a filter of a kind this package cannot apply is refused. */
	static double[] filter(NoteAudioFilter filter, double[] frames, double noteDuration, int sampleRate) {
		if (filter == null) return frames;
		if (filter instanceof ParameterizedEnvelopeFilter) {
			return ((ParameterizedEnvelopeFilter) filter).apply(frames, noteDuration, sampleRate);
		}
		throw new UnsupportedOperationException("Cannot apply filter " + filter.getClass().getName());
	}

	/** Scales the frames by an automation level, skips the offset and limits the count. */
	static Producer<PackedCollection> finish(double[] frames, Factor<PackedCollection> automationLevel,
											 PackedCollection offset, int frameCount) {
		int start = offset == null ? 0 : Math.max(0, (int) offset.toDouble(0));
		int end = frames.length;
		if (frameCount > 0) end = Math.min(end, start + frameCount);
		double[] out = new double[Math.max(0, end - start)];
		System.arraycopy(frames, Math.min(start, frames.length), out, 0, out.length);

		Producer<PackedCollection> result = producer(out);
		if (automationLevel != null) {
			result = producer(frames(automationLevel.getResultant(result)));
		}
		return result;
	}
}
