/*
 * What the library knows about one sound, under its identifier: the sample rate and the channel
 * and frame counts; optionally the audio itself; a frequency analysis (a grid of channels by
 * frames by bins at a frame rate); the features of each feature model, by model identifier; the
 * tags of each tag model and vocabulary version; a user-assigned rank; and whether the details
 * are kept in the library's store. Features and tags of models other than the one kept can be
 * measured and removed, which is what library cleanup does.
 */
package org.galbenia.audio.data;

import io.galbenia.collect.TraversalPolicy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.galbenia.collect.PackedCollection;

/**
 * Details of one sound.
 */
public class WaveDetails {
	private final String identifier;
	private int sampleRate;
	private int channelCount;
	private int frameCount;
	private PackedCollection data;

	private double freqSampleRate;
	private int freqChannelCount;
	private int freqBinCount;
	private int freqFrameCount;
	private PackedCollection freqData;

	private final Map<String, WaveFeatures> features = new ConcurrentHashMap<>();
	private final Map<TagModelVersion, WaveTags> tags = Collections.synchronizedMap(new LinkedHashMap<>());
	private Double rank;
	private boolean persistent = true;

	/** Details of the sound with the given identifier, with no sample rate yet. */
	public WaveDetails(String identifier) {
		this(identifier, 0);
	}

	/** Details of the sound with the given identifier, at the given sample rate. */
	public WaveDetails(String identifier, int sampleRate) {
		this.identifier = Objects.requireNonNull(identifier, "identifier");
		this.sampleRate = sampleRate;
	}

	/** The identifier of the sound. */
	public String getIdentifier() { return identifier; }

	public int getSampleRate() { return sampleRate; }
	public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }

	public int getChannelCount() { return channelCount; }
	public void setChannelCount(int channelCount) { this.channelCount = channelCount; }

	/** The number of frames of the sound. */
	public int getFrameCount() { return frameCount; }
	public void setFrameCount(int frameCount) { this.frameCount = frameCount; }

	/** The audio samples, [channels, frames], or null when they are not held. */
	public PackedCollection getData() { return data; }
	public void setData(PackedCollection data) { this.data = data; }

	/**
	 * The held audio as {@link WaveData}, or null when no audio is held.
	 */
	public WaveData getWaveData() {
		if (data == null) return null;

		int channels = Math.max(1, channelCount);
		int frames = data.getMemLength() / channels;
		return new WaveData(data.reshape(channels, frames), sampleRate);
	}

	/** Frames per second of the frequency analysis. */
	public double getFreqSampleRate() { return freqSampleRate; }
	public void setFreqSampleRate(double freqSampleRate) { this.freqSampleRate = freqSampleRate; }

	public int getFreqChannelCount() { return freqChannelCount; }
	public void setFreqChannelCount(int freqChannelCount) { this.freqChannelCount = freqChannelCount; }

	public int getFreqBinCount() { return freqBinCount; }
	public void setFreqBinCount(int freqBinCount) { this.freqBinCount = freqBinCount; }

	public int getFreqFrameCount() { return freqFrameCount; }
	public void setFreqFrameCount(int freqFrameCount) { this.freqFrameCount = freqFrameCount; }

	/**
	 * The frequency analysis: magnitudes laid out channel by channel, each channel frame by
	 * frame, each frame bin by bin; null when there is none.
	 */
	public PackedCollection getFreqData() { return freqData; }
	public void setFreqData(PackedCollection freqData) { this.freqData = freqData; }

	/**
	 * The frequency analysis of one channel, a view of shape [frames, bins], or null when there
	 * is none.
	 */
	public PackedCollection getFreqData(int channel) {
		if (freqData == null) return null;
		if (channel < 0 || channel >= freqChannelCount) {
			throw new IndexOutOfBoundsException("Channel " + channel + " of " + freqChannelCount);
		}

		int size = freqFrameCount * freqBinCount;
		return freqData.range(new TraversalPolicy(freqFrameCount, freqBinCount), channel * size);
	}

	/** The features of every model, by model identifier. */
	public Map<String, WaveFeatures> getFeatures() { return features; }

	/** The features of the given model, or null. */
	public WaveFeatures getFeatures(String modelIdentifier) {
		return modelIdentifier == null ? null : features.get(modelIdentifier);
	}

	/** Records features, replacing any of the same model. */
	public void putFeatures(WaveFeatures f) {
		features.put(f.getModelIdentifier(), f);
	}

	/** Whether features of any model other than the given one are held. */
	public boolean hasOtherModelFeatures(String keepModelIdentifier) {
		return features.keySet().stream().anyMatch(k -> !k.equals(keepModelIdentifier));
	}

	/** Removes (and releases) the features of every model other than the given one. */
	public void removeOtherModelFeatures(String keepModelIdentifier) {
		features.entrySet().removeIf(e -> {
			if (e.getKey().equals(keepModelIdentifier)) return false;
			e.getValue().destroy();
			return true;
		});
	}

	/** The bytes held by the features of models other than the given one. */
	public long otherModelByteLength(String keepModelIdentifier) {
		return features.entrySet().stream()
				.filter(e -> !e.getKey().equals(keepModelIdentifier))
				.mapToLong(e -> e.getValue().byteLength())
				.sum();
	}

	/** The tags of the given model and vocabulary version, or null. */
	public WaveTags getTags(TagModelVersion version) {
		return version == null ? null : tags.get(version);
	}

	/** Every set of tags held, by the version that produced it. */
	public Map<TagModelVersion, WaveTags> getAllTags() { return tags; }

	/** Records tags, replacing any of the same version. */
	public void putTags(WaveTags waveTags) {
		tags.put(waveTags.getVersion(), waveTags);
	}

	/** Whether tags of any version other than the given one are held. */
	public boolean hasOtherModelTags(TagModelVersion keep) {
		return otherModelTagCount(keep) > 0;
	}

	/** Removes the tags of every version other than the given one. */
	public void removeOtherModelTags(TagModelVersion keep) {
		synchronized (tags) {
			tags.keySet().removeIf(v -> !v.equals(keep));
		}
	}

	/** The number of tag sets of versions other than the given one. */
	public int otherModelTagCount(TagModelVersion keep) {
		synchronized (tags) {
			return (int) tags.keySet().stream().filter(v -> !v.equals(keep)).count();
		}
	}

	/** The rank the user gave this sound, or null when unranked. */
	public Double getRank() { return rank; }
	public void setRank(Double rank) { this.rank = rank; }

	/** Whether these details are kept in the library's store. */
	public boolean isPersistent() { return persistent; }
	public void setPersistent(boolean persistent) { this.persistent = persistent; }

	@Override
	public String toString() {
		return "WaveDetails[" + identifier + ", " + frameCount + " frames at " + sampleRate + " Hz]";
	}
}
