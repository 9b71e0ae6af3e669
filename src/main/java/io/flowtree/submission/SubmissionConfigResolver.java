/*
 * Gathers runner settings and phase flags for one submission from the request, the workstream and
 * the workspace entry. It holds the two resulting resolvers so callers can check a single error
 * and then apply both to a job factory. The intended order is resolve, then error, then applyTo,
 * and applyTo quietly does nothing when error is non-null. appendResolvedJobConfigJson needs no
 * instance and reports whatever the factory holds after applyTo and any other setters have run.
 */
package io.flowtree.submission;

import io.flowtree.jobs.CodingAgentJobFactory;
import io.flowtree.jobs.agent.PhaseConfigBundle;
import io.flowtree.workstream.WorkspaceEntry;
import io.flowtree.workstream.Workstream;

import java.util.Map;

/**
 * Resolves all configuration sources relevant to a prompt submission — runner/model and phase/feature flags — into a single
 * object with an error signal and a {@code applyTo(factory)} mutation step.
 *
 * <p>It delegates runner resolution to {@link SubmissionRunnerResolver} and phase-flag resolution to
 * {@link PhaseConfigResolver}, surfacing a combined error (rejection reason) and exposing a single {@code applyTo} that
 * mutates the job factory.</p>
 */
public final class SubmissionConfigResolver
{
	private final SubmissionRunnerResolver runnerResolver;
	private final PhaseConfigResolver phaseConfigResolver;

	/**
	 * Private so that instances only come from resolve, which always supplies both resolvers.
	 */
	private SubmissionConfigResolver(SubmissionRunnerResolver runnerResolver, PhaseConfigResolver phaseConfigResolver)
	{
		this.runnerResolver = runnerResolver;
		this.phaseConfigResolver = phaseConfigResolver;
	}

	/**
	 * Resolves runner + phase-flag config for a submission.
	 *
	 * <p>The phase-flag bundles are passed to {@link PhaseConfigResolver} in the order:
	 * <pre>
	 *   requestBundle (from submission JSON) &gt; Workstream bundle &gt; WorkspaceEntry bundle</pre>
	 *
	 * @param requestBundle     phase-flag bundle parsed from the submission JSON (highest precedence)
	 * @param workstream        the owning workstream
	 * @param wsEntry           the workspace entry (may be {@code null}; provides ws-level defaults)
	 * @return the aggregate; use {@link #error()} to check for validation failure, then
	 *         {@link #applyTo(CodingAgentJobFactory)} to mutate the factory
	 */
	public static SubmissionConfigResolver resolve(PhaseConfigBundle requestBundle, Workstream workstream, WorkspaceEntry wsEntry)
	{
		// Delegates with an empty fallback so both overloads share one code path.
		return resolve(requestBundle, PhaseConfigBundle.EMPTY, workstream, wsEntry);
	}

	/**
	 * Resolves runner + phase-flag config for a submission, with an additional fallback bundle.
	 *
	 * <p>Passing {@link PhaseConfigBundle#EMPTY} as {@code fallbackBundle} reproduces the three-argument
	 * {@link #resolve(PhaseConfigBundle, Workstream, WorkspaceEntry)} overload's behavior exactly.</p>
	 *
	 * @param requestBundle     phase-flag bundle parsed from the submission JSON (highest precedence)
	 * @param fallbackBundle    fallback bundle, passed after {@code requestBundle} and the workstream bundle but
	 *                          before the workspace bundle
	 * @param workstream        the owning workstream
	 * @param wsEntry           the workspace entry (may be {@code null}; provides ws-level defaults)
	 * @return the aggregate; use {@link #error()} to check for validation failure, then
	 *         {@link #applyTo(CodingAgentJobFactory)} to mutate the factory
	 */
	public static SubmissionConfigResolver resolve(PhaseConfigBundle requestBundle, PhaseConfigBundle fallbackBundle, Workstream workstream, WorkspaceEntry wsEntry)
	{
		// Null bundles are replaced by EMPTY so the resolvers never receive null. workstream has
		// no such guard and must be non-null because it is dereferenced below.
		final PhaseConfigBundle req = (requestBundle != null) ? requestBundle : PhaseConfigBundle.EMPTY;
		final PhaseConfigBundle fb = (fallbackBundle != null) ? fallbackBundle : PhaseConfigBundle.EMPTY;
		// -- Runner resolution --
		final String workspaceDefault = (wsEntry != null) ? wsEntry.getDefaultRunner() : null;
		// Without a workspace entry, null is passed for both the workspace default and the
		// workspace runner map.
		final Map<String, String> workspaceRunners = (wsEntry != null) ? wsEntry.getRunners() : null;
		// Runner lookup receives an empty map first, then the workstream's default and runners,
		// then the workspace's. The request bundle plays no part in choosing the runner.
		final SubmissionRunnerResolver runner = SubmissionRunnerResolver.resolve(
			Map.of(),
			workstream.getDefaultRunner(),
			workstream.getRunners(),
			workspaceDefault,
			workspaceRunners
		);

		// -- Phase config resolution --
		final PhaseConfigBundle workspaceBundle = (wsEntry != null) ? wsEntry.toPhaseConfigBundle() : PhaseConfigBundle.EMPTY;
		// The argument order is the precedence order, highest first: request, workstream,
		// fallback, then workspace. Reordering these arguments changes which source wins for a
		// flag.
		final PhaseConfigResolver phaseConfig = PhaseConfigResolver.resolve(
			req,
			workstream.getPhaseConfigBundle(),
			fb,
			workspaceBundle
		);
		return new SubmissionConfigResolver(runner, phaseConfig);
	}

	/**
	 * Returns the first configuration validation error, or {@code null} if resolution succeeded. Runner errors take
	 * precedence over phase errors.
	 *
	 * @return error message or {@code null}
	 */
	public String error()
	{
		// A runner error hides any phase error, so only one message reaches the caller.
		if (runnerResolver.error() != null)
			return runnerResolver.error();
		return phaseConfigResolver.error();
	}

	/**
	 * Applies runner and phase-flag configuration to the given factory. No-op if {@link #error()} is non-null.
	 *
	 * @param factory target factory to populate
	 */
	public void applyTo(CodingAgentJobFactory factory)
	{
		// Because of this gate, an invalid configuration never reaches the factory: neither the
		// runner nor the phase settings are applied, not even the valid half.
		if (error() != null)
			return;
		// Both steps mutate the same factory in place, runner settings first and phase flags
		// second.
		runnerResolver.applyTo(factory);
		phaseConfigResolver.applyTo(factory);
	}

	/** Returns the underlying phase-config resolver. */
	public PhaseConfigResolver phaseConfigResolver()
	{
		return phaseConfigResolver;
	}

	/**
	 * Appends "resolved job config" JSON fields for the phase-gated features and resource limits to the provided
	 * buffer. Values are taken from the factory's getters, which reflect the post-config-resolution state.
	 *
	 * @param json    target buffer (mutated in place)
	 * @param factory factory holding the resolved values
	 */
	public static void appendResolvedJobConfigJson(StringBuilder json, CodingAgentJobFactory factory)
	{
		// Deduplication counts as enabled for any mode other than empty or "none".
		final String effectiveDedupMode = factory.getDeduplicationMode();
		// Example: null, an empty string and none give false; any other mode string gives true.
		final boolean dedupEnabled = effectiveDedupMode != null && !effectiveDedupMode.isEmpty() && !"none".equals(effectiveDedupMode);
		// Every field begins with a comma, so the caller must already have written an opening
		// brace and at least one field.
		json.append(",\"deduplicationEnabled\":").append(dedupEnabled);
		json.append(",\"organizationalPlacementEnabled\":").append(factory.isEnforceOrganizationalPlacement());
		json.append(",\"objectOrientedReviewEnabled\":").append(factory.isObjectOrientedReviewEnabled());
		json.append(",\"retrospectiveEnabled\":").append(factory.isRetrospectiveEnabled());
		json.append(",\"falsificationEnabled\":").append(factory.isFalsificationEnabled());
		// -- Pull request creation --
		json.append(",\"autoCreatePr\":").append(factory.isAutoCreatePr());
		json.append(",\"createPrAsDraft\":").append(factory.isCreatePrAsDraft());
		// -- Enforcement-retry phase --
		json.append(",\"enforceChanges\":").append(factory.isEnforceChanges());
		json.append(",\"maxEnforceChangesRetries\":").append(factory.getMaxEnforceChangesRetries());
		json.append(",\"collaborative\":").append(factory.isCollaborative());
		json.append(",\"sensitiveFileProtectionEnabled\":").append(factory.isSensitiveFileProtectionEnabled());
		json.append(",\"bypassAgentPermissionPrompts\":").append(factory.isBypassAgentPermissionPrompts());
		// -- Per-submission resource limits --
		json.append(",\"maxTurns\":").append(factory.getMaxTurns());
		// Turns and budget are always written and reflect the factory's current values, including
		// any clamping applied earlier by ResourceLimitOverrides.
		json.append(",\"maxBudgetUsd\":").append(factory.getMaxBudgetUsd());
		// When the factory holds null, the timeout key is left out of the response rather than
		// written as null.
		if (factory.getInactivityTimeoutSeconds() != null)
		{
			json.append(",\"inactivityTimeoutSeconds\":").append(factory.getInactivityTimeoutSeconds());
		}
	}
}
