/*
 * Captures a generated pattern's genome, pattern data and measure count, then pushes them onto one
 * channel of a scene. of builds the snapshot. applyTo sets the layer durations, assigns the
 * genome, and may install explicit elements. It always ends by invalidating the pattern layer
 * caches.
 */
package com.galbenia.audio.pattern.live;

import com.galbenia.audio.pattern.ChannelPatternLayers;
import com.galbenia.audio.pattern.GeneratedPattern;

import org.galbenia.audio.api.Audio;
import org.galbenia.heredity.Genome;
import org.galbenia.heredity.ProjectedGenome;
import org.galbenia.music.pattern.PatternLayerManager;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.persistence.PatternElementPersistence;

/**
 * Everything that selecting another audition changes on a channel: the layer
 * duration, the scene genome and, unless {@code genomeOnly} is requested, the
 * explicit pattern elements.
 */
public record LiveSelection(
		ProjectedGenome genome,
		Audio.PatternData patternData,
		double measures) {
	public static LiveSelection of(GeneratedPattern pattern) {
		Genome<?> g = pattern.getGenome();
		// A genome that is not a ProjectedGenome is stored as null, so applyTo skips genome
		// assignment for it.
		return new LiveSelection(g instanceof ProjectedGenome pg ? pg : null,
				pattern.getPatternData(), pattern.getMeasures());
	}

	/**
	 * Configures a channel's pattern target to this audition and invalidates the
	 * caches that read it back. Returns whether explicit elements were installed.
	 */
	public boolean applyTo(AudioScene<?> scene, int channel, boolean genomeOnly) {
		ChannelPatternLayers layers = new ChannelPatternLayers(scene, channel);

		// A zero or negative measure count leaves the existing layer durations unchanged.
		if (measures > 0) {
			for (PatternLayerManager layer : layers.layers()) {
				layer.setDuration(measures);
			}
		}

		if (genome != null) {
			scene.assignGenome(genome);
		}

		boolean explicit = false;
		// Installation is skipped when the data has no elements or already equals the channel's
		// current elements converted back to pattern data, so applying the same selection again
		// returns false.
		if (!genomeOnly && patternData != null && patternData.getElementsCount() > 0
				&& !patternData.equals(PatternElementPersistence.toPatternData(layers.elements()))) {
			explicit = layers.install(
					PatternElementPersistence.fromPatternData(patternData)) != null;
		}

		// Runs on every path, even when nothing was installed, because the durations and genome
		// may still have changed.
		PatternLayerManager.invalidateCaches();
		return explicit;
	}
}
