/*
 * Builds WaveDetails from audio. The audio is brought to the factory's sample rate and analysed
 * into a frequency grid: for each channel, frames at the frequency frame rate, each the magnitude
 * spectrum of a Hann-windowed FFT centred on the frame, summed into equal bands. When a feature
 * provider is set, its features are computed from the audio at the provider's rate; when a tag
 * provider is set, it tags the details from the same audio. Existing details are completed rather
 * than recomputed: only what is missing for the current providers is added. The factory also
 * measures the similarity of two sounds, as the cosine of their embeddings (mean-pooled features
 * of the current model, or the mean spectrum when there are none).
 */
package org.galbenia.audio.data;

import java.util.Objects;

import org.galbenia.collect.PackedCollection;
import org.galbenia.time.TemporalFeatures;

/**
 * Computes {@link WaveDetails}.
 */
public class WaveDetailsFactory {
	/** Frequency bands of the analysis, when not given. */
	public static int defaultFreqBins = 32;

	/** Frames per second of the analysis, when not given. */
	public static double defaultFreqSampleRate = 20.0;

	private final int freqBins;
	private final double freqSampleRate;
	private final int sampleRate;

	private volatile WaveDataFeatureProvider featureProvider;
	private volatile WaveTagProvider tagProvider;

	/** A factory for audio at the given sample rate, with the default analysis. */
	public WaveDetailsFactory(int sampleRate) {
		this(defaultFreqBins, defaultFreqSampleRate, sampleRate);
	}

	/**
	 * @param freqBins       the frequency bands of the analysis
	 * @param freqSampleRate the frames per second of the analysis
	 * @param sampleRate     the sample rate details are computed at
	 */
	public WaveDetailsFactory(int freqBins, double freqSampleRate, int sampleRate) {
		if (freqBins < 1) throw new IllegalArgumentException("At least one frequency band is needed");
		if (freqSampleRate <= 0) throw new IllegalArgumentException("Frequency frame rate must be positive");
		if (sampleRate <= 0) throw new IllegalArgumentException("Sample rate must be positive");

		this.freqBins = freqBins;
		this.freqSampleRate = freqSampleRate;
		this.sampleRate = sampleRate;
	}

	public int getSampleRate() { return sampleRate; }
	public int getFreqBins() { return freqBins; }
	public double getFreqSampleRate() { return freqSampleRate; }

	/** The provider of features, or null when features are not computed. */
	public WaveDataFeatureProvider getFeatureProvider() { return featureProvider; }
	public void setFeatureProvider(WaveDataFeatureProvider featureProvider) { this.featureProvider = featureProvider; }

	/** The provider of tags, or null when sounds are not tagged. */
	public WaveTagProvider getTagProvider() { return tagProvider; }
	public void setTagProvider(WaveTagProvider tagProvider) { this.tagProvider = tagProvider; }

	/** The identifier of the current feature model, or null when there is none. */
	public String getModelIdentifier() {
		WaveDataFeatureProvider p = featureProvider;
		return p == null ? null : p.getModelIdentifier();
	}

	/** Details of the WAV file at the given path. */
	public WaveDetails forFile(String path) {
		return forProvider(new FileWaveDataProvider(path));
	}

	/** Details of the provider's audio. */
	public WaveDetails forProvider(WaveDataProvider provider) {
		return forProvider(provider, null);
	}

	/**
	 * Details of the provider's audio: the given existing details completed with whatever they
	 * lack, or new details when none are given. The audio is held in the returned details.
	 *
	 * @throws IllegalArgumentException when the provider has no audio
	 */
	public WaveDetails forProvider(WaveDataProvider provider, WaveDetails existing) {
		WaveData audio = provider.get(sampleRate);
		if (audio == null) throw new IllegalArgumentException("No audio from " + provider.getKey());

		String id = existing != null ? existing.getIdentifier() : provider.getIdentifier();
		if (id == null) id = provider.getKey();
		return forAudio(id, audio, existing);
	}

	/**
	 * Details of the given audio under the given identifier, completing {@code existing} when
	 * it is not null.
	 */
	public WaveDetails forAudio(String identifier, WaveData audio, WaveDetails existing) {
		if (audio.getSampleRate() != sampleRate) audio = audio.resample(sampleRate);

		WaveDetails details = existing != null ? existing : new WaveDetails(identifier, sampleRate);
		details.setSampleRate(sampleRate);
		details.setChannelCount(audio.getChannelCount());
		details.setFrameCount(audio.getFrameCount());
		details.setData(audio.getData());

		if (!hasFrequencyAnalysis(details)) {
			analyseFrequencies(details, audio);
		}

		WaveDataFeatureProvider features = featureProvider;
		if (features != null && details.getFeatures(features.getModelIdentifier()) == null) {
			WaveData input = audio.getSampleRate() == features.getAudioSampleRate()
					? audio : audio.resample(features.getAudioSampleRate());
			PackedCollection grid = features.computeFeatures(input);
			if (grid != null) {
				int frames = grid.getShape().length(0);
				int bins = grid.getShape().getDimensions() > 1 ? grid.getShape().length(1) : 1;
				details.putFeatures(new WaveFeatures(features.getModelIdentifier(),
						features.getFeatureSampleRate(), 1, bins, frames, grid));
			}
		}

		WaveTagProvider tagger = tagProvider;
		if (tagger != null && details.getTags(tagger.getTagVersion()) == null
				&& audio.getFrameCount() >= tagger.getMinimumAnalysisFrames(sampleRate)) {
			tagger.tag(details, audio);
		}

		return details;
	}

	/**
	 * Whether the details hold everything this factory would compute: a frequency analysis of
	 * this factory's layout, features of the current feature model and tags of the current tag
	 * version (the last only for sounds long enough to tag).
	 */
	public boolean isComplete(WaveDetails details) {
		if (details == null || !hasFrequencyAnalysis(details)) return false;

		WaveDataFeatureProvider features = featureProvider;
		if (features != null && details.getFeatures(features.getModelIdentifier()) == null) return false;

		WaveTagProvider tagger = tagProvider;
		return tagger == null || details.getTags(tagger.getTagVersion()) != null
				|| details.getFrameCount() < tagger.getMinimumAnalysisFrames(sampleRate);
	}

	private boolean hasFrequencyAnalysis(WaveDetails details) {
		return details.getFreqData() != null
				&& details.getFreqBinCount() == freqBins
				&& details.getFreqSampleRate() == freqSampleRate;
	}

	/**
	 * Fills in the frequency analysis of the details from the audio (at this factory's rate).
	 */
	private void analyseFrequencies(WaveDetails details, WaveData audio) {
		int channels = audio.getChannelCount();
		int frames = audio.getFrameCount();
		double hop = sampleRate / freqSampleRate;
		int freqFrames = Math.max(1, (int) Math.ceil(frames / hop));
		int size = Integer.highestOneBit(Math.max(2 * freqBins, (int) Math.ceil(2 * hop)) - 1) << 1;
		int half = size / 2;

		double[] window = new double[size];
		for (int i = 0; i < size; i++) window[i] = 0.5 * (1 - Math.cos(2 * Math.PI * i / size));

		double[] out = new double[channels * freqFrames * freqBins];
		double[] re = new double[size];
		double[] im = new double[size];

		for (int c = 0; c < channels; c++) {
			double[] samples = audio.getChannelArray(c);

			for (int f = 0; f < freqFrames; f++) {
				int centre = (int) Math.round(f * hop);
				for (int i = 0; i < size; i++) {
					int s = centre - half + i;
					re[i] = s >= 0 && s < frames ? samples[s] * window[i] : 0.0;
					im[i] = 0.0;
				}

				TemporalFeatures.fft(re, im);

				for (int b = 0; b < freqBins; b++) {
					int from = b * half / freqBins;
					int to = Math.max(from + 1, (b + 1) * half / freqBins);
					double sum = 0;
					for (int k = from; k < to; k++) sum += Math.hypot(re[k], im[k]);
					// A full-scale sine's bins sum to about size / 2, so it gives near one in its band.
					out[(c * freqFrames + f) * freqBins + b] = sum * 2.0 / size;
				}
			}
		}

		// Rows are frames (channel after channel) and columns bins, as the spatial views read them.
		PackedCollection freq = new PackedCollection(channels * freqFrames, freqBins);
		freq.setMem(0, out);
		details.setFreqSampleRate(freqSampleRate);
		details.setFreqChannelCount(channels);
		details.setFreqBinCount(freqBins);
		details.setFreqFrameCount(freqFrames);
		details.setFreqData(freq);
	}


	/**
	 * The vector by which sounds are compared: the mean-pooled features of the current model
	 * when the details hold them, otherwise the mean magnitude of each frequency band over all
	 * frames and channels; null when the details hold neither.
	 */
	public double[] embedding(WaveDetails details) {
		WaveFeatures f = details.getFeatures(getModelIdentifier());
		if (f != null) {
			PackedCollection pooled = f.meanPooledEmbedding();
			if (pooled != null) {
				try {
					return pooled.toArray();
				} finally {
					pooled.destroy();
				}
			}
		}

		PackedCollection freq = details.getFreqData();
		int bins = details.getFreqBinCount();
		int rows = details.getFreqChannelCount() * details.getFreqFrameCount();
		if (freq == null || bins <= 0 || rows <= 0 || freq.getMemLength() < rows * bins) return null;

		double[] values = freq.toArray(0, rows * bins);
		double[] mean = new double[bins];
		for (int r = 0; r < rows; r++) {
			for (int b = 0; b < bins; b++) mean[b] += values[r * bins + b] / rows;
		}
		return mean;
	}

	/**
	 * The similarity of two sounds, from -1 to 1: the cosine of their embeddings. Sounds
	 * without comparable embeddings (none, or of different lengths) have similarity 0.
	 */
	public double similarity(WaveDetails a, WaveDetails b) {
		Objects.requireNonNull(a);
		Objects.requireNonNull(b);
		return cosine(embedding(a), embedding(b));
	}

	/** The cosine of the angle between two vectors; 0 when either is missing or zero. */
	public static double cosine(double[] x, double[] y) {
		if (x == null || y == null || x.length != y.length) return 0.0;

		double dot = 0, nx = 0, ny = 0;
		for (int i = 0; i < x.length; i++) {
			dot += x[i] * y[i];
			nx += x[i] * x[i];
			ny += y[i] * y[i];
		}

		return nx == 0 || ny == 0 ? 0.0 : dot / Math.sqrt(nx * ny);
	}
}
