/*
 * Tests of the sound and spatial hubs: a selection and a published slot reach every registered
 * listener, the play mode is remembered and passed on, a listener made with onSelected sees only
 * selections, a removed listener hears nothing more; the spatial hub publishes and clears a slot of
 * the spatial experience the main window registers, passes it the selection, and passes on
 * playback times.
 */
package org.galbenia.spatial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import com.galbenia.audio.ui.SpatioTemporalUserExperience;

import org.galbenia.audio.data.WaveDetails;
import org.galbenia.collect.PackedCollection;
import org.galbenia.space.Animation;
import org.galbenia.spatial.series.RecordedTimeseries;
import org.junit.Test;

public class SoundDataHubTest {

	/** Records every event it gets, one string per event. */
	private static class Recorder implements SoundDataListener {
		final List<String> events = new ArrayList<>();

		@Override
		public void selected(SoundData d) { events.add("selected " + d); }

		@Override
		public void published(int index, SoundData d) { events.add("published " + index + " " + d); }

		@Override
		public void setPlayMode(PlayMode mode) { events.add("mode " + mode); }
	}

	@Test
	public void selectionAndPlayModeReachListeners() {
		SoundDataHub hub = new SoundDataHub();
		Recorder a = new Recorder();
		Recorder b = new Recorder();
		List<SoundData> onlySelected = new ArrayList<>();
		hub.addListener(a);
		hub.addListener(b);
		hub.addListener(SoundDataListener.onSelected(onlySelected::add));

		SoundData kick = new SoundData("kick.wav");
		hub.selected(kick);
		hub.published(2, null);
		assertEquals(SoundDataListener.PlayMode.ALL, hub.getPlayMode());
		hub.setPlayMode(SoundDataListener.PlayMode.SELECTED);

		List<String> expected = List.of("selected kick.wav", "published 2 null", "mode SELECTED");
		assertEquals(expected, a.events);
		assertEquals(expected, b.events);
		assertEquals(List.of(kick), onlySelected);
		assertSame(kick, hub.getSelected());
		assertEquals(SoundDataListener.PlayMode.SELECTED, hub.getPlayMode());

		// The key toggle in the main window flips the mode through getPlayMode.
		hub.removeListener(b);
		boolean isAll = hub.getPlayMode() == SoundDataListener.PlayMode.ALL;
		hub.setPlayMode(isAll ? SoundDataListener.PlayMode.SELECTED : SoundDataListener.PlayMode.ALL);
		assertEquals("mode ALL", a.events.get(3));
		assertEquals(3, b.events.size());
	}

	@Test
	public void spatialHubPublishesAndClearsSlotsOfTheExperience() {
		SpatialDataHub hub = new SpatialDataHub();
		SpatioTemporalUserExperience experience =
				new SpatioTemporalUserExperience(new Animation<>(), new TemporalSpatialContext());
		hub.addDataListener(experience);
		hub.addSelectionListener(experience);
		List<Double> scans = new ArrayList<>();
		hub.addDataListener(new SpatialDataListener<>() {
			@Override
			public void published(SpatialData<SpatialTimeseries> data) { }

			@Override
			public void scan(double time) { scans.add(time); }
		});

		// One analysis frame with a single cell (5.0) above the threshold.
		WaveDetails wave = new WaveDetails("hit", 100);
		wave.setFreqSampleRate(10.0);
		wave.setFreqChannelCount(1);
		wave.setFreqFrameCount(1);
		wave.setFreqBinCount(2);
		PackedCollection data = new PackedCollection(2);
		data.setMem(0, 5.0, 0.0);
		wave.setFreqData(data);

		hub.publish(new SpatialData<>(0, new SpatialWaveDetails(wave)));
		SpatialGroup shown = experience.generateElements();
		// The empty selection group comes first, then slot 0 one depth gap (40) back.
		assertEquals(2, shown.getElements().size());
		SpatialGroup slot = (SpatialGroup) shown.getElements().get(1);
		assertEquals(40.0, slot.getPosition().getZ(), 1e-9);
		assertEquals(5.0, ((SpatialValue<?>) slot.getElements().get(0)).getValue(), 1e-9);

		hub.unpublish(0);
		assertEquals(1, experience.generateElements().getElements().size());

		RecordedTimeseries take = new RecordedTimeseries("take-1");
		hub.selected(take);
		assertSame(take, experience.getSelected());
		hub.scan(1.5);
		assertEquals(List.of(1.5), scans);
	}
}
