package io.flowtree.jobs;

/**
 * Enforcement rule that verifies the agent has actually produced changes.
 *
 * <p>The rule is violated when the agent has not committed and no files
 * are staged.</p>
 */
class EnforceChangesRule implements EnforcementRule {

    private final int maxRetries;
    private int retriesRun;

    /** Creates a rule with the default retry budget of 5. */
    EnforceChangesRule() {
        this(5);
    }

    /**
     * Creates a rule with the given retry budget.
     *
     * @param maxRetries Maximum number of corrective retries to grant
     */
    EnforceChangesRule(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public String getName() { return "enforce-changes"; }

    @Override
    public int getMaxRetries() {
        // Remaining budget: with 5 allowed and 2 attempts made this returns 3. It clamps at 0 once
        // exhausted.
        return Math.max(0, maxRetries - retriesRun);
    }

    @Override
    public void onCorrectionAttempted(CodingAgentJob job) {
        retriesRun++;
    }

    @Override
    public boolean isViolated(CodingAgentJob job) {
        // A commit satisfies the rule on its own; the staging preview is checked only when nothing
        // has been committed.
        if (job.hasAgentCommitted()) return false;
        return job.previewStaging().getStagedFiles().isEmpty();
    }

    @Override
    public String buildCorrectionPrompt(CodingAgentJob job) {
        return null;
    }
}
