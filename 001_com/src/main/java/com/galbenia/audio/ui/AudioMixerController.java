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

/**
 * JavaFX controller for the mixer panel, handling stream management,
 * audio recording, and visualization.
 *
 * <p>This controller connects the JavaFX UI with the audio backend:</p>
 * <ul>
 *   <li>Stream management via {@link AudioStreamManager}</li>
 *   <li>Recording via {@link AudioRecordingManager}</li>
 *   <li>Visualization via {@link AudioView}</li>
 * </ul>
 *
 * <h3>Supported FXML Fields</h3>
 * <ul>
 *   <li>{@link #top} - Top pane for the mixer UI</li>
 * </ul>
 *
 * @see AudioView
 * @see AudioStreamManager
 */
public class AudioMixerController implements FXController, LibraryFeatures {
	/** Timing metric for controller operations. */
	public static TimingMetric timing = AudioScene.console.timing("mixerController");

	@FXML
	private Pane top;

	/** The stream manager for audio playback. */
	private AudioStreamManager manager;

	/** The active stream identifier. */
	private String stream;

	/** The recording manager for audio capture. */
	private AudioRecordingManager recording;

	/** The audio visualization view. */
	private AudioView audioView;

	/** Reference to the library controller. */
	private LibraryController library;

	/**
	 * Returns the top pane containing the mixer UI.
	 *
	 * @return The top pane layout
	 */
	@Override
	public Pane getTop() { return top; }

	/**
	 * Prepares the controller with the given stream manager and configuration.
	 *
	 * @param scene The audio scene
	 * @param sgen The stream manager
	 * @param stream The stream identifier
	 * @param playerCount The number of players
	 */
	public void prepare(AudioScene<?> scene, AudioStreamManager sgen, String stream, int playerCount) {
		this.manager = sgen;
		this.stream = stream;

		// Each prepare call creates a fresh recording manager and view, dropping any previous
		// ones.
		LibraryDestination destination = new LibraryDestination("recordings", true);
		recording = new AudioRecordingManager(destination);
		// The view is built from the getters, so the manager and recording fields must be assigned
		// above first; moving this line earlier would hand the view nulls.
		audioView = new AudioView(scene, getAudioStreamManager(), getRecordingManager(), stream, playerCount);
		// Playback errors are turned into a user-facing error dialog rather than propagated.
		audioView.setErrorHandler(me -> displayError("Error attempting to play media: " + me.getMessage()));
	}

	/**
	 * Returns the audio stream manager.
	 *
	 * @return The stream manager
	 */
	public AudioStreamManager getAudioStreamManager() { return manager; }

	/**
	 * Returns the recording manager.
	 *
	 * @return The recording manager
	 */
	public AudioRecordingManager getRecordingManager() { return recording; }

	/**
	 * Returns the active stream identifier.
	 *
	 * @return The stream ID
	 */
	public String getAudioStream() { return stream; }

	/**
	 * Starts the controller with the given library.
	 *
	 * @param library The library controller
	 */
	public void start(LibraryController library) {
		// The library is stored before the view is wired to it; start must run after prepare,
		// since getAudioView is null until then.
		this.library = library;
		getAudioView().init();
		// Method references defer the lookup, so the view always sees the library controller's
		// current library rather than a snapshot.
		getAudioView().setLibrary(library::getLibrary);
		getAudioView().setLibrarySelectInTree(library::selectInTree);
	}

	/**
	 * Returns a listener for application quit events.
	 *
	 * @return The quit listener
	 */
	public BooleanSupplier getQuitListener() {
		return () -> {
			// Recording is stopped before the prompt so nothing is still being written when
			// recordings may be cleared.
			recording.stopRecording();

			if (confirm("Would you like to save space by clearing all recordings?")) {
				recording.clearRecordings();
			}

			// Always returns true, so the recordings prompt never blocks quitting whichever answer
			// is given.
			return true;
		};
	}

	/**
	 * Returns recorded wave data.
	 *
	 * @param key The recording key
	 * @param group Group flag passed to the recording manager
	 * @return The wave data
	 */
	public WaveData getRecording(String key, boolean group) {
		// Both the fetch and the conversion to WaveData are counted in the "getRecording" timing.
		return timing.measure("getRecording", () -> {
			List<Audio.WaveDetailData> data = recording.getRecording(key, group);
			return AudioLibraryPersistence.toWaveData(data);
		});
	}

	/**
	 * Returns the sample mixer for the active stream.
	 *
	 * @return The sample mixer
	 */
	public SampleMixer getMixer() { return manager.getMixer(stream); }

	/**
	 * Returns the audio visualization view.
	 *
	 * @return The audio view
	 */
	public AudioView getAudioView() { return audioView; }
}
