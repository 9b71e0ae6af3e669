/*
 * Formats analysis progress from the library's job counts, measured from where the current run
 * began. Each describe call reads the total and pending counts. When nothing is pending it records
 * the finished count as the next run's start and ends any re-analysis pass that was seen busy.
 * While jobs are pending it reports jobs done since the start out of the run's size.
 */
package com.galbenia.audio.ui;

import java.text.NumberFormat;
import java.util.Locale;

import org.galbenia.audio.AudioLibrary;

/**
 * Turns the {@link AudioLibrary}'s analysis job counts into the text the UI shows.
 *
 * <p>Progress is counted from the start of the current run: the number of finished jobs is
 * remembered whenever the library is idle, and {@link #describe()} reports the jobs finished
 * since then out of the jobs in the run.</p>
 */
public class LibraryAnalysisStatus {
	/** User-facing explanation shown while the library is analysed. */
	public static final String ANALYSIS_EXPLANATION = "Rings is learning about your audio library, which can take a while";

	/** The text shown while the library is idle and a check is marked as running. */
	public static final String CHECKING_STATUS = "Checking library\u2026";

	/** The explanation shown during the re-analysis pass. */
	private static final String REANALYSIS_EXPLANATION = "After an upgrade, Rings listens to your library " +
			"again, once, so every sample is analysed again. This can take several hours for a large library. " +
			"Playback and browsing keep working meanwhile, and the work pauses while audio is being generated. " +
			"If you quit, it resumes where it left off on the next launch.";

	private static final String REANALYSIS_LABEL = "Listening to your library again: ";

	private final AudioLibrary library;

	/** The finished job count at the start of the current run, so progress counts from zero. */
	private int runStart;
	/**
	 * Records that describe saw pending jobs, so the next idle call knows a run has finished.
	 */
	private boolean busy;
	private boolean reanalysis;

	/** Whether {@link #CHECKING_STATUS} is shown while no jobs are pending. */
	private volatile boolean checking;

	public LibraryAnalysisStatus(AudioLibrary library) {
		this.library = library;
		// Read once; after this only describe can clear the flag.
		this.reanalysis = library.isReanalysisNeeded();
	}

	/** Whether the run in progress is the re-analysis pass over the entire library. */
	public boolean isReanalysis() {
		return reanalysis;
	}

	/** Marks whether a library check is running; while idle, {@link #describe()} then shows {@link #CHECKING_STATUS}. */
	public void setChecking(boolean checking) {
		this.checking = checking;
	}

	public boolean isChecking() {
		return checking;
	}

	/** The explanation for the current kind of analysis. */
	public String getExplanation() {
		return reanalysis ? REANALYSIS_EXPLANATION : ANALYSIS_EXPLANATION;
	}

	/**
	 * The text for the current analysis state, or {@code null} when nothing is pending and no
	 * check is running.
	 */
	public String describe() {
		int totalJobs = library.getTotalJobs();
		int pendingJobs = library.getPendingJobs();
		// Clamped so a pending count above the total cannot give a negative number.
		int finished = Math.max(0, totalJobs - pendingJobs);

		if (pendingJobs <= 0) {
			// Idle resets the baseline, so the next run starts counting from zero.
			runStart = finished;
			// A run that was observed busy has now finished, which ends the re-analysis pass.
			if (busy) reanalysis = false;
			busy = false;

			return checking ? CHECKING_STATUS : null;
		}

		busy = true;
		// Lowers the baseline when the finished count falls below it, keeping done from going
		// negative.
		runStart = Math.min(runStart, finished);
		// Locale.US groups thousands with commas, so 1234 shows as "1,234".
		NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
		int done = finished - runStart;
		// Example: runStart 100, total 150, pending 30 gives finished 120, done 20 and of 50,
		// shown as "20 of 50". The max keeps of from falling below done.
		int of = Math.max(done, totalJobs - runStart);
		String text = (reanalysis ? REANALYSIS_LABEL : "Analysing library: ")
				+ format.format(done) + " of " + format.format(of);
		if (library.isPaused()) {
			text += " (paused)";
		}

		return text;
	}
}
