/*
 * Defines a check on a CodingAgentJob's outcome that reports a violation and supplies a corrective
 * prompt, plus overridable hooks for correction notices, fixability classification, a retry cap
 * and progress paths. Callers check isViolated first and call buildCorrectionPrompt only when it
 * returns true. The singleFire factory builds a rule whose only state is a flag held inside the
 * returned instance.
 */
package io.flowtree.jobs;

import io.galbenia.uml.Named;

import java.util.Set;

/**
 * An {@link EnforcementRule} detects a condition in the outcome of a
 * {@link CodingAgentJob} and, if the condition is violated, generates a corrective
 * prompt to fix it.
 *
 * @see CodingAgentJob
 */
public interface EnforcementRule extends Named {

	/**
	 * Checks whether the job's output violates this rule.
	 *
	 * @param job The completed (or in-progress) job to inspect.
	 * @return {@code true} if the rule is violated; {@code false} if the output is acceptable.
	 */
	boolean isViolated(CodingAgentJob job);

	/**
	 * Returns a prompt describing the correction required. Only called when
	 * {@link #isViolated(CodingAgentJob)} returns {@code true}.
	 *
	 * @param job The job that triggered the violation.
	 * @return Corrective prompt text.
	 */
	String buildCorrectionPrompt(CodingAgentJob job);

	/**
	 * Notifies this enforcer that a correction cycle is about to be triggered for
	 * {@code job}.
	 *
	 * <p>The default implementation is a no-op.</p>
	 *
	 * @param job The job a correction is about to be run for.
	 */
	default void onCorrectionAttempted(CodingAgentJob job) {
	}

	/**
	 * Classifies whether the violation detected for {@code job} (see
	 * {@link #isViolated}) is something the agent can plausibly correct or a
	 * pre-existing failure that will recur regardless of what the agent does.
	 *
	 * <p>The default implementation returns {@link ViolationClassification#agentFixable}.</p>
	 *
	 * @param job The job whose violation is being classified.
	 * @return The classification.
	 */
	default ViolationClassification classifyViolation(CodingAgentJob job) {
		return ViolationClassification.agentFixable();
	}

	/**
	 * Returns the maximum number of correction cycles that may be attempted for a single
	 * job.
	 *
	 * @return Maximum correction passes allowed. Defaults to {@code 5}.
	 */
	default int getMaxRetries() {
		return 5;
	}

	/**
	 * Returns the set of on-disk paths that, if changed relative to the job's starting
	 * baseline, indicate the agent has already produced a corrective edit.
	 *
	 * @return The on-disk paths to fingerprint, or the empty set to disable the
	 *         progress-gated re-dispatch. The default is the empty set.
	 */
	default Set<String> getProgressPaths() {
		// Set.of() is an immutable empty set, so callers cannot add paths to this default.
		return Set.of();
	}

	/**
	 * Factory method for a simple, stateful "fire-once" enforcement rule. The rule
	 * reports a violation until its correction prompt has been built once.
	 *
	 * @param ruleName         Human-readable name for log/debug purposes.
	 * @param correctionPrompt The prompt returned exactly once.
	 * @return An {@link EnforcementRule} that fires once per instance.
	 */
	static EnforcementRule singleFire(String ruleName, String correctionPrompt) {
		return new EnforcementRule() {
			// The flag belongs to the rule instance, not to any job, so one instance used for
			// several jobs fires only once across all of them.
			private boolean done = false;

			@Override
			public String getName() {
				return ruleName;
			}

			@Override
			public boolean isViolated(CodingAgentJob job) {
				// This stays true until buildCorrectionPrompt runs; for example, two isViolated
				// calls made before any prompt is built both return true.
				return !done;
			}

			@Override
			public String buildCorrectionPrompt(CodingAgentJob job) {
				// The flag is set here rather than in isViolated, so the rule stops firing only
				// after its prompt has actually been produced; onCorrectionAttempted keeps its
				// no-op default and does not affect it.
				done = true;
				return correctionPrompt;
			}
		};
	}
}
