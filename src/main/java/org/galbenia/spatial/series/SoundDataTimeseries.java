/*
 * A sound together with its frequency analysis: the library makes one when the details of a
 * selected sound are ready, so the spatial view can draw the analysis while the player and the
 * scene get the sound itself (as SoundData, or as a provider a scene note can play).
 */
package org.galbenia.spatial.series;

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
}
