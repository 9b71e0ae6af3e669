/*
 * Operations on sampled signals: reflection padding of a waveform about its valid length, and log
 * mel spectrogram frames computed with a periodic Hann window, a power spectrum and triangular
 * filters spaced evenly on the mel scale (2595 log10(1 + f / 700)).
 */
package org.galbenia.time;

import io.galbenia.relation.Producer;

import java.util.List;

import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionComputation;

/**
 * Factory methods for signal computations.
 */
public interface TemporalFeatures extends CollectionFeatures {
	/** The smallest energy whose logarithm is taken; quieter bands give its logarithm. */
	double MEL_FLOOR = 1e-10;

	/**
	 * The waveform with {@code pad} samples added at each end by reflection: sample {@code -t} is
	 * sample {@code t}, and past the valid length {@code L} (the first value of
	 * {@code validLength}) sample {@code L - 1 + t} is sample {@code L - 1 - t}. The result has
	 * {@code 2 * pad} more samples than the waveform.
	 */
	default CollectionProducer<PackedCollection> reflectPad(Producer<?> waveform, int pad, Producer<?> validLength) {
		int samples = shape(waveform).getTotalSize();
		int length = samples + 2 * pad;

		return new CollectionComputation("reflectPad", shape(length), (in, args) -> {
			int valid = (int) Math.max(1, Math.min(samples, Math.floor(in[1].toDouble(0))));
			PackedCollection result = new PackedCollection(shape(length));
			for (int i = 0; i < length; i++) {
				result.set(i, in[0].toDouble(reflect(i - pad, valid)));
			}
			return result;
		}, List.of(waveform, validLength));
	}

	/**
	 * Log mel energies of {@code frames} frames of {@code fftSize} samples taken every
	 * {@code hop} samples of a padded waveform, as {@code [frames, mels]}: each frame is weighted
	 * by a periodic Hann window, its power spectrum is summed by {@code mels} triangular filters
	 * spanning {@code minFrequency} to {@code maxFrequency}, and the natural logarithm of each sum
	 * (at least {@link #MEL_FLOOR}) is taken.
	 */
	default CollectionProducer<PackedCollection> logMelFrames(int fftSize, int hop, int sampleRate, int mels,
															  double minFrequency, double maxFrequency,
															  Producer<?> padded, int frames) {
		long needed = (long) (frames - 1) * hop + fftSize;
		if (shape(padded).getTotalSize() < needed) {
			throw new IllegalArgumentException(frames + " frames of " + fftSize + " every " + hop
					+ " need " + needed + " samples, not " + shape(padded).getTotalSize());
		}

		double[][] filters = melFilters(fftSize, sampleRate, mels, minFrequency, maxFrequency);
		double[] window = new double[fftSize];
		for (int i = 0; i < fftSize; i++) window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / fftSize);

		return new CollectionComputation("logMelFrames", shape(frames, mels), (in, args) -> {
			double[] x = in[0].toArray();
			PackedCollection result = new PackedCollection(shape(frames, mels));
			double[] re = new double[fftSize];
			double[] im = new double[fftSize];
			for (int f = 0; f < frames; f++) {
				for (int i = 0; i < fftSize; i++) {
					re[i] = x[f * hop + i] * window[i];
					im[i] = 0;
				}

				double[] power = powerSpectrum(re, im);
				for (int m = 0; m < mels; m++) {
					double energy = 0;
					for (int k = 0; k < power.length; k++) energy += filters[m][k] * power[k];
					result.set(f * mels + m, Math.log(Math.max(energy, MEL_FLOOR)));
				}
			}
			return result;
		}, List.of(padded));
	}

	/** The index in {@code [0, length)} that index {@code i} reflects to. */
	private static int reflect(int i, int length) {
		if (length == 1) return 0;
		int period = 2 * (length - 1);
		int r = Math.floorMod(i, period);
		return r < length ? r : period - r;
	}

	/**
	 * {@code |X[k]|^2} for {@code k = 0 .. n / 2} of the discrete Fourier transform of
	 * {@code re + i im}; both arrays are overwritten.
	 */
	private static double[] powerSpectrum(double[] re, double[] im) {
		int n = re.length;
		double[] power = new double[n / 2 + 1];
		if (Integer.bitCount(n) == 1) {
			fft(re, im);
			for (int k = 0; k < power.length; k++) power[k] = re[k] * re[k] + im[k] * im[k];
		} else {
			for (int k = 0; k < power.length; k++) {
				double sr = 0, si = 0;
				for (int t = 0; t < n; t++) {
					double angle = -2 * Math.PI * k * t / n;
					sr += re[t] * Math.cos(angle) - im[t] * Math.sin(angle);
					si += re[t] * Math.sin(angle) + im[t] * Math.cos(angle);
				}
				power[k] = sr * sr + si * si;
			}
		}

		return power;
	}

	/**
	 * The discrete Fourier transform of {@code re + i im}, in place, by the iterative radix-2
	 * algorithm: a bit-reversal permutation, then butterflies of growing span. The length must be
	 * a power of two.
	 */
	static void fft(double[] re, double[] im) {
		int n = re.length;
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}

		for (int span = 2; span <= n; span <<= 1) {
			double angle = -2 * Math.PI / span;
			for (int start = 0; start < n; start += span) {
				for (int k = 0; k < span / 2; k++) {
					double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
					int a = start + k, b = a + span / 2;
					double tr = re[b] * wr - im[b] * wi, ti = re[b] * wi + im[b] * wr;
					re[b] = re[a] - tr; im[b] = im[a] - ti;
					re[a] += tr; im[a] += ti;
				}
			}
		}
	}

	/**
	 * Triangular filters over the {@code fftSize / 2 + 1} spectrum bins: filter {@code m} rises
	 * from mel point {@code m} to its peak at point {@code m + 1} and falls to point {@code m + 2},
	 * with {@code mels + 2} points spaced evenly in mel between the two frequencies.
	 */
	private static double[][] melFilters(int fftSize, int sampleRate, int mels, double min, double max) {
		double low = 2595 * Math.log10(1 + min / 700);
		double high = 2595 * Math.log10(1 + max / 700);
		double[] points = new double[mels + 2];
		for (int i = 0; i < points.length; i++) {
			double mel = low + (high - low) * i / (mels + 1);
			points[i] = 700 * (Math.pow(10, mel / 2595) - 1);
		}

		int bins = fftSize / 2 + 1;
		double[][] filters = new double[mels][bins];
		for (int m = 0; m < mels; m++) {
			for (int k = 0; k < bins; k++) {
				double f = (double) k * sampleRate / fftSize;
				double rise = (f - points[m]) / (points[m + 1] - points[m]);
				double fall = (points[m + 2] - f) / (points[m + 2] - points[m + 1]);
				filters[m][k] = Math.max(0, Math.min(rise, fall));
			}
		}

		return filters;
	}
}
