/*
 * The kind of work a job did, derived from why it was started and which phase it ran, so the
 * window statistics can split counts and cost by kind.
 */
package io.flowtree.controller;

import java.util.Locale;

/**
 * What a job was for.
 */
public enum JobKind {
	/** Work asked for by a person or a client submission. */
	PRIMARY,
	/** A review pass over a pull request. */
	REVIEW,
	/** A pass that resolves review feedback or failing checks (remediation). */
	REMEDIATION,
	/** Any other automatically started job (retrospectives, planning, scheduled work). */
	AUTOMATED;

	/**
	 * Classifies a job from its recorded trigger reason and phase.
	 *
	 * <p>A phase naming a review makes the job {@link #REVIEW}. Otherwise a trigger naming
	 * remediation, resolution, feedback or a fix makes it {@link #REMEDIATION}. A missing trigger,
	 * or one naming a manual, user or API submission, makes it {@link #PRIMARY}; any other
	 * trigger is {@link #AUTOMATED}. Matching ignores case.</p>
	 *
	 * @param triggerReason the recorded trigger reason, or null
	 * @param phase         the recorded phase, or null
	 * @return the kind; never null
	 */
	public static JobKind classify(String triggerReason, String phase) {
		String p = phase == null ? "" : phase.toLowerCase(Locale.ROOT);
		if (p.contains("review")) return REVIEW;
		String t = triggerReason == null ? "" : triggerReason.trim().toLowerCase(Locale.ROOT);
		if (t.contains("remediat") || t.contains("resolve") || t.contains("feedback") || t.contains("fix")) {
			return REMEDIATION;
		}
		if (t.contains("review")) return REVIEW;
		if (t.isEmpty() || t.equals("manual") || t.equals("user") || t.equals("submit")
				|| t.equals("submission") || t.equals("api")) {
			return PRIMARY;
		}
		return AUTOMATED;
	}
}
