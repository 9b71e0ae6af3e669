package com.galbenia.audio.ui;

import java.text.NumberFormat;
import java.util.Locale;

import org.galbenia.audio.AudioLibrary;

/**
 * Presents library-analysis progress to the UI, distinguishing an ordinary
 * backlog from a re-analysis run.
 *
 * <p>When the library reports that a re-analysis is needed
 * ({@link AudioLibrary#isReanalysisNeeded()}), this object frames the reported
 * backlog with an explanation of why it is re-running, and resets its progress
 * baseline once the backlog clears.</p>
 *
 * @see AudioLibrary#getTotalJobs()
 * @see AudioLibrary#getPendingJobs()
 */
public class LibraryAnalysisStatus {

    /** Explanation shown for an ordinary analysis backlog. */
    public static final String ANALYSIS_EXPLANATION =
            "Rings is learning about your audio library, which can take a while";

    /**
     * Explanation shown for a full re-analysis.
     */
    private static final String REANALYSIS_EXPLANATION =
            "This version of Rings understands audio with a new model, so every "
            + "sample in your library is analysed again once. This can take "
            + "several hours for a large library. Playback and browsing keep "
            + "working meanwhile, and the work pauses while audio is being "
            + "generated. If you quit, it resumes where it left off on the next "
            + "launch.";

    private final AudioLibrary library;

    /**
     * Completed count when the current run began; progress is shown relative to it.
     */
    private int runStart;

    private boolean busy;

    private boolean reanalysis;

    /**
     * Creates a status reporter for the given library.
     *
     * @param library the library whose analysis progress to report.
     */
    public LibraryAnalysisStatus(AudioLibrary library) {
        this.library = library;
        // Read only once here; later it only gets cleared, never set again.
        this.reanalysis = library.isReanalysisNeeded();
    }

    /**
     * Returns whether the current backlog is a re-analysis, as opposed to an
     * ordinary analysis.
     *
     * @return {@code true} for a re-analysis run.
     */
    public boolean isReanalysis() {
        return reanalysis;
    }

    /**
     * Returns the static explanation to display alongside the backlog, either
     * the ordinary explanation or the re-analysis explanation depending on the
     * current run kind.
     *
     * @return the explanation text.
     */
    public String getExplanation() {
        return reanalysis ? REANALYSIS_EXPLANATION : ANALYSIS_EXPLANATION;
    }

    /**
     * Returns the display line for the current analysis state, or {@code null}
     * when no work is pending. Once a busy run finishes, the re-analysis flag
     * is cleared.
     *
     * @return a human-readable progress line, or {@code null} when idle.
     */
    public String describe() {
        int total = library.getTotalJobs();
        int pending = library.getPendingJobs();
        // Clamped, so the completed count never goes below zero if pending exceeds total.
        int completed = Math.max(0, total - pending);

        if (pending <= 0) {
            // While idle the baseline follows the completed count, so the next run starts counting
            // from zero.
            runStart = completed;
            // The re-analysis framing ends only after a run that was actually seen busy finishes.
            if (busy) reanalysis = false;
            busy = false;
            return null;
        }

        busy = true;
        // Lowered if the completed count ever drops below the baseline, so done never goes
        // negative.
        runStart = Math.min(runStart, completed);
        // US grouping gives "1,234" whatever the default locale.
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
        int done = completed - runStart;
        // Never below done; for example, runStart 100, completed 130 and total 400 show "30 of
        // 300".
        int of = Math.max(done, total - runStart);
        String text = (reanalysis ? "Re-analysing for the new model: " : "Analysing library: ")
                + nf.format(done) + " of " + nf.format(of);
        return library.isPaused() ? text + " (paused)" : text;
    }
}
