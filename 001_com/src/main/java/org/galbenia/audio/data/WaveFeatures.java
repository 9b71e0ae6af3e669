package org.galbenia.audio.data;

import io.galbenia.lifecycle.Destroyable;

import java.util.HashMap;
import java.util.Map;

import org.galbenia.Ops;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/**
 * <p>Frame-aligned output of an audio-feature encoder for a region, together with
 * the identifier of the model that produced it and any similarity scores computed
 * against other regions.</p>
 */
public class WaveFeatures implements Destroyable {
    private final String modelIdentifier;
    private final double featureSampleRate;
    private final int featureChannelCount;
    private final int featureBinCount;
    private final int featureFrameCount;
    private final PackedCollection featureData;
    private final Map<String, Double> similarities;

    public WaveFeatures(String modelIdentifier, double featureSampleRate, int featureChannelCount,
                        int featureBinCount, int featureFrameCount, PackedCollection featureData) {
        // Each instance gets its own empty, mutable similarity map.
        this(modelIdentifier, featureSampleRate, featureChannelCount, featureBinCount,
                featureFrameCount, featureData, new HashMap<>());
    }

    public WaveFeatures(String modelIdentifier, double featureSampleRate, int featureChannelCount,
                        int featureBinCount, int featureFrameCount, PackedCollection featureData,
                        Map<String, Double> similarities) {
        this.modelIdentifier = modelIdentifier;
        this.featureSampleRate = featureSampleRate;
        this.featureChannelCount = featureChannelCount;
        this.featureBinCount = featureBinCount;
        this.featureFrameCount = featureFrameCount;
        this.featureData = featureData;
        // The map is kept as passed, and getSimilarities hands out this same instance, so callers
        // share and can change it.
        this.similarities = similarities;
    }

    public String getModelIdentifier() { return modelIdentifier; }
    public double getFeatureSampleRate() { return featureSampleRate; }
    public int getFeatureChannelCount() { return featureChannelCount; }
    public int getFeatureBinCount() { return featureBinCount; }
    public int getFeatureFrameCount() { return featureFrameCount; }

    /** Frame-aligned feature tensor of shape {@code (frameCount, binCount)}. */
    public PackedCollection getFeatureData() { return featureData; }

    public Map<String, Double> getSimilarities() { return similarities; }

    /** Approximate size of the feature data in bytes, assuming 8 bytes per element. */
    public long byteLength() {
        // For example, 1000 elements report 8000 bytes.
        return featureData == null ? 0L : featureData.getMemLength() * 8L;
    }

    /**
     * Mean-pool the frame-aligned features to a single {@code (binCount,)} vector.
     * Returns {@code null} if there is no feature data or it is empty.
     */
    public PackedCollection meanPooledEmbedding() {
        if (featureData == null) return null;
        int frames = featureData.getShape().length(0);
        int bins = featureData.getShape().length(1);
        if (frames == 0 || bins == 0) return null;

        // Sum the frames one row at a time, stopping at the end of the backing memory
        CollectionProducer sum = null;
        for (int f = 0; f < frames; f++) {
            // Row f spans elements [f*bins, (f+1)*bins). With bins=4 and a memory length of 10,
            // rows 0 and 1 are summed and row 2, which would need 12 elements, stops the loop.
            if ((f + 1) * bins > featureData.getMemLength()) break;
            CollectionProducer row =
                    Ops.o().cp(featureData.range(
                            Ops.o().shape(bins), f * bins));
            // The first row starts the sum chain, so no zero vector has to be built.
            sum = sum == null ? row : sum.add(row);
        }
        // This is reached when the backing memory cannot hold even one full row.
        if (sum == null) return null;

        return (PackedCollection) sum.multiply(1.0 / Math.min(frames, featureData.getMemLength() / bins)).evaluate();
    }

    @Override
    public void destroy() {
        // Only the feature data is released; the similarity map is left as is.
        if (featureData != null) featureData.destroy();
    }
}
