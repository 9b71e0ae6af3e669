/*
 * Connects a mixer view to a stream manager and a recording store. prepare must run first: it
 * stores the manager and stream key, creates the recording manager and builds the AudioView from
 * them. start then gives the view the library controller's lookup and tree selection, and gives
 * the library the view's live playback handle, before the player is prepared. The quit listener
 * and getRecording work through the recording manager, and getMixer resolves the mixer for the
 * stored stream key.
 */
package com.galbenia.audio.ui;

import com.galbenia.audio.AudioRecordingManager;
import com.galbenia.audio.pattern.ui.LibraryController;
import com.galbenia.ui.FXController;

import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.fxml.FXML;
import javafx.scene.layout.Pane;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.WaveData;
import org.galbenia.io.TimingMetric;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.SampleMixer;
import org.galbenia.studio.persistence.AudioLibraryPersistence;
import org.galbenia.studio.persistence.LibraryDestination;
import org.galbenia.studio.stream.AudioStreamManager;

public class AudioMixerController implements FXController, LibraryFeatures {
	/**
	 * Shared by all instances. getRecording reports its duration under this metric with the key
	 * getRecording.
	 */
	public static TimingMetric timing = AudioScene.console.timing("mixerController");
	
	@FXML
	private Pane top;

	private AudioStreamManager manager;
	private String stream;

	private AudioRecordingManager recording;
	private AudioView audioView;

	private LibraryController library;

	@Override
	public Pane getTop() { return top; }

	public void prepare(AudioScene<?> scene, AudioStreamManager manager, String stream, int playerCount) {
		this.manager = manager;
		this.stream = stream;

		LibraryDestination recordingDestination = new LibraryDestination("recordings", true);
		this.recording = new AudioRecordingManager(recordingDestination);
		// The view reads the manager and recording manager through the getters, so both fields
		// must be assigned above first. Playback errors reach displayError carrying the exception
		// message.
		audioView = new AudioView(scene, getAudioStreamManager(), getRecordingManager(), stream, playerCount);
		audioView.setErrorHandler(e -> displayError("Error attempting to play media: " + e.getMessage()));
	}

	public AudioStreamManager getAudioStreamManager() { return manager; }
	public AudioRecordingManager getRecordingManager() { return recording; }

	public String getAudioStream() { return stream; }

	public void start(LibraryController library) {
		this.library = library;

		// The order is init first, then the library hooks. preparePlayer runs last, after the
		// library has received the live playback handle.
		getAudioView().init();
		getAudioView().setLibrary(library::getLibrary);
		getAudioView().setLibrarySelectInTree(library::selectInTree);
		library.setLivePlaybackHandle(getAudioView().getLivePlaybackHandle());
		getAudioView().preparePlayer();
	}

	public BooleanSupplier getQuitListener() {
		// Any active recording is stopped before the user is asked about clearing. The supplier
		// always returns true, so quitting goes ahead whatever the answer.
		return () -> {
			recording.stopRecording();
			if (confirm("Would you like to save space by clearing all recordings?")) {
				recording.clearRecordings();
			}

			return true;
		};
	}

	public WaveData getRecording(String key, boolean group) {
		 // The recording's wave detail entries for the key are converted to WaveData by the
		 // persistence layer, and the whole lookup is timed.
		 return timing.measure("getRecording", () -> {
			 List<Audio.WaveDetailData> data = recording.getRecording(key, group);
			 return AudioLibraryPersistence.toWaveData(data);
		 });
	}

	/**
	 * Looked up from the manager on every call. Calling this before prepare throws
	 * NullPointerException because the manager is still null.
	 */
	public SampleMixer getMixer() { return manager.getMixer(stream); }
	public AudioView getAudioView() { return audioView; }
}
