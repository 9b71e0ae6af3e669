package io.flowtree.jobs;

import io.galbenia.uml.Named;

import java.util.Set;

/**
 * A pluggable rule that {@link CodingAgentJob} checks during enforcement.
 *
 * <p>When a rule is violated, it builds a correction prompt that is sent to
 * the agent.</p>
 */
public interface EnforcementRule extends Named {

    /**
     * Returns {@code true} when this rule is violated and a correction
     * prompt should be sent to the agent.
     *
     * @param job The job being enforced
     * @return true if the rule is violated
     */
    boolean isViolated(CodingAgentJob job);

    /**
     * Builds a human-readable correction prompt to send to the agent.
     * Only called when {@link #isViolated(CodingAgentJob)} returns {@code true}.
     *
     * @param job The job being enforced
     * @return The correction prompt text
     */
    String buildCorrectionPrompt(CodingAgentJob job);

    /**
     * Called when the job actually sends this rule's correction prompt to
     * the agent. Use this to record that a corrective attempt was consumed,
     * so a rule can enforce a retry budget.
     *
     * @param job The job being enforced
     */
    default void onCorrectionAttempted(CodingAgentJob job) {
    }

    /**
     * Number of corrective retries this rule may still grant.
     * Defaults to 5.
     *
     * <p>Implementations that count attempts in
     * {@link #onCorrectionAttempted(CodingAgentJob)} may return a shrinking,
     * remaining-budget value rather than a fixed one.</p>
     *
     * @return Maximum retries for this rule
     */
    default int getMaxRetries() {
        // A fixed value that never shrinks. A rule relying on this default gets the same budget on
        // every check, whatever onCorrectionAttempted records.
        return 5;
    }

    /**
     * Paths used to track progress of the enforcement loop for this rule.
     *
     * @return The set of tracked paths, or empty if no progress detection
     *     applies to this rule
     */
    default Set<String> getProgressPaths() {
        // Set.of() is immutable, so callers must not add to the returned set.
        return Set.of();
    }

    /**
     * Creates an {@link EnforcementRule} that fires exactly once: it reports a
     * violation on every {@link #isViolated(CodingAgentJob)} call until
     * {@link #buildCorrectionPrompt(CodingAgentJob)} has been called, after
     * which it stops firing. {@link #getProgressPaths()} is left at the default.
     *
     * @param name   The name returned by {@link #getName()}
     * @param prompt The correction prompt sent to the agent
     * @return A self-limiting single-fire rule
     */
    static EnforcementRule singleFire(String name, String prompt) {
        return new EnforcementRule() {
            // State is held per instance, so each singleFire call gives an independent rule that
            // fires once.
            private boolean done = false;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isViolated(CodingAgentJob job) {
                // Checking alone never clears the violation; repeated calls keep reporting it
                // until a prompt has been built.
                return !done;
            }

            @Override
            public String buildCorrectionPrompt(CodingAgentJob job) {
                // Flipped here rather than in isViolated, so the rule stops firing only once its
                // prompt has actually been produced.
                done = true;
                return prompt;
            }
        };
    }
}
