/*
 * Tests recording in DAW mode: a stream whose recording line is the recording manager's records
 * what it plays while recording is on, split at silence into samples of one recording in the
 * recordings destination.
 */
package com.galbenia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.spatial.series.RecordedTimeseries;
import org.galbenia.studio.StreamingAudioPlayer;
import org.galbenia.studio.persistence.LibraryDestination;
import org.galbenia.studio.stream.AudioStreamManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests {@link AudioRecordingManager}.
 */
public class AudioRecordingManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aRecordingIsSplitAtSilence() throws Exception {
		AudioRecordingManager recording = new AudioRecordingManager(
				new LibraryDestination(folder.newFolder("recordings"), "recordings", true));
		StreamingAudioPlayer stream = new AudioStreamManager(0, 44100).createStream("daw", 1,
				recording.getRecordingLine(), StreamingAudioPlayer.OutputMode.SHARED);

		// 0.5 s of sound, 0.5 s of silence (more than the quarter second that splits), 0.5 s of sound.
		PackedCollection data = new PackedCollection(1, 66150);
		for (int i = 0; i < 66150; i++) data.setMem(i, i < 22050 || i >= 44100 ? 0.5 : 0.0);
		stream.getPlayer().load(0, new WaveData(data, 44100));
		stream.getPlayer().play();

		recording.startRecording();
		assertTrue(recording.isRecording());
		for (int i = 0; i < 64; i++) stream.pump(); // 65536 frames, up to the sample's end
		recording.stopRecording();
		assertFalse(recording.isRecording());

		List<RecordedTimeseries> recordings = recording.getRecordings();
		assertEquals(1, recordings.size());
		assertEquals(2, recordings.get(0).getChildren().size());
	}
}
