/*
 * A WaveDataProvider whose audio is resynthesised from the frequency analysis of WaveDetails that
 * hold no audio (a drawing, for instance). The analysis is read as WaveDetailsFactory lays it
 * out: band b of n covers b/n to (b+1)/n of the range up to half the sample rate, and frame f is
 * centred on sample f × sampleRate / freqSampleRate. Each band becomes one sinusoid at the band's
 * centre frequency, with the band's magnitude as its amplitude, interpolated linearly between
 * frame centres and held before the first and after the last. Each band starts at a fixed phase
 * of its own, so that many bands together do not pile up into clicks. The audio is rendered on
 * each get: frameCount frames at the details' sample rate, one channel per analysed channel.
 */
package org.galbenia.audio.data;

import java.util.Arrays;

import org.galbenia.collect.PackedCollection;

/**
 * Supplies audio resynthesised from the frequency analysis of {@link WaveDetails}.
 */
public class FrequencyWaveDataProvider implements WaveDataProvider {
	private final WaveDetails details;

	/** A provider of the audio of the details' frequency analysis. */
	public FrequencyWaveDataProvider(WaveDetails details) {
		this.details = details;
	}

	/** The identifier of the details. */
	@Override
	public String getKey() { return details.getIdentifier(); }

	@Override
	public int getSampleRate() { return details.getSampleRate(); }

	@Override
	public int getCount() { return details.getFrameCount(); }

	@Override
	public int getChannelCount() { return details.getFreqChannelCount(); }

	/** The resynthesised audio, [channels, frameCount], at the details' sample rate. */
	@Override
	public WaveData get() {
		int channels = details.getFreqChannelCount();
		int bins = details.getFreqBinCount();
		int freqFrames = details.getFreqFrameCount();
		int frames = details.getFrameCount();
		double hop = details.getSampleRate() / details.getFreqSampleRate();
		double[] freq = details.getFreqData().toArray(0, channels * freqFrames * bins);

		PackedCollection out = new PackedCollection(channels, frames);
		double[] samples = new double[frames];
		for (int c = 0; c < channels; c++) {
			Arrays.fill(samples, 0.0);
			for (int b = 0; b < bins; b++) {
				int first = c * freqFrames * bins + b;
				boolean silent = true;
				for (int f = 0; f < freqFrames && silent; f++) silent = freq[first + f * bins] == 0.0;
				if (silent) continue;

				// The centre, (b + 0.5) / bins of the Nyquist frequency, in radians per sample.
				double w = Math.PI * (b + 0.5) / bins;
				double phase = Math.PI * b * b / bins;
				for (int i = 0; i < frames; i++) {
					double pos = Math.min(i / hop, freqFrames - 1);
					int f = (int) pos;
					double from = freq[first + f * bins];
					double to = freq[first + Math.min(f + 1, freqFrames - 1) * bins];
					samples[i] += (from + (pos - f) * (to - from)) * Math.sin(w * i + phase);
				}
			}
			out.setMem(c * frames, samples);
		}

		return new WaveData(out, details.getSampleRate());
	}
}
