/*
 * One layer of a note: a delegate sound passed through a filter (an envelope shaping its volume
 * or tone). Layers are mixed by the PatternNote that holds them.
 */
package org.galbenia.music.notes;

import io.galbenia.relation.Factor;
import io.galbenia.relation.Producer;

import java.util.Objects;
import java.util.function.DoubleFunction;

import org.galbenia.audio.notes.NoteAudioFilter;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.collect.PackedCollection;

/**
 * A filtered delegate note audio.
 */
public class PatternNoteLayer implements PatternNoteAudio {
	private final PatternNoteAudio delegate;
	private final NoteAudioFilter filter;

	/**
	 * @param delegate the sound, or null
	 * @param filter   the filter, or null for none
	 */
	protected PatternNoteLayer(PatternNoteAudio delegate, NoteAudioFilter filter) {
		this.delegate = delegate;
		this.filter = filter;
	}

	/**
	 * A layer of a delegate through a filter.
	 *
	 * @param delegate the sound, or null
	 * @param filter   the filter, or null for none
	 */
	public static PatternNoteLayer create(PatternNoteAudio delegate, NoteAudioFilter filter) {
		return new PatternNoteLayer(delegate, filter);
	}

	/** The sound, or null. */
	public PatternNoteAudio getDelegate() { return delegate; }

	/** The filter, or null. */
	public NoteAudioFilter getFilter() { return filter; }

	private PatternNoteAudio delegate() {
		if (delegate == null) throw new IllegalStateException("The layer has no sound");
		return delegate;
	}

	@Override
	public void setTuning(KeyboardTuning tuning) {
		if (delegate != null) delegate.setTuning(tuning);
	}

	@Override
	public int getSampleRate(KeyPosition<?> target, DoubleFunction<PatternNoteAudio> audioSelection) {
		return delegate().getSampleRate(target, audioSelection);
	}

	@Override
	public double getDuration(KeyPosition<?> target, DoubleFunction<PatternNoteAudio> audioSelection) {
		return delegate().getDuration(target, audioSelection);
	}

	@Override
	public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel,
											   DoubleFunction<PatternNoteAudio> audioSelection) {
		return delegate().getAudio(target, channel, audioSelection);
	}

	@Override
	public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel, double noteDuration,
											   Factor<PackedCollection> automationLevel,
											   DoubleFunction<PatternNoteAudio> audioSelection,
											   PackedCollection offset, int frameCount) {
		double[] frames = NoteAudioSupport.frames(delegate().getAudio(target, channel, audioSelection));
		frames = NoteAudioSupport.filter(filter, frames, noteDuration, getSampleRate(target, audioSelection));
		return NoteAudioSupport.finish(frames, automationLevel, offset, frameCount);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass()
				&& Objects.equals(((PatternNoteLayer) o).delegate, delegate)
				&& Objects.equals(((PatternNoteLayer) o).filter, filter);
	}

	@Override
	public int hashCode() { return Objects.hash(delegate, filter); }
}
