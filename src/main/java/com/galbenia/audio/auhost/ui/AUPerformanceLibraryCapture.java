/*
 * Turns one recorded AudioUnit take into a stored library pattern. Recording is delegated to an
 * AUPerformanceCaptureCoordinator: start arms a take on a loaded plugin instance, and stopAndSave
 * stops it with the given timing. It converts the notes to pattern elements, collects the notes
 * whose pitch falls outside the melodic range, and saves non-empty results under a name the
 * library keeps unique. The outcome comes back as a SavedPerformance, which holds the raw capture,
 * the elements, the dropped notes and the stored name. Callers must call start before stopAndSave.
 */
package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUMidiRecording;
import com.galbenia.audio.auhost.AUMidiRecordingHost;
import com.galbenia.audio.auhost.AUPerformanceCaptureCoordinator;
import com.galbenia.audio.auhost.PerformanceTiming;
import com.galbenia.audio.mcp.UniquePatternSaveSink;
import com.galbenia.audio.ml.MidiToPatternConverter;
import com.galbenia.audio.ml.PlaceholderNoteAudioChoice;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.galbenia.audio.midi.MidiNotes;
import org.galbenia.music.midi.MidiNoteEvent;
import org.galbenia.music.pattern.PatternElement;

/**
 * Captures a single performance played into a host-loaded AudioUnit instrument and
 * stores it to the working library as a pattern.
 *
 * <p>This wires a {@link AUPerformanceCaptureCoordinator} to a
 * {@link UniquePatternSaveSink}. No {@code javafx} type is referenced; the
 * JavaFX-facing dialog is {@link AUPerformanceCaptureDialog}.</p>
 *
 * <p>The performance is converted to pattern elements and persisted with
 * {@link UniquePatternSaveSink#saveUnderAvailableName}.</p>
 *
 * <p><strong>Threading.</strong> {@link #stopAndSave} blocks while the take is
 * stopped and saved; call it from the capture worker rather than the JavaFX
 * thread.</p>
 */
public class AUPerformanceLibraryCapture {
	/** The name used when the caller does not supply one. */
	public static final String FALLBACK_NAME = "Performance";

	/**
	 * The coordinator owns the recording state, and this class adds only the conversion and the
	 * library save.
	 */
	private final AUPerformanceCaptureCoordinator coordinator;
	private final UniquePatternSaveSink library;

	/**
	 * @param host    the loaded-plugin host the recording is taken from
	 * @param library the library the performance is saved into
	 */
	public AUPerformanceLibraryCapture(AUMidiRecordingHost host, UniquePatternSaveSink library) {
		// Builds a fresh coordinator over the host, so each instance records its own takes.
		this(new AUPerformanceCaptureCoordinator(host), library);
	}

	/** Builds the capture over the given coordinator. */
	public AUPerformanceLibraryCapture(AUPerformanceCaptureCoordinator coordinator,
									   UniquePatternSaveSink library) {
		this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
		this.library = Objects.requireNonNull(library, "library");
	}

	/**
	 * Arms a take and returns the clock it stamps against. See
	 * {@link AUPerformanceCaptureCoordinator#start(String, boolean)}.
	 */
	public AUMidiRecording.Clock start(String pluginId, boolean connectMidiSources) throws IOException {
		return coordinator.start(pluginId, connectMidiSources);
	}

	/** Whether a take is currently being recorded. */
	public boolean isRecording() {
		return coordinator.isRecording();
	}

	/**
	 * Stops the take and stores it to the library as one pattern.
	 *
	 * @param timing      the take's tempo and time signature
	 * @param requestedName the name to save under, or {@code null} or blank for
	 *                      {@link #FALLBACK_NAME}; a colliding name is varied rather
	 *                      than overwritten
	 */
	public synchronized SavedPerformance stopAndSave(PerformanceTiming timing, String requestedName)
			throws IOException {
		// The timing is applied only at stop, so the tempo may be chosen after recording has
		// begun.
		AUPerformanceCaptureCoordinator.CapturedPerformance performance = coordinator.stop(timing);

		// Notes beyond the piano are dropped by the converter; report them rather
		// than losing them without trace.
		List<MidiNoteEvent> unstorable = performance.getNotes().stream()
				.filter(note -> !MidiToPatternConverter.isMelodicPitch(note.getPitch()))
				.collect(Collectors.toList());

		List<PatternElement> elements = performance.toPatternElements(
				new PlaceholderNoteAudioChoice(), true);
		// An empty take is not saved; the result carries a null name, so isSaved reports false.
		if (elements.isEmpty()) {
			return new SavedPerformance(performance, elements, unstorable, null);
		}

		// A null, empty or whitespace-only name falls back to FALLBACK_NAME.
		String name = requestedName == null || requestedName.isBlank() ? FALLBACK_NAME : requestedName;
		// The library returns the name it actually used, which may differ from the requested one
		// when that name is taken.
		String storedName = library.saveUnderAvailableName(name, elements);
		return new SavedPerformance(performance, elements, unstorable, storedName);
	}

	/** What a performance capture produced. */
	public static final class SavedPerformance {
		private final AUPerformanceCaptureCoordinator.CapturedPerformance performance;
		private final List<PatternElement> elements;
		private final List<MidiNoteEvent> unstorable;
		private final String name;

		SavedPerformance(AUPerformanceCaptureCoordinator.CapturedPerformance performance,
						 List<PatternElement> elements,
						 List<MidiNoteEvent> unstorable,
						 String name) {
			this.performance = performance;
			// Both lists are copied into unmodifiable lists, so later changes to the caller's
			// lists do not reach the result, and a null entry makes construction throw.
			this.elements = List.copyOf(elements);
			this.unstorable = List.copyOf(unstorable);
			this.name = name;
		}

		/** The raw capture. */
		public AUPerformanceCaptureCoordinator.CapturedPerformance getPerformance() {
			return performance;
		}

		/** The pattern elements the performance was converted to. */
		public List<PatternElement> getElements() {
			return elements;
		}

		/** The name it was saved under, or {@code null} if nothing was saved. */
		public String getName() {
			return name;
		}

		/** Whether the performance was written to the library. */
		public boolean isSaved() {
			return name != null;
		}

		/** Notes dropped because their pitch is outside the piano range. */
		public List<MidiNoteEvent> getUnstorableNotes() {
			return unstorable;
		}

		/** A user-facing description of any notes that could not be stored. */
		public String describeUnstorableNotes() {
			// Returns an empty string when nothing was dropped, so callers can append the result
			// without a check.
			if (unstorable.isEmpty()) return "";

			String names = unstorable.stream()
					.map(note -> MidiNotes.noteName(note.getPitch()))
					.collect(Collectors.joining(", "));
			// Two dropped notes produce "2 notes outside the piano range (…) could not be stored:
			// " followed by their names, comma-separated, and a closing period, with the bounds
			// rendered from MIDI numbers 21 and 108.
			return unstorable.size() + (unstorable.size() == 1 ? " note" : " notes")
					+ " outside the piano range ("
					+ MidiNotes.noteName(21)
					+ " to "
					+ MidiNotes.noteName(108)
					+ ") could not be stored: " + names + ".";
		}
	}
}
