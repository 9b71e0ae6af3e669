/*
 * Audio held in memory: a PackedCollection of shape [channels, frames] and its sample rate. A
 * one-dimensional collection is taken as a single channel. Channels can be read as views, the
 * audio can be conformed to another channel and frame count, resampled to another rate with a
 * windowed-sinc filter, measured for its peak, saved as a 16-bit WAV file (optionally with a MIDI
 * unity note) and loaded from any WAV file that WavFile reads.
 */
package org.galbenia.audio.data;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.lifecycle.Destroyable;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.galbenia.audio.WavFile;
import org.galbenia.collect.PackedCollection;

/**
 * Multichannel audio samples at a sample rate.
 */
public class WaveData implements Destroyable {
	/** The bits per sample of files written by {@link #save(File)}. */
	public static int defaultBits = 16;

	/** The zero crossings on each side of the resampling filter. */
	private static final int SINC_ZEROS = 16;

	private final PackedCollection data;
	private final int sampleRate;

	/**
	 * Wraps the given samples.
	 *
	 * @param data       samples of shape [channels, frames], or [frames] for one channel
	 * @param sampleRate the sample rate in Hz
	 */
	public WaveData(PackedCollection data, int sampleRate) {
		if (data == null) throw new IllegalArgumentException("No audio data");
		if (sampleRate <= 0) throw new IllegalArgumentException("Sample rate must be positive, not " + sampleRate);

		int dims = data.getShape().getDimensions();
		if (dims == 1) {
			data = data.reshape(1, data.getShape().length(0));
		} else if (dims != 2) {
			throw new IllegalArgumentException("Audio data must be [channels, frames], not " + data.getShape());
		}

		this.data = data;
		this.sampleRate = sampleRate;
	}

	/** The samples, of shape [channels, frames]. */
	public PackedCollection getData() { return data; }

	/** The sample rate in Hz. */
	public int getSampleRate() { return sampleRate; }

	/** The number of channels. */
	public int getChannelCount() { return data.getShape().length(0); }

	/** The number of frames (samples per channel). */
	public int getFrameCount() { return data.getShape().length(1); }

	/** The length in seconds. */
	public double getDuration() { return getFrameCount() / (double) sampleRate; }

	/**
	 * The samples of one channel, as a view of shape [frames] that shares this audio's memory.
	 */
	public PackedCollection getChannelData(int channel) {
		if (channel < 0 || channel >= getChannelCount()) {
			throw new IndexOutOfBoundsException("Channel " + channel + " of " + getChannelCount());
		}

		return data.range(new TraversalPolicy(getFrameCount()), channel * getFrameCount());
	}

	/** The samples of one channel, copied into an array. */
	public double[] getChannelArray(int channel) {
		return data.toArray(channel * getFrameCount(), getFrameCount());
	}

	/**
	 * A new collection of shape [channels, frames] holding this audio in that layout: channels
	 * beyond this audio's are copies of its last channel (so mono becomes stereo by doubling),
	 * a single target channel is the mean of all channels, and frames are cut or padded with
	 * silence at the end.
	 */
	public PackedCollection conform(int channels, int frames) {
		if (channels < 1 || frames < 0) {
			throw new IllegalArgumentException("Cannot conform to " + channels + " channels of " + frames + " frames");
		}

		PackedCollection out = new PackedCollection(channels, frames);
		int n = Math.min(frames, getFrameCount());
		int available = getChannelCount();

		if (channels == 1 && available > 1) {
			double[] mix = new double[n];
			for (int c = 0; c < available; c++) {
				double[] ch = data.toArray(c * getFrameCount(), n);
				for (int i = 0; i < n; i++) mix[i] += ch[i] / available;
			}
			out.setMem(0, mix);
			return out;
		}

		for (int c = 0; c < channels; c++) {
			int source = Math.min(c, available - 1);
			out.setMem(c * frames, data.toArray(source * getFrameCount(), n));
		}

		return out;
	}

	/**
	 * This audio at another sample rate, all channels. The same object is returned when the
	 * rate already matches.
	 */
	public WaveData resample(int sampleRate) {
		if (sampleRate == this.sampleRate) return this;

		int channels = getChannelCount();
		int frames = resampledLength(sampleRate);
		PackedCollection out = new PackedCollection(channels, frames);
		for (int c = 0; c < channels; c++) {
			out.setMem(c * frames, resample(getChannelArray(c), this.sampleRate, sampleRate, frames));
		}

		return new WaveData(out, sampleRate);
	}

	/**
	 * One channel of this audio at another sample rate, as new single-channel audio.
	 */
	public WaveData resample(int channel, int sampleRate) {
		double[] source = getChannelArray(channel);
		int frames = resampledLength(sampleRate);
		PackedCollection out = new PackedCollection(1, frames);
		out.setMem(0, sampleRate == this.sampleRate ? source
				: resample(source, this.sampleRate, sampleRate, frames));
		return new WaveData(out, sampleRate);
	}

	private int resampledLength(int rate) {
		if (rate <= 0) throw new IllegalArgumentException("Sample rate must be positive, not " + rate);
		return (int) Math.round(getFrameCount() * (double) rate / sampleRate);
	}

	/**
	 * Band-limited resampling: each output sample is a Hann-windowed sinc interpolation of the
	 * input, with the cutoff at the lower of the two Nyquist frequencies.
	 */
	static double[] resample(double[] in, int fromRate, int toRate, int frames) {
		double[] out = new double[frames];
		double ratio = (double) toRate / fromRate;
		// Below 1 when downsampling: the filter widens and its cutoff falls with the new Nyquist.
		double cutoff = Math.min(1.0, ratio);
		double halfWidth = SINC_ZEROS / cutoff;

		for (int i = 0; i < frames; i++) {
			double t = i / ratio;
			int start = (int) Math.ceil(t - halfWidth);
			int end = (int) Math.floor(t + halfWidth);
			double sum = 0;

			for (int j = Math.max(0, start); j <= Math.min(in.length - 1, end); j++) {
				double x = j - t;
				double w = 0.5 * (1 + Math.cos(Math.PI * x / halfWidth));
				sum += in[j] * cutoff * sinc(cutoff * x) * w;
			}

			out[i] = sum;
		}

		return out;
	}

	private static double sinc(double x) {
		if (Math.abs(x) < 1e-12) return 1.0;
		return Math.sin(Math.PI * x) / (Math.PI * x);
	}

	/** The largest absolute sample value over all channels. */
	public double peak() {
		return data.doubleStream().map(Math::abs).max().orElse(0.0);
	}

	/** The peak level in decibels relative to full scale; negative infinity for silence. */
	public double peakDbfs() {
		double peak = peak();
		return peak <= 0 ? Double.NEGATIVE_INFINITY : 20 * Math.log10(peak);
	}

	/**
	 * Writes this audio to a WAV file.
	 *
	 * @return true when the file was written
	 */
	public boolean save(File file) {
		return save(file, -1);
	}

	/**
	 * Writes this audio to a WAV file whose "smpl" chunk names {@code rootNote} as the MIDI
	 * unity note; a negative note writes no such chunk.
	 *
	 * @return true when the file was written
	 */
	public boolean save(File file, int rootNote) {
		int channels = getChannelCount();
		int frames = getFrameCount();
		double[][] buffer = new double[channels][];
		for (int c = 0; c < channels; c++) buffer[c] = getChannelArray(c);

		try (WavFile wav = WavFile.newWavFile(file, channels, frames, defaultBits, sampleRate, rootNote)) {
			wav.writeFrames(buffer, 0, frames);
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Reads a WAV file.
	 *
	 * @throws IOException if the file cannot be read or is not a WAV file
	 */
	public static WaveData load(File file) throws IOException {
		try (WavFile wav = WavFile.openWavFile(file)) {
			int channels = wav.getNumChannels();
			long count = wav.getNumFrames();
			if (count > Integer.MAX_VALUE / Math.max(1, channels)) {
				throw new IOException(file + " is too long to load");
			}

			int frames = (int) count;
			double[][] buffer = new double[channels][frames];
			int read = 0;
			while (read < frames) {
				int n = wav.readFrames(buffer, read, frames - read);
				if (n <= 0) break;
				read += n;
			}

			if (wav.getSampleRate() <= 0) throw new IOException(file + " has no sample rate");

			PackedCollection data = new PackedCollection(channels, read);
			for (int c = 0; c < channels; c++) {
				data.setMem(c * read, read == frames ? buffer[c] : Arrays.copyOf(buffer[c], read));
			}

			return new WaveData(data, (int) wav.getSampleRate());
		}
	}

	/** Releases the samples. */
	@Override
	public void destroy() {
		data.destroy();
	}
}
