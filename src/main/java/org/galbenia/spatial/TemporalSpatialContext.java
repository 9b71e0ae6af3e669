/*
 * Maps a point of a timeseries (a time, a channel, a layer and a frequency in [0, 1]) to a
 * position in the spatial view, and back. Time runs along x: the context's duration is spread
 * over TIME_SPACING, or, with no duration set, each time unit takes DEFAULT_TIME_SPACING. Channels
 * stack along y; in a spatial-frequency context each channel row also spreads the frequency over
 * FREQUENCY_SPACING, otherwise frequency does not move a value. Layers stack along z. The time unit
 * is set by the seconds-to-time scale: 1 for seconds, 1 / (measure duration) for measures.
 */
package org.galbenia.spatial;

import java.util.function.DoubleSupplier;
import java.util.function.DoubleUnaryOperator;

import org.galbenia.algebra.Vector;

/**
 * The mapping between timeseries coordinates and positions in the spatial view.
 */
public class TemporalSpatialContext {
	/** The width along x that the whole duration spans. */
	public static final double TIME_SPACING = 360.0;

	/** The width along x of one time unit when no duration is set. */
	public static final double DEFAULT_TIME_SPACING = 10.0;

	/** The height along y that frequencies 0 to 1 span in a spatial-frequency context. */
	public static final double FREQUENCY_SPACING = 60.0;

	/** The gap along y between channel rows. */
	public static final double CHANNEL_SPACING = 10.0;

	/** The distance along z between layers. */
	public static final double LAYER_SPACING = 10.0;

	private final DoubleSupplier secondsToTimeScale;
	private final boolean spatialFrequency;
	private double duration;

	/** A context in seconds in which frequency does not move values. */
	public TemporalSpatialContext() {
		this(() -> 1.0, false);
	}

	/**
	 * @param secondsToTimeScale how many time units one second makes (read on each conversion, so
	 *                           it may follow a changing tempo)
	 * @param spatialFrequency   whether frequency is placed along y
	 */
	public TemporalSpatialContext(DoubleSupplier secondsToTimeScale, boolean spatialFrequency) {
		this.secondsToTimeScale = secondsToTimeScale;
		this.spatialFrequency = spatialFrequency;
	}

	/** Whether frequency is placed along y. */
	public boolean isSpatialFrequency() { return spatialFrequency; }

	/** Converts seconds to the context's time units. */
	public DoubleUnaryOperator getSecondsToTime() {
		return seconds -> seconds * secondsToTimeScale.getAsDouble();
	}

	/** Converts the context's time units to seconds. */
	public DoubleUnaryOperator getTimeToSeconds() {
		return time -> time / secondsToTimeScale.getAsDouble();
	}

	/** The duration spread over {@link #TIME_SPACING}, in time units; 0 when not set. */
	public double getDuration() { return duration; }

	/** Sets the duration, in time units, that spans {@link #TIME_SPACING}. */
	public void setDuration(double duration) { this.duration = duration; }

	/** Sets the duration, given in seconds. */
	public void setDurationSeconds(double seconds) {
		setDuration(getSecondsToTime().applyAsDouble(seconds));
	}

	/** The width along x of one time unit. */
	protected double timeSpacing() {
		return duration > 0 ? TIME_SPACING / duration : DEFAULT_TIME_SPACING;
	}

	/** The height along y of one channel row. */
	protected double channelSpacing(boolean spatialFrequency) {
		return spatialFrequency ? FREQUENCY_SPACING + CHANNEL_SPACING : CHANNEL_SPACING;
	}

	/**
	 * The position of a point, with frequency placed along y if this is a spatial-frequency
	 * context.
	 *
	 * @param time      the time, in time units
	 * @param channel   the channel row
	 * @param layer     the layer
	 * @param frequency the frequency, from 0 to 1
	 */
	public Vector position(double time, double channel, double layer, double frequency) {
		return position(time, channel, layer, frequency, spatialFrequency);
	}

	/**
	 * The position of a point, placing frequency along y when {@code spatialFrequency} is set.
	 */
	public Vector position(double time, double channel, double layer, double frequency,
						   boolean spatialFrequency) {
		double y = channel * channelSpacing(spatialFrequency);
		if (spatialFrequency) y += frequency * FREQUENCY_SPACING;
		return new Vector(time * timeSpacing(), y, layer * LAYER_SPACING);
	}

	/**
	 * The point at a position: the reverse of {@link #position(double, double, double, double)},
	 * with the time given in seconds and the channel taken as the row the position falls in.
	 * Outside a spatial-frequency context the frequency is 0.
	 */
	public Coordinates inverse(Vector position) {
		double time = getTimeToSeconds().applyAsDouble(position.getX() / timeSpacing());
		double layer = position.getZ() / LAYER_SPACING;

		double rowHeight = channelSpacing(spatialFrequency);
		double channel = Math.floor(position.getY() / rowHeight);
		double frequency = spatialFrequency ?
				(position.getY() - channel * rowHeight) / FREQUENCY_SPACING : 0.0;
		return new Coordinates(time, channel, layer, frequency);
	}

	/** The time, in seconds, at a position. */
	public double seconds(Vector position) {
		return inverse(position).time();
	}

	/**
	 * A point of a timeseries.
	 *
	 * @param time      the time, in seconds
	 * @param channel   the channel row
	 * @param layer     the layer
	 * @param frequency the frequency, from 0 to 1
	 */
	public record Coordinates(double time, double channel, double layer, double frequency) { }
}
