/*
 * A sound together with its frequency analysis: the library makes one when the details of a
 * selected sound are ready, so the spatial view can draw the analysis while the player and the
 * scene get the sound itself (as SoundData, or as a provider a scene note can play).
 */
package org.galbenia.spatial.series;

import java.util.Objects;

import org.galbenia.audio.data.DynamicWaveDataProvider;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SpatialWaveDetails;

/**
 * The frequency analysis of a sound, carrying the sound it was made from.
 */
public class SoundDataTimeseries extends SpatialWaveDetails {
	private final SoundData soundData;

	/**
	 * @param soundData the sound
	 * @param details   the details (with the frequency analysis) of the sound
	 */
	public SoundDataTimeseries(SoundData soundData, WaveDetails details) {
		super(details);
		this.soundData = soundData;
	}

	/** The sound. */
	public SoundData getSoundData() { return soundData; }

	/**
	 * A provider of the sound's audio: its file when it has one, else its audio in memory under
	 * its key (or, with no key, the details' identifier); null when the sound has neither.
	 */
	public WaveDataProvider getProvider() {
		if (soundData == null) return null;
		if (soundData.getFile() == null && soundData.getData() != null && soundData.getKey() == null) {
			return new DynamicWaveDataProvider(getKey(), soundData.getData());
		}

		return soundData.toProvider();
	}

	/**
	 * Equal to a timeseries of the same details and sound (the same file and key, or the same
	 * audio in memory), so that selecting a sound again is seen as no change.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SoundDataTimeseries other) || !Objects.equals(getKey(), other.getKey())) return false;
		if (soundData == null || other.soundData == null) return soundData == other.soundData;
		return Objects.equals(soundData.getFile(), other.soundData.getFile())
				&& Objects.equals(soundData.getKey(), other.soundData.getKey())
				&& soundData.getData() == other.soundData.getData();
	}

	@Override
	public int hashCode() {
		return Objects.hash(getKey(), soundData == null ? null : soundData.getFile());
	}
}
