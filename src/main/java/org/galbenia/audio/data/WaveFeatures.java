/*
 * Holds the output of a feature model for one audio file: the model identifier, the feature sample
 * rate, the channel, bin and frame counts, a packed feature matrix, and a map of similarity scores
 * keyed by string. The counts are stored exactly as given and are never checked against the data's
 * shape. Mean pooling reads only the data's own shape, not the stored counts. Calling destroy
 * releases the matrix, after which pooling and byteLength still read that collection.
 */
package org.galbenia.audio.data;

import io.galbenia.lifecycle.Destroyable;

import java.util.HashMap;
import java.util.Map;

import org.galbenia.Ops;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

public class WaveFeatures implements Destroyable {
	private final String modelIdentifier;
	private final double featureSampleRate;
	private final int featureChannelCount;
	private final int featureBinCount;
	private final int featureFrameCount;
	private final PackedCollection featureData;
	private final Map<String, Double> similarities;

	/**
	 * Supplies a new mutable HashMap so that similarity scores can be added later through
	 * getSimilarities.
	 */
	public WaveFeatures(String modelIdentifier, double featureSampleRate,
						int featureChannelCount, int featureBinCount,
						int featureFrameCount, PackedCollection featureData) {
		this(modelIdentifier, featureSampleRate, featureChannelCount,
				featureBinCount, featureFrameCount, featureData, new HashMap<>());
	}

	public WaveFeatures(String modelIdentifier, double featureSampleRate,
						int featureChannelCount, int featureBinCount,
						int featureFrameCount, PackedCollection featureData,
						Map<String, Double> similarities) {
		this.modelIdentifier = modelIdentifier;
		this.featureSampleRate = featureSampleRate;
		this.featureChannelCount = featureChannelCount;
		this.featureBinCount = featureBinCount;
		this.featureFrameCount = featureFrameCount;
		this.featureData = featureData;
		// The map is kept by reference, and the getter returns this same instance, so callers
		// share and change one map.
		this.similarities = similarities;
	}

	public String getModelIdentifier() {
		return modelIdentifier;
	}

	public double getFeatureSampleRate() {
		return featureSampleRate;
	}

	public int getFeatureChannelCount() {
		return featureChannelCount;
	}

	public int getFeatureBinCount() {
		return featureBinCount;
	}

	public int getFeatureFrameCount() {
		return featureFrameCount;
	}

	public PackedCollection getFeatureData() {
		return featureData;
	}

	public Map<String, Double> getSimilarities() {
		return similarities;
	}

	public long byteLength() {
		// Counts each element as 8 bytes, so 100 frames by 64 bins gives 6400 elements and 51200
		// bytes.
		return featureData == null ? 0 : featureData.getMemLength() * 8L;
	}

	/**
	 * Averages the feature rows (frames) into a single vector of length equal to the
	 * bin count, or returns {@code null} if the feature data is missing or malformed.
	 */
	public PackedCollection meanPooledEmbedding() {
		if (featureData == null || featureData.getShape().getDimensions() < 2) return null;

		int frames = featureData.getShape().length(0);
		int bins = featureData.getShape().length(1);
		if (frames == 0 || bins == 0) return null;
		// Rejects data with more dimensions that hold extra elements; for example, a shape of
		// 10×4×2 gives a total of 80, which is not 40.
		if (featureData.getShape().getTotalSizeLong() != ((long) frames) * bins) return null;

		// Limits the rows read to what the backing memory holds, in case that memory is shorter
		// than the shape.
		int available = Math.min(frames, featureData.getMemLength() / bins);
		if (available == 0) return null;

		CollectionProducer<PackedCollection> f = Ops.o().cp(featureData.range(Ops.o().shape(available, bins)));
		// Transposing gives bins×available, and sum(1) totals each bin across the frames read. The
		// total is divided by available. For example, rows [1,2,3] and [3,4,5] give [2,3,4].
		return f.transpose().sum(1).multiply(1.0 / available).reshape(Ops.o().shape(bins)).evaluate();
	}

	@Override
	public void destroy() {
		// Only the feature matrix is released; the similarity map is left as it is.
		if (featureData != null) featureData.destroy();
	}
}
