/*
 * Turns a note node into a layered frequency timeseries. The constructor keeps the names of the
 * node's children as layer keys, and initDetails later resolves each key through the audio library
 * into wave details. Until initDetails runs, getLayerCount reports zero layers.
 */
package com.galbenia.audio.pattern;

import io.galbenia.uml.Named;

import java.util.List;
import java.util.Optional;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.music.notes.PatternNoteNode;
import org.galbenia.spatial.FrequencyTimeseries;
import org.galbenia.spatial.FrequencyTimeseriesAdapter;
import org.galbenia.spatial.SpatialWaveDetails;

public class PatternNoteTimeseries extends FrequencyTimeseriesAdapter {
	private List<String> layers;
	private List<SpatialWaveDetails> details;

	public PatternNoteTimeseries(PatternNoteNode note) {
		this.layers = note.getChildren().stream().map(Named::getName).toList();
	}

	/**
	 * Keys with no library details are dropped, so layer indexes follow this filtered list, not
	 * the children's order.
	 */
	public void initDetails(AudioLibrary library) {
		this.details = layers.stream()
				.map(key -> library.getDetailsForFileNow(key).map(SpatialWaveDetails::new))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.toList();
	}

	@Override
	public int getLayerCount() {
		return details == null ? 0 : details.size();
	}

	@Override
	protected FrequencyTimeseries getDelegate(int layer) {
		return details.get(layer);
	}

	@Override
	public String getKey() {
		return null;
	}
}
