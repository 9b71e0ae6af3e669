/*
 * Immutable value recording whether a guardrail violation can be fixed by an agent or is set by
 * the agent's environment. The private constructor forces callers through two factories.
 * agentFixable returns one shared instance with no reason, and environmentDetermined builds a new
 * instance only when given a non-blank reason. As a result, a null reason always goes with the
 * agent-fixable case and a non-blank reason with the environment case.
 */
package io.flowtree.jobs;

/**
 * Classification of an architectural guardrail violation, distinguishing a
 * defect an agent can resolve from one determined by the agent's environment
 * rather than by its contribution. The shared instance returned by
 * {@link #agentFixable()} describes the agent-fixable case.
 */
public final class ViolationClassification {

	/** Null-object classification describing a violation an agent can fix. */
	private static final ViolationClassification AGENT_FIXABLE = new ViolationClassification(false, null);

	/** True when the violation is determined by the agent's environment. */
	private final boolean environmentDetermined;

	/** Reason the violation is environment-determined, or null when agent-fixable. */
	private final String reason;

	/**
	 * Creates a classification; instances are obtained through the named factories.
	 *
	 * @param environmentDetermined true when the environment, not the contribution,
	 *                              determines the violation
	 * @param reason                reason the violation is environment-determined,
	 *                              or {@code null} when it is agent-fixable
	 */
	private ViolationClassification(boolean environmentDetermined, String reason) {
		this.environmentDetermined = environmentDetermined;
		this.reason = reason;
	}

	/**
	 * Returns the canonical classification for a violation an agent can fix.
	 *
	 * @return the agent-fixable null object, never {@code null}
	 */
	public static ViolationClassification agentFixable() {
		// Every agent-fixable classification is this same instance, so no allocation happens and
		// reference comparison with it holds.
		return AGENT_FIXABLE;
	}

	/**
	 * Creates a classification for a violation whose determiner lies outside the
	 * agent's reach.
	 *
	 * @param reason operator-facing explanation of why an agent cannot fix it
	 * @return an environment-determined classification, never {@code null}
	 * @throws IllegalArgumentException if {@code reason} is {@code null} or blank
	 */
	public static ViolationClassification environmentDetermined(String reason) {
		// Blank covers whitespace-only text, so '   ' is rejected just like null; this keeps
		// getReason non-null and non-blank whenever isEnvironmentDetermined is true.
		if (reason == null || reason.isBlank()) {
			throw new IllegalArgumentException(
					"An environment-determined classification requires a non-blank reason");
		}
		return new ViolationClassification(true, reason);
	}

	/**
	 * Reports whether the violation is determined by the agent's environment.
	 *
	 * @return true when the environment, not the contribution, determines the violation
	 */
	public boolean isEnvironmentDetermined() {
		return environmentDetermined;
	}

	/**
	 * Returns the reason the violation is environment-determined.
	 *
	 * @return operator-facing explanation, or {@code null} for an agent-fixable
	 *         violation
	 */
	public String getReason() {
		// The reason is null only for the shared agent-fixable instance.
		return reason;
	}

}
