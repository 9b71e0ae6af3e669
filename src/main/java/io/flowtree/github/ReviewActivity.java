/*
 * Holds a return's mode label and the sorted set of thread anchors it captured, compares it
 * against the previous stamp, and round-trips it through one text form. The constructor normalises
 * both parts, so encode, decode, equals and hasNothingNewSince all work on the same canonical
 * values.
 */
package io.flowtree.github;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Proof of what a return to the controller had to show for itself: the label of
 * the mode it happened in, and the unresolved review threads it captured.
 *
 * <p>A return whose unresolved set adds nothing to the last one under the same
 * label shows the same comments bounced again (see
 * {@link #hasNothingNewSince(ReviewActivity)}).</p>
 *
 * <p>The on-disk form joins the label and the captured thread ids with a
 * newline, and the thread ids with spaces. The thread ids are URLs, which
 * contain neither a space nor a newline, so the join is unambiguous.</p>
 */
public final class ReviewActivity {
	private static final char LABEL_END = '\n';
	private static final String THREAD_SEPARATOR = " ";

	private final String label;
	private final Set<String> unresolvedThreads;

	/**
	 * @param label             the label of the mode the return ran under;
	 *                          {@code null} becomes empty
	 * @param unresolvedThreads the anchor URL of every unresolved review thread
	 *                          the return captured
	 */
	public ReviewActivity(String label, Set<String> unresolvedThreads) {
		// The joined form keeps the label on the first line, so an embedded
		// newline would silently eat everything after it.
		this.label = label == null ? "" : label.replace('\n', ' ').strip();
		// The sorted copy makes encode deterministic and equality independent of input order, and
		// later changes to the caller's set do not reach this object. A null set throws
		// NullPointerException here.
		this.unresolvedThreads = Collections.unmodifiableSet(new TreeSet<>(unresolvedThreads));
	}

	/** The label of the return mode. */
	public String getLabel() {
		return label;
	}

	/** The anchor URL of every captured unresolved thread. */
	public Set<String> getUnresolvedThreads() {
		return unresolvedThreads;
	}

	/**
	 * Whether this return shows nothing that the previous one under the same
	 * label has not shown before.
	 *
	 * @param previous the last stamped review activity, or {@code null}
	 * @return {@code true} when {@code previous} was stamped under the same
	 * label and every unresolved thread captured here was already present in
	 * it
	 */
	public boolean hasNothingNewSince(ReviewActivity previous) {
		// This is a subset test: previous {a, b} against current {a} counts as nothing new, while
		// current {a, c} counts as new. An empty current set under the same label always counts as
		// nothing new.
		return previous != null
				&& label.equals(previous.label)
				&& previous.unresolvedThreads.containsAll(unresolvedThreads);
	}

	/**
	 * @return the on-disk form: the label, a newline, then the thread ids
	 * joined by spaces
	 */
	public String encode() {
		// Example: label "settled" with threads {u1, u2} encodes as "settled", a newline, then "u1
		// u2"; with no threads the text ends right after the newline.
		return label + LABEL_END + String.join(THREAD_SEPARATOR, unresolvedThreads);
	}

	/**
	 * Decodes the on-disk form written by {@link #encode()}.
	 *
	 * @param encoded the encoded activity, or {@code null}
	 * @return the decoded activity, or {@code null} when {@code encoded} is
	 * {@code null} or has no newline
	 */
	public static ReviewActivity decode(String encoded) {
		if (encoded == null) return null;
		int end = encoded.indexOf(LABEL_END);
		// Text without a newline cannot have come from encode, so it is refused rather than read
		// as a bare label.
		if (end < 0) return null;

		// Everything after the first newline is the thread list; the label goes back through the
		// constructor, which strips it again.
		String threads = encoded.substring(end + 1).strip();
		Set<String> ids = threads.isEmpty()
				? Set.of()
				: new TreeSet<>(Arrays.asList(threads.split(THREAD_SEPARATOR)));
		return new ReviewActivity(encoded.substring(0, end), ids);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ReviewActivity that)) return false;
		return label.equals(that.label) && unresolvedThreads.equals(that.unresolvedThreads);
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, so equal stamps hash alike.
		return 31 * label.hashCode() + unresolvedThreads.hashCode();
	}

	@Override
	public String toString() {
		return "ReviewActivity[" + label + ", " + unresolvedThreads.size() + " unresolved threads]";
	}
}
