/*
 * The note an element of a pattern plays. It is either a mix of layers (each a note audio, usually
 * a filtered choice), or a single delegate passed through a filter. The aggregation choice, in
 * [0, 1), picks how layers are mixed: below 0.5 they are summed; from 0.5 up they are averaged.
 */
package org.galbenia.music.notes;

import io.galbenia.relation.Factor;
import io.galbenia.relation.Producer;

import java.util.List;
import java.util.Objects;
import java.util.function.DoubleFunction;

import org.galbenia.audio.notes.NoteAudioFilter;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.collect.PackedCollection;

/**
 * A layered note, or a filtered delegate.
 */
public class PatternNote implements PatternNoteAudio {
	private List<PatternNoteAudio> layers;
	private PatternNoteAudio delegate;
	private NoteAudioFilter filter;
	private double aggregationChoice;

	/**
	 * A note mixing layers.
	 *
	 * @param layers the layers
	 */
	public PatternNote(List<PatternNoteAudio> layers) {
		this.layers = layers;
	}

	/**
	 * A note playing a delegate through a filter.
	 *
	 * @param delegate the sound, or null
	 * @param filter   the filter, or null for none
	 */
	public PatternNote(PatternNoteAudio delegate, NoteAudioFilter filter) {
		this.delegate = delegate;
		this.filter = filter;
	}

	/** The layers, or null for a delegate note. */
	public List<PatternNoteAudio> getLayers() { return layers; }

	/** The delegate, or null. */
	public PatternNoteAudio getDelegate() { return delegate; }

	/** The filter, or null. */
	public NoteAudioFilter getFilter() { return filter; }

	/** Picks how layers are mixed, in [0, 1). */
	public double getAggregationChoice() { return aggregationChoice; }

	/** Sets how layers are mixed. */
	public void setAggregationChoice(double aggregationChoice) { this.aggregationChoice = aggregationChoice; }

	/** The first sound of the note: its first layer or its delegate. */
	private PatternNoteAudio first() {
		PatternNoteAudio a = layers != null ? (layers.isEmpty() ? null : layers.get(0)) : delegate;
		if (a == null) throw new IllegalStateException("The note has no sound");
		return a;
	}

	@Override
	public void setTuning(KeyboardTuning tuning) {
		if (layers != null) layers.stream().filter(Objects::nonNull).forEach(l -> l.setTuning(tuning));
		if (delegate != null) delegate.setTuning(tuning);
	}

	@Override
	public int getSampleRate(KeyPosition<?> target, DoubleFunction<PatternNoteAudio> audioSelection) {
		return first().getSampleRate(target, audioSelection);
	}

	/** The longest of the layers, or the delegate's length. */
	@Override
	public double getDuration(KeyPosition<?> target, DoubleFunction<PatternNoteAudio> audioSelection) {
		if (layers == null) return first().getDuration(target, audioSelection);
		return layers.stream().mapToDouble(l -> l.getDuration(target, audioSelection)).max().orElse(0.0);
	}

	@Override
	public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel,
											   DoubleFunction<PatternNoteAudio> audioSelection) {
		if (layers == null) return first().getAudio(target, channel, audioSelection);
		return NoteAudioSupport.producer(mix(layers.stream()
				.map(l -> NoteAudioSupport.frames(l.getAudio(target, channel, audioSelection)))
				.toList()));
	}

	@Override
	public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel, double noteDuration,
											   Factor<PackedCollection> automationLevel,
											   DoubleFunction<PatternNoteAudio> audioSelection,
											   PackedCollection offset, int frameCount) {
		double[] frames;
		if (layers != null) {
			frames = mix(layers.stream()
					.map(l -> NoteAudioSupport.frames(l.getAudio(target, channel, noteDuration,
							null, audioSelection, null, 0)))
					.toList());
		} else {
			frames = NoteAudioSupport.frames(first().getAudio(target, channel, noteDuration,
					null, audioSelection, null, 0));
			frames = NoteAudioSupport.filter(filter, frames, noteDuration, getSampleRate(target, audioSelection));
		}
		return NoteAudioSupport.finish(frames, automationLevel, offset, frameCount);
	}

	/** Sums the layers, or averages them when the aggregation choice is 0.5 or more. */
	private double[] mix(List<double[]> all) {
		int length = all.stream().mapToInt(a -> a.length).max().orElse(0);
		double[] out = new double[length];
		for (double[] a : all) {
			for (int i = 0; i < a.length; i++) out[i] += a[i];
		}
		if (aggregationChoice >= 0.5 && !all.isEmpty()) {
			for (int i = 0; i < length; i++) out[i] /= all.size();
		}
		return out;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PatternNote)) return false;
		PatternNote n = (PatternNote) o;
		return Objects.equals(layers, n.layers) && Objects.equals(delegate, n.delegate)
				&& Objects.equals(filter, n.filter) && Double.compare(aggregationChoice, n.aggregationChoice) == 0;
	}

	@Override
	public int hashCode() { return Objects.hash(layers, delegate, filter, aggregationChoice); }
}
