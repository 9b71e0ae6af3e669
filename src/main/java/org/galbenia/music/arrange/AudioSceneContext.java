/*
 * What the rendering of patterns needs from a scene: its length in measures and frames, how a
 * position in measures maps to a frame and a duration in measures to seconds, which scale is in
 * force at a position, which channels are being rendered and the buffer the audio goes into.
 */
package org.galbenia.music.arrange;

import java.util.List;
import java.util.function.DoubleFunction;
import java.util.function.DoubleToIntFunction;
import java.util.function.DoubleUnaryOperator;

import org.galbenia.audio.tone.Scale;
import org.galbenia.collect.PackedCollection;
import org.galbenia.music.data.ChannelInfo;

/**
 * The timing, harmony and output of a pattern render.
 */
public class AudioSceneContext {
	private int measures;
	private int frames;
	private DoubleToIntFunction frameForPosition;
	private DoubleUnaryOperator timeForDuration;
	private DoubleFunction<Scale<?>> scaleForPosition;
	private List<ChannelInfo> channels;
	private PackedCollection destination;

	/** A context with nothing set. */
	public AudioSceneContext() { }

	/** The length in measures. */
	public int getMeasures() { return measures; }
	/** Sets the length in measures. */
	public void setMeasures(int measures) { this.measures = measures; }
	/** The length in frames. */
	public int getFrames() { return frames; }
	/** Sets the length in frames. */
	public void setFrames(int frames) { this.frames = frames; }
	/** Maps a position in measures to a frame. */
	public DoubleToIntFunction getFrameForPosition() { return frameForPosition; }
	/** Sets the map from positions to frames. */
	public void setFrameForPosition(DoubleToIntFunction f) { this.frameForPosition = f; }
	/** Maps a duration in measures to seconds. */
	public DoubleUnaryOperator getTimeForDuration() { return timeForDuration; }
	/** Sets the map from durations to seconds. */
	public void setTimeForDuration(DoubleUnaryOperator f) { this.timeForDuration = f; }
	/** The scale in force at a position. */
	public DoubleFunction<Scale<?>> getScaleForPosition() { return scaleForPosition; }
	/** Sets the scale in force at each position. */
	public void setScaleForPosition(DoubleFunction<Scale<?>> f) { this.scaleForPosition = f; }
	/** The channels rendered. */
	public List<ChannelInfo> getChannels() { return channels; }
	/** Sets the channels rendered. */
	public void setChannels(List<ChannelInfo> channels) { this.channels = channels; }
	/** The first channel rendered, or null. */
	public ChannelInfo getChannel() { return channels == null || channels.isEmpty() ? null : channels.get(0); }
	/** The buffer the audio is added into. */
	public PackedCollection getDestination() { return destination; }
	/** Sets the buffer the audio is added into. */
	public void setDestination(PackedCollection destination) { this.destination = destination; }
}
