/*
 * A note source of one layer group: the sounds of one instrument captured at several pitches.
 * It offers a single note that, for each key played, takes the layer captured nearest to that key
 * and resamples it from its captured pitch, so the instrument is stretched as little as it can be.
 * Layers that record no pitch are played as recorded, and are taken only when no layer records one.
 */
package org.galbenia.music.notes;

import io.galbenia.relation.Factor;
import io.galbenia.relation.Producer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.DoubleFunction;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.collect.PackedCollection;

/**
 * A {@link NoteAudioSource} of the layers of one group.
 */
public class GroupNoteSource extends NoteAudioSourceBase {
	/** A layer of the group: its sound and the key it was captured at (or null). */
	public record Layer(FileWaveDataProvider provider, KeyPosition<?> pitch) {
		/** @throws NullPointerException when the provider is null */
		public Layer {
			Objects.requireNonNull(provider, "provider");
		}
	}

	private final String origin;
	private final List<Layer> layers;
	private GroupNote note;

	/**
	 * @param origin the key of the group
	 * @param layers the layers of the group, in order
	 */
	public GroupNoteSource(String origin, List<Layer> layers) {
		this.origin = origin;
		this.layers = List.copyOf(layers);
	}

	/** The key of the group. */
	@Override
	public String getOrigin() { return origin; }

	/** The layers of the group. */
	public List<Layer> getLayers() { return layers; }

	/** True when the path names the file of one of the layers. */
	@Override
	public boolean checkResourceUsed(String path) {
		if (path == null) return false;
		java.io.File f = new java.io.File(path).getAbsoluteFile();
		return layers.stream().anyMatch(l -> l.provider().getResourcePath() != null
				&& new java.io.File(l.provider().getResourcePath()).getAbsoluteFile().equals(f));
	}

	@Override
	public void setTuning(KeyboardTuning tuning) {
		super.setTuning(tuning);
		note = null;
	}

	/** One note for the whole group, or none when the group has no layers. */
	@Override
	public List<PatternNoteAudio> getPatternNotes() {
		if (layers.isEmpty()) return List.of();
		if (note == null) {
			List<SimplePatternNote> sounds = new ArrayList<>();
			for (Layer l : layers) sounds.add(new SimplePatternNote(noteAudio(l.provider(), l.pitch())));
			note = new GroupNote(sounds);
		}
		return List.of(note);
	}

	/** The index of the layer captured nearest to the key (the first on a tie or without a key). */
	int nearest(KeyPosition<?> target) {
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < layers.size(); i++) {
			KeyPosition<?> p = layers.get(i).pitch();
			if (p == null) continue;
			int d = target == null ? 0 : Math.abs(p.position() - target.position());
			if (d < bestDistance) {
				best = i;
				bestDistance = d;
			}
		}
		return best;
	}

	/** The note of the group: each key plays its nearest layer. */
	class GroupNote implements PatternNoteAudio {
		private final List<SimplePatternNote> sounds;

		GroupNote(List<SimplePatternNote> sounds) { this.sounds = sounds; }

		/** The sounds of the layers, in layer order. */
		List<SimplePatternNote> getSounds() { return sounds; }

		private SimplePatternNote at(KeyPosition<?> target) { return sounds.get(nearest(target)); }

		@Override
		public int getSampleRate(KeyPosition<?> target, DoubleFunction<PatternNoteAudio> audioSelection) {
			return at(target).getSampleRate(target, audioSelection);
		}

		@Override
		public double getDuration(KeyPosition<?> target, DoubleFunction<PatternNoteAudio> audioSelection) {
			return at(target).getDuration(target, audioSelection);
		}

		@Override
		public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel,
												   DoubleFunction<PatternNoteAudio> audioSelection) {
			return at(target).getAudio(target, channel, audioSelection);
		}

		@Override
		public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel, double noteDuration,
												   Factor<PackedCollection> automationLevel,
												   DoubleFunction<PatternNoteAudio> audioSelection,
												   PackedCollection offset, int frameCount) {
			return at(target).getAudio(target, channel, noteDuration, automationLevel, audioSelection,
					offset, frameCount);
		}
	}
}
