/*
 * Keeps loudness consistent across one batch. Each clip's RMS is checked against an absolute floor
 * and against the loudest clip kept so far; a quiet clip gets one more attempt with a new seed,
 * and the louder of the two is kept. One instance serves one batch, since loudest and retries
 * accumulate across calls.
 */
package com.galbenia.audio.generative.ui;

import java.util.function.LongFunction;
import java.util.function.LongSupplier;

import org.galbenia.audio.data.WaveData;

/**
 * Holds generated clips at a consistent level for a batch of outputs.
 *
 * <p>
 * An absolute floor catches mostly silent candidates, and a relative drop
 * below the loudest take in the batch catches the rest.
 * </p>
 */
public class BatchLevelGuard {
	/**
	 * RMS level (dBFS) below which a clip is considered quiet.
	 */
	public static final double FLOOR_DBFS = -40.0;

	/**
	 * Level (dB) a clip may fall below the loudest take already accepted in
	 * this batch before it is considered quiet.
	 */
	public static final double MAX_DROP_DB = 15.0;

	/**
	 * Linear RMS of the loudest kept clip; 0 until the first clip, which disables the relative
	 * check.
	 */
	private double loudest;
	private int retries;

	/**
	 * Generates a clip, and when it is quiet relative to what this guard has
	 * already kept, makes one more attempt from a fresh seed, keeping
	 * whichever is louder.
	 */
	public WaveData generate(LongFunction<WaveData> attempt, LongSupplier seeds) {
		WaveData clip = attempt.apply(seeds.getAsLong());
		double level = rms(clip);

		// With loudest RMS 0.5 (about -6 dBFS), a take at 0.05 (-26 dBFS) falls more than 15 dB
		// below and is retried.
		if (isQuiet(level)) {
			retries++;
			WaveData retry = attempt.apply(seeds.getAsLong());
			double retryLevel = rms(retry);
			if (retryLevel > level) {
				clip = retry;
				level = retryLevel;
			}
		}

		// Updated even when the kept clip is still quiet, so later clips are judged against it.
		loudest = Math.max(loudest, level);

		return clip;
	}

	public boolean isQuiet(double rms) {
		double db = dbfs(rms);
		// Strict comparison: an RMS of exactly 0.01 (-40 dBFS) is not below the floor.
		return db < FLOOR_DBFS
				|| (loudest > 0 && db < dbfs(loudest) - MAX_DROP_DB);
	}

	public int getRetries() { return retries; }

	public static double rms(WaveData clip) {
		double[] samples = clip.getData().toArray();
		// An empty clip reads as silence, which dbfs turns into -180 dB, always quiet.
		if (samples.length == 0) return 0.0;

		double sum = 0;
		for (double v : samples) sum += v * v;
		return Math.sqrt(sum / samples.length);
	}

	public static double dbfs(double level) {
		// The clamp gives silence -180 dB instead of negative infinity from log10(0).
		return 20.0 * Math.log10(Math.max(level, 1.0e-9));
	}
}
