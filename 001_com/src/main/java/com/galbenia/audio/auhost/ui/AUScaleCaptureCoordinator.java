package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUCaptureStaging;
import com.galbenia.audio.auhost.AUHostManager;
import com.galbenia.audio.auhost.AUPluginInfo;
import com.galbenia.audio.auhost.pipeline.AuMidiDriver;
import com.galbenia.audio.auhost.pipeline.ChromaticLoopMidiSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.galbenia.audio.line.OutputLine;
import org.galbenia.audio.midi.MidiNotes;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.studio.persistence.AudioLayerPitch;
import org.apache.commons.io.FileUtils;

/**
 * Shared capture orchestration for scale-capture UIs.
 *
 * <p>This coordinator knows how to run a note-range capture plan against an
 * AU plugin and stage the results.</p>
 */
public class AUScaleCaptureCoordinator {

	/**
	 * Defaults span 36 to 84 inclusive, so a default plan captures 49 notes.
	 */
	public static final int DEFAULT_LOW_NOTE = 36;
	public static final int DEFAULT_HIGH_NOTE = 84;
	public static final int DEFAULT_VELOCITY = 100;
	public static final long DEFAULT_DURATION_MS = 1000;
	/**
	 * Bounds of the MIDI note number range.
	 */
	public static final int MIN_NOTE = 0;
	public static final int MAX_NOTE = 127;

	/**
	 * Result of a {@link #runCapturePlan capture run}: success and failure counts plus
	 * the staging session holding the captured samples.
	 */
	public static final class CaptureCounts {
		/** The staging session holding all captured samples. */
		public final AUCaptureStaging.StagingSession session;

		/** Samples captured successfully across all notes. */
		public final int captured;

		/** Samples attempted. */
		public final int attempted;

		/** Samples that failed (render or staging errors). */
		public final int failures;

		/** Whether capture stopped before every requested note was attempted. */
		public final boolean cancelled;

		CaptureCounts(AUCaptureStaging.StagingSession session,
					  int captured, int attempted, int failures, boolean cancelled) {
			this.session = session;
			this.captured = captured;
			this.attempted = attempted;
			this.failures = failures;
			this.cancelled = cancelled;
		}
	}

	/** Chromatic capture range and recording parameters. */
	public static final class ScaleConfig {
		/**
		 * @param low first MIDI note number to capture (inclusive)
		 * @param high last MIDI note number to capture (inclusive)
		 * @param velocity MIDI velocity used when triggering each note
		 * @param durationMs recording duration per note in milliseconds
		 */
		public ScaleConfig(int low,
						   int high,
						   int velocity,
						   int durationMs) {
			this.low = low;
			this.high = high;
			this.velocity = velocity;
			this.durationMs = durationMs;
		}

		public final int low;
		public final int high;
		public final int velocity;
		public final int durationMs;
	}

	/**
	 * Called on whichever thread runs the capture plan, once before and once after each note.
	 */
	@FunctionalInterface
	public interface CaptureProgressListener {
		/**
		 * completedNotes runs from 0 to totalNotes; status is null on the update sent after a note
		 * finishes.
		 */
		void update(int completedNotes, int totalNotes, String status);
	}

	/**
	 * Runs the capture plan, writes each captured WAV into the shared staging session,
	 * and returns success/failure counts plus the session. Iterates the chromatic range from
	 * {@code cfg.low} to {@code cfg.high} inclusive.
	 */
	public CaptureCounts runCapturePlan(AUHostManager manager,
										AUPluginInfo plugin,
										ScaleConfig cfg) throws IOException {
		// Defaults: no UI before rendering, no progress reporting, no cancellation.
		return runCapturePlan(manager, plugin, cfg, false, null, null);
	}

	/**
	 * Runs the capture plan with optional pre-render UI configuration and progress reporting.
	 *
	 * @param manager AU host used for loading, rendering and state capture
	 * @param plugin plugin being captured
	 * @param cfg chromatic capture configuration
	 * @param configureBeforeRender when true, opens the plugin UI before the first render
	 * @param progress optional progress listener for per-note status updates
	 * @param cancellation optional cancellation check polled between notes
	 * @return success/failure counts plus the staging session
	 * @throws IOException when the capture session cannot be initialized
	 */
	public CaptureCounts runCapturePlan(AUHostManager manager,
										AUPluginInfo plugin,
										ScaleConfig cfg,
										boolean configureBeforeRender,
										CaptureProgressListener progress,
										BooleanSupplier cancellation) throws IOException {
		// A fresh instance id per run keeps concurrent or repeated captures from sharing a loaded
		// plugin instance.
		String captureInstanceId = "capture_" + System.nanoTime();
		manager.loadPlugin(plugin.getIdentifier(), captureInstanceId);
		// The UI is opened before the session is created, so a UI failure leaves no staging
		// session behind.
		if (configureBeforeRender) {
			try {
				manager.showPluginUI(captureInstanceId, plugin.getIdentifier());
			} catch (IOException uiError) {
				try {
					// Unload here because the finally block below is not yet active, and a loaded
					// instance would otherwise leak.
					manager.unloadPlugin(captureInstanceId);
				} catch (IOException unloadError) {
					// The UI error is the primary failure.
				}
				throw uiError;
			}
		}

		// Counts the range inclusively, e.g. low 36 and high 84 give 49. If high is below low,
		// total is zero or negative and the loop never runs.
		int total = cfg.high - cfg.low + 1;
		AUCaptureStaging.StagingSession session;
		try {
			session = AUCaptureStaging.beginSession(plugin.getName());
		} catch (RuntimeException sessionError) {
			try {
				// The finally block below is not yet active, so release the loaded instance here.
				manager.unloadPlugin(captureInstanceId);
			} catch (IOException unloadError) {
				// The session error is the primary failure.
			}
			throw sessionError;
		}
		int captured = 0;
		int failures = 0;
		// Starts one below low so a cancellation before the first note yields zero attempted.
		int lastAttempted = cfg.low - 1;
		boolean wasCancelled = false;

		try {
			for (int note = cfg.low; note <= cfg.high; note++) {
				// Cancellation is checked only between notes; a note already rendering always
				// finishes.
				if (cancellation != null && cancellation.getAsBoolean()) {
					wasCancelled = true;
					break;
				}

				// Recorded before rendering so a note that fails still counts as attempted.
				lastAttempted = note;
				int index = note - cfg.low + 1;
				// Reports index - 1 as completed because this note has not finished yet, e.g. the
				// third note reports 2 of total.
				reportProgress(progress, index - 1, total,
						"Rendering " + MidiNotes.noteName(note) + " (" + index + " of " + total + ")");

				// Per-note failures are counted rather than thrown, so one bad note does not stop
				// the rest of the range.
				if (renderAndStoreNote(session, manager, plugin, captureInstanceId, note, cfg)) {
					captured++;
				} else {
					failures++;
				}

				reportProgress(progress, index, total, null);
			}
		} finally {
			try {
				// Runs even when a note or listener throws, so the plugin instance is always
				// released.
				manager.unloadPlugin(captureInstanceId);
			} catch (IOException ioError) {
				// Best-effort; the capture result is already decided.
			}
			try {
				// The session is finalized even on failure or cancellation; the returned
				// CaptureCounts still references it.
				session.finalizeSession();
			} catch (IOException staleError) {
				System.err.println("[AUScaleCapture] Could not finalise staging session " + session.getKey()
						+ ": " + staleError.getMessage());
			}
		}

		// With low 36, cancelling just before note 40 leaves lastAttempted at 39, so attempted is
		// 4. Without cancellation every note was attempted.
		int attempted = wasCancelled
				? Math.max(0, lastAttempted - cfg.low + 1)
				: total;
		return new CaptureCounts(session, captured, attempted, failures, wasCancelled);
	}

	private static void reportProgress(CaptureProgressListener progress,
									   int completedNotes,
									   int totalNotes,
									   String status) {
		if (progress != null) {
			progress.update(completedNotes, totalNotes, status);
		}
	}

	/**
	 * Records one note, adds the captured WAV to the staging session, and returns true on success.
	 * Returns false if the render or staging step fails.
	 */
	private boolean renderAndStoreNote(AUCaptureStaging.StagingSession session,
									   AUHostManager manager,
									   AUPluginInfo plugin,
									   String captureInstanceId,
									   int note,
									   ScaleConfig cfg) {
		Path renderedFile;
		try {
			// Each note renders to its own temp file, which is deleted in the finally block below
			// whether or not the note succeeds.
			renderedFile = Files.createTempFile("au_capture_", ".wav");
		} catch (IOException tempError) {
			System.err.println("[AUScaleCapture] Could not create temp file for note "
					+ MidiNotes.noteName(note) + ": " + tempError.getMessage());
			return false;
		}

		try {
			WavCaptureSink wavSink = new WavCaptureSink(manager, captureInstanceId, session,
					AUCaptureSupport.sampleName(plugin, note), renderedFile.toFile(),
					AudioLayerPitch.midiToKeyPosition(note));
			// Converts milliseconds to frames at the output sample rate, e.g. 1000 ms at 44100 Hz
			// gives 44100 frames. The floor of 1 keeps a zero duration from producing an empty
			// note.
			long durationFrames = Math.max(1L,
					Math.round(cfg.durationMs * (OutputLine.sampleRate / 1000.0)));
			// Low and high are both this note, so the source plays just the one pitch.
			ChromaticLoopMidiSource source = new ChromaticLoopMidiSource(note, note,
					cfg.velocity, 0, durationFrames);
			AuMidiDriver driver = new AuMidiDriver(manager, captureInstanceId);
			driver.renderCapture(source, cfg.durationMs, renderedFile.toFile(), wavSink);
			return true;
		} catch (IOException | IllegalArgumentException renderError) {
			System.err.println("[AUScaleCapture] Capture failed for " + MidiNotes.noteName(note)
					+ ": " + renderError.getMessage());
			return false;
		} finally {
			// By this point the sink has already staged the sample data, so the temp file is no
			// longer needed.
			FileUtils.deleteQuietly(renderedFile.toFile());
		}
	}

}
