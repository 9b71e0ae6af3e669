/*
 * Records incoming audio into a library destination through a chain of output lines: samples
 * written to the detector pass into the wave-details line, which feeds the writer. startRecording
 * has the writer start a group, publishes a RecordedTimeseries for it, notifies the state
 * listeners and then activates the line. stopRecording undoes these steps. While recording, writer
 * callbacks open further groups and publish each stored sample as a child of the current group.
 * Saved recordings are read back as groups from the same destination.
 */
package com.galbenia.audio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.audio.line.SilenceDetectionOutputLine;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.spatial.series.RecordedTimeseries;
import org.galbenia.studio.persistence.AudioLibraryDataWriter;
import org.galbenia.studio.persistence.AudioLibraryPersistence;
import org.galbenia.studio.persistence.LibraryDestination;
import org.galbenia.studio.persistence.WaveDetailsOutputLine;
import org.galbenia.util.KeyUtils;

public class AudioRecordingManager implements ConsoleFeatures {
	/**
	 * Frame limit per group: 160 seconds at OutputLine.sampleRate. It is read once in the
	 * constructor, so changing it later does not affect an existing writer.
	 */
	public static int GROUP_LIMIT = OutputLine.sampleRate * 160;

	private LibraryDestination destination;

	private AudioLibraryDataWriter writer;
	private SilenceDetectionOutputLine detector;
	private WaveDetailsOutputLine line;

	private RecordedTimeseries timeseries;

	private Consumer<RecordedTimeseries> recordingListener;
	private List<Consumer<Boolean>> recordingStateListeners;

	public AudioRecordingManager(LibraryDestination recordingDestination) {
		this.destination = recordingDestination;

		writer = new AudioLibraryDataWriter(getDestination());

		line = new WaveDetailsOutputLine(writer);
		detector = new SilenceDetectionOutputLine(line);
		// The line asks the detector, which wraps it, whether the current audio is silence.
		line.setSilenceDetector(detector::isSilence);

		writer.setGroupFrameLimit(GROUP_LIMIT);
		// Each time the writer asks for a new group key, a new group timeseries replaces the
		// current one and is published. setRecording returns its key to the writer.
		writer.setGroupKeyProvider(() -> setRecording(new RecordedTimeseries(KeyUtils.generateKey(), true)));
		// Each stored sample becomes a child of the current group, if there is one, and is also
		// published on its own.
		writer.setSampleListener(key -> {
			RecordedTimeseries sample = new RecordedTimeseries(key);
			if (timeseries != null) {
				timeseries.getChildren().add(sample);
			}
			publish(sample);
		});

		recordingStateListeners = new ArrayList<>();
	}

	protected LibraryDestination getDestination() { return destination; }

	/** Returns the {@link OutputLine} that streams incoming samples into the recording. */
	public OutputLine getRecordingLine() {
		return detector;
	}

	public Consumer<RecordedTimeseries> getRecordingListener() {
		return recordingListener;
	}

	public void setRecordingListener(Consumer<RecordedTimeseries> recordingListener) {
		this.recordingListener = recordingListener;
	}

	public void addRecordingStateListener(Consumer<Boolean> listener) {
		recordingStateListeners.add(listener);
	}

	/**
	 * Builds one group per persisted key, with its samples as children. On IOException it prints
	 * the trace and returns an empty, immutable list.
	 */
	public List<RecordedTimeseries> getRecordings() {
		try {
			List<RecordedTimeseries> recordings = new ArrayList<>();

			AudioLibraryPersistence.listRecordingsGrouped(getDestination(), false)
					.forEach((key, samples) ->  {
						RecordedTimeseries group = new RecordedTimeseries(key, true);
						samples.stream().map(RecordedTimeseries::new)
								.forEach(group.getChildren()::add);
						recordings.add(group);
					});

			return recordings;
		} catch (IOException e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	/**
	 * Unlike getRecordings, this returns null when loading fails.
	 */
	public List<Audio.WaveDetailData> getRecording(String key, boolean group) {
		try {
			return AudioLibraryPersistence.loadRecording(key, getDestination(), group);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isRecording() {
		return line.isActive();
	}

	public void clearRecordings() {
		getDestination().delete();
	}

	protected String setRecording(RecordedTimeseries timeseries) {
		this.timeseries = timeseries;
		publish();
		return timeseries.getKey();
	}

	protected void publish() {
		publish(timeseries);
	}

	protected void publish(RecordedTimeseries timeseries) {
		if (recordingListener != null) {
			recordingListener.accept(timeseries);
		}
	}

	/**
	 * The group is published and listeners are told before the line goes active. A listener that
	 * throws is logged and does not stop the others.
	 */
	public void startRecording() {
		if (isRecording()) return;

		setRecording(new RecordedTimeseries(writer.start(), true));
		recordingStateListeners.forEach(listener -> {
			try {
				listener.accept(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		line.setActive(true);
		log("Started recording " + timeseries.getKey());
	}

	/**
	 * The line is deactivated before the writer resets. The timeseries is cleared last so the log
	 * can still show its key.
	 */
	public void stopRecording() {
		if (!isRecording()) return;
		line.setActive(false);
		writer.reset();
		log("Stopped recording " + timeseries.getKey());
		recordingStateListeners.forEach(listener -> {
			try {
				listener.accept(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		timeseries = null;
	}
}
