/*
 * Holds an immutable, validated tempo, tick resolution and meter. It converts sample durations
 * into ticks and tick counts into whole measures. The constructor rejects non-positive values,
 * which keeps the divisor in measuresCovering above zero. atTempo fills in 480 ticks per beat and
 * 4 beats per measure.
 */
package com.galbenia.audio.auhost;

/**
 * Musical timing context: tempo, tick resolution and meter.
 *
 * <p>{@code PerformanceTiming} captures that context once so every downstream conversion —
 * sample duration to ticks, measure count — uses identical values.</p>
 *
 * <p>This type is pure musical and temporal: it carries no reference to any streaming or
 * live-performance session infrastructure.</p>
 */
public final class PerformanceTiming {

	/** Default ticks per beat (pulses-per-quarter-note resolution). */
	public static final int DEFAULT_TICKS_PER_BEAT = 480;

	/** Default beats per measure (4/4 time). */
	public static final int DEFAULT_BEATS_PER_MEASURE = 4;

	/** Tempo in beats per minute. */
	private final double bpm;

	/** Timeline resolution in ticks per beat. */
	private final int ticksPerBeat;

	/** Meter numerator as beats per measure. */
	private final int beatsPerMeasure;

	/**
	 * Creates a timing context.
	 *
	 * @param bpm tempo in beats per minute; must be positive
	 * @param ticksPerBeat timeline resolution in ticks per beat; must be positive
	 * @param beatsPerMeasure meter numerator in beats per measure; must be positive
	 */
	public PerformanceTiming(double bpm, int ticksPerBeat, int beatsPerMeasure) {
		if (bpm <= 0) throw new IllegalArgumentException("bpm must be positive, got " + bpm);
		if (ticksPerBeat <= 0) throw new IllegalArgumentException("ticksPerBeat must be positive, got " + ticksPerBeat);
		if (beatsPerMeasure <= 0) throw new IllegalArgumentException("beatsPerMeasure must be positive, got " + beatsPerMeasure);
		this.bpm = bpm;
		this.ticksPerBeat = ticksPerBeat;
		this.beatsPerMeasure = beatsPerMeasure;
	}

	/** Creates a timing context at {@code bpm} with default resolution and meter. */
	public static PerformanceTiming atTempo(double bpm) {
		return new PerformanceTiming(bpm, DEFAULT_TICKS_PER_BEAT, DEFAULT_BEATS_PER_MEASURE);
	}

	/** Returns the tempo in beats per minute. */
	public double getBpm() { return bpm; }

	/** Returns the timeline resolution in ticks per beat. */
	public int getTicksPerBeat() { return ticksPerBeat; }

	/** Returns the meter numerator in beats per measure. */
	public int getBeatsPerMeasure() { return beatsPerMeasure; }

	/** Returns the number of ticks in one full measure. */
	public long ticksPerMeasure() { return (long) ticksPerBeat * beatsPerMeasure; }

	/**
	 * Returns the number of measures needed to cover the given tick count, never less than
	 * one.
	 *
	 * @param ticks total musical duration in ticks
	 * @return measures covering {@code ticks}, at least 1
	 */
	public int measuresCovering(long ticks) {
		// This is a ceiling division. At 480 ticks per beat in 4/4, a measure is 1920 ticks, so
		// 1921 ticks gives (1921 + 1919) / 1920 = 2 measures. Zero or negative tick counts come
		// out as 0 and are raised to 1.
		return (int) Math.max(1, (ticks + ticksPerMeasure() - 1) / ticksPerMeasure());
	}

	/**
	 * Converts a duration in samples at {@code sampleRate} to musical ticks at this timing.
	 *
	 * @param samples duration in samples
	 * @param sampleRate audio sample rate in Hz
	 * @return the equivalent duration in ticks
	 */
	public long ticksForSamples(long samples, double sampleRate) {
		// samples / sampleRate gives seconds, multiplying by bpm / 60 gives beats, and multiplying
		// by ticksPerBeat gives ticks, rounded to the nearest tick. For example, 44100 samples at
		// 44100 Hz and 120 bpm is 1 second, which is 2 beats, or 960 ticks at 480 per beat.
		return Math.round(samples / sampleRate * bpm / 60.0 * ticksPerBeat);
	}
}
