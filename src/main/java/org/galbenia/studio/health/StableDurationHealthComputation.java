/*
 * Rates rendered audio by how long it stays healthy. Audio is healthy until its first clipped
 * sample (a magnitude at or above the clip level); audio whose loudest sample stays under the
 * silence level is not healthy at all. The score is the healthy length over the length that was
 * asked for. Every rating also adds its render time to a running total, so the program can show
 * how many milliseconds of rendering one second of audio costs.
 */
package org.galbenia.studio.health;

import java.util.List;

import org.galbenia.audio.data.WaveData;

/**
 * The health computation that measures the stable (unclipped, audible) duration of a render.
 */
public class StableDurationHealthComputation {
	/** Magnitude at or above which a sample is clipped. */
	public static final double CLIP_LEVEL = 1.0;
	/** Peak magnitude under which a render counts as silent. */
	public static final double SILENCE_LEVEL = 1e-4;

	private static long totalGenerationTime;
	private static double totalGeneratedSeconds;

	private final int maxFrames;

	/**
	 * @param maxFrames the frames a render is asked for; a render healthy for all of them scores 1
	 */
	public StableDurationHealthComputation(int maxFrames) {
		if (maxFrames <= 0) throw new IllegalArgumentException("maxFrames must be positive");
		this.maxFrames = maxFrames;
	}

	/** The frames a render is asked for. */
	public int getMaxFrames() { return maxFrames; }

	/**
	 * Rates rendered audio.
	 *
	 * @param audio          the render: channels by frames
	 * @param output         the path of the render, or null
	 * @param stems          the paths of its stems, or null
	 * @param identifiers    identifiers of files kept beside it, or null
	 * @param generationTime milliseconds the render took
	 * @return the score
	 */
	public AudioHealthScore computeHealth(WaveData audio, String output, List<String> stems,
										  List<String> identifiers, long generationTime) {
		int frames = Math.min(audio.getFrameCount(), maxFrames);
		int stable = frames;
		double peak = 0.0;

		for (int c = 0; c < audio.getChannelCount(); c++) {
			double[] data = audio.getChannelArray(c);
			for (int i = 0; i < frames; i++) {
				double v = Math.abs(data[i]);
				if (v >= CLIP_LEVEL || Double.isNaN(v)) {
					stable = Math.min(stable, i);
					break;
				}
				if (i < stable) peak = Math.max(peak, v);
			}
		}

		if (peak < SILENCE_LEVEL) stable = 0;

		double seconds = stable / (double) audio.getSampleRate();
		record(generationTime, frames / (double) audio.getSampleRate());
		return new AudioHealthScore(stable / (double) maxFrames, seconds, output, stems, identifiers, generationTime);
	}

	/** Adds one render to the running totals. */
	private static synchronized void record(long generationTime, double seconds) {
		totalGenerationTime += generationTime;
		totalGeneratedSeconds += seconds;
	}

	/**
	 * Milliseconds of rendering per second of audio rated so far, or 0 before any render.
	 */
	public static synchronized double getGenerationTimePerSecond() {
		return totalGeneratedSeconds <= 0 ? 0.0 : totalGenerationTime / totalGeneratedSeconds;
	}
}
