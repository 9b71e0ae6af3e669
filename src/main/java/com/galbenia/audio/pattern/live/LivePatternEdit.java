/*
 * Wraps one per-layer change so the same change can run on the main scene and on any number of
 * preview scenes. Both factory methods reduce to a LayerSetter plus a flag. Every public path ends
 * in the private apply, which fetches the channel's layers and calls the setter once per layer. A
 * refresher is passed only for preview scenes, when a refresh is requested and the edit does not
 * recompute the layer itself, so the main scene never gets an extra refresh.
 */
package com.galbenia.audio.pattern.live;

import com.galbenia.audio.pattern.ChannelPatternLayers;

import java.util.List;
import java.util.function.Consumer;

import org.galbenia.music.pattern.PatternLayerManager;
import org.galbenia.studio.AudioScene;

/**
 * A pattern edit expressed as a per-layer callback, so it can be applied to the
 * main scene and to preview scenes from a single description.
 */
public final class LivePatternEdit {

	/** Applies one edit step to a layer; {@code index} is that layer's position within the channel. */
	@FunctionalInterface
	public interface LayerSetter {
		void apply(int index, PatternLayerManager layer);
	}

	private final LayerSetter setter;

	/**
	 * True when the setter recomputes the layer itself, so the refresh applied
	 * to preview scenes is skipped.
	 */
	private final boolean refreshesItself;

	private LivePatternEdit(LayerSetter setter, boolean refreshesItself) {
		this.setter = setter;
		this.refreshesItself = refreshesItself;
	}

	/**
	 * An edit that does not recompute the layers itself; preview scenes are
	 * refreshed after the setter runs.
	 */
	public static LivePatternEdit of(Consumer<PatternLayerManager> setter) {
		// Adapts a plain Consumer by dropping the index, and marks the edit as not refreshing
		// itself, so preview scenes get PatternLayerManager::refresh after it.
		return new LivePatternEdit((i, layer) -> setter.accept(layer), false);
	}

	/**
	 * An edit that mutates the layer and recomputes it itself, so no extra
	 * refresh is applied.
	 */
	public static LivePatternEdit refreshing(LayerSetter setter) {
		return new LivePatternEdit(setter, true);
	}

	/** True if this edit recomputes the layers itself. */
	public boolean refreshesItself() {
		return refreshesItself;
	}

	/** Applies the edit to every pattern layer of {@code channel} on the main scene. */
	public void applyToMain(AudioScene<?> scene, int channel) {
		apply(scene, channel, null);
	}

	/**
	 * Applies the edit to every pattern layer of {@code channel} on a preview scene,
	 * refreshing each layer afterward when {@code refresh} is set and the edit
	 * does not refresh itself.
	 */
	public void applyToPreview(AudioScene<?> scene, int channel, boolean refresh) {
		// Delegates with PatternLayerManager::refresh as the recompute step.
		applyToPreview(scene, channel, refresh, PatternLayerManager::refresh);
	}

	/**
	 * {@link #applyToPreview(AudioScene, int, boolean)} with the recompute step
	 * supplied by the caller. {@code refresher} receives each layer.
	 */
	void applyToPreview(AudioScene<?> scene, int channel, boolean refresh,
						Consumer<PatternLayerManager> refresher) {
		// Example: a refreshing(...) edit with refresh=true passes null, so only the setter runs;
		// refresh=false always passes null.
		apply(scene, channel, refresh && !refreshesItself ? refresher : null);
	}

	/**
	 * Applies the edit to the main scene, then to each preview scene with a
	 * refresh.
	 */
	public void applyAll(AudioScene<?> main, List<? extends AudioScene<?>> previews,
						 int channel) {
		// The main scene is edited first, then each preview in list order; an empty list edits
		// only the main scene.
		applyToMain(main, channel);
		for (AudioScene<?> preview : previews) {
			applyToPreview(preview, channel, true);
		}
	}

	private void apply(AudioScene<?> scene, int channel,
					   Consumer<PatternLayerManager> refresher) {
		// Layers are listed again on every call, so the index given to the setter is the layer's
		// position in this scene's list. The refresh runs right after each layer's setter call,
		// not once after all layers.
		List<PatternLayerManager> layers = new ChannelPatternLayers(scene, channel).layers();
		for (int i = 0; i < layers.size(); i++) {
			PatternLayerManager layer = layers.get(i);
			setter.apply(i, layer);
			if (refresher != null) {
				refresher.accept(layer);
			}
		}
	}
}
