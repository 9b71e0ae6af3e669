/*
 * Turns a cycle failure into a sentence for the user. A population evaluation failure reports how
 * many networks failed out of those evaluated. Any other exception gets a general stopped message.
 * Both append a reason taken from the underlying cause.
 */
package com.galbenia.ui.optimize;

import org.galbenia.optimize.PopulationEvaluationException;

/**
 * The words shown to the user when a cycle fails, worded from the exception it
 * failed with.
 */
public final class CycleFailureMessage {
    /** The text Rings reports when its memory ceiling is reached. */
    static final String MEMORY_EXHAUSTED = "Memory Max Reached";

    private CycleFailureMessage() { }

    /** The message for a cycle that could not be continued. */
    public static String of(Throwable e) {
        if (e instanceof PopulationEvaluationException p) {
            return "The cycle could not score " + p.getFailedCount() + " of "
                    + p.getEvaluatedCount() + " networks" + reason(p.getCause()) + ".\n"
                    + "The networks it scored are kept; the ones it could not score were left out.";
        }

        // Uses the cause when there is one, otherwise the exception's own message.
        return "The cycle stopped before it finished" + reason(e.getCause() == null ? e : e.getCause()) + ".";
    }

    /** What went wrong, in terms the user can act on rather than the text of an error. */
    static String reason(Throwable cause) {
        if (cause == null) return "";

        String m = cause.getMessage();
        // A message containing the memory-ceiling text is replaced by a plain out-of-memory
        // reason.
        if (m != null && m.contains(MEMORY_EXHAUSTED)) {
            return " because Rings ran out of memory";
        }

        // A null or blank message adds nothing; any other message is shown in parentheses.
        return m == null || m.isBlank() ? "" : " (" + m + ")";
    }
}
