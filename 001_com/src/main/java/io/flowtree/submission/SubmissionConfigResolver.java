package io.flowtree.submission;

import io.flowtree.jobs.CodingAgentJobFactory;
import io.flowtree.jobs.agent.PhaseConfigBundle;
import io.flowtree.workstream.WorkspaceEntry;
import io.flowtree.workstream.Workstream;

import java.util.Map;

/**
 * Resolves the full set of runner and phase config for a job submission,
 * applying three-level precedence: request → workstream → workspace.
 *
 * <p>Callers use this to resolve all config before touching the factory,
 * achieving all-or-nothing application: either every value resolves valid
 * and is applied, or nothing is applied and the first error is reported.</p>
 */
public final class SubmissionConfigResolver {

	private final SubmissionRunnerResolver runnerResolver;
	private final PhaseConfigResolver phaseConfigResolver;

	private SubmissionConfigResolver(SubmissionRunnerResolver runnerResolver,
									  PhaseConfigResolver phaseConfigResolver) {
		this.runnerResolver = runnerResolver;
		this.phaseConfigResolver = phaseConfigResolver;
	}

	/**
	 * Resolves all runner and phase config for a submission.
	 *
	 * <p><b>Runner:</b> the request contributes no runner; the workstream and
	 * workspace defaults and runner maps are resolved together.</p>
	 *
	 * <p><b>Phase config:</b> the request bundle, the workstream bundle and
	 * the workspace bundle are resolved in that order.</p>
	 *
	 * @param requestBundle   the bundle contributed by the POST request body, or null
	 * @param workstream      the workstream being targeted
	 * @param wsEntry         the workspace entry, or null
	 * @return the resolved runner + phase config; check {@link #error()} for failures
	 */
	public static SubmissionConfigResolver resolve(
			PhaseConfigBundle requestBundle,
			Workstream workstream,
			WorkspaceEntry wsEntry) {

		// A null request bundle becomes EMPTY, so the phase resolver always gets three non-null
		// bundles.
		PhaseConfigBundle req = requestBundle != null ? requestBundle : PhaseConfigBundle.EMPTY;

		// ── Runner: workstream and workspace sources, none from the request ──
		String workspaceDefault = wsEntry != null ? wsEntry.getDefaultRunner() : null;
		Map<String, String> workspaceRunners = wsEntry != null ? wsEntry.getRunners() : null;

		// Map.of() fills the request-level runner slot; the request never names a runner, so only
		// workstream and workspace sources can decide it.
		SubmissionRunnerResolver runner = SubmissionRunnerResolver.resolve(
				Map.of(),
				workstream.getDefaultRunner(),
				workstream.getRunners(),
				workspaceDefault,
				workspaceRunners);

		// ── Workspace bundle ──
		PhaseConfigBundle workspaceBundle = wsEntry != null
				? wsEntry.toPhaseConfigBundle()
				: PhaseConfigBundle.EMPTY;

		// ── Phase config: request → workstream → workspace ──
		PhaseConfigResolver phaseConfig = PhaseConfigResolver.resolve(
				req,
				workstream.getPhaseConfigBundle(),
				workspaceBundle);

		// Both resolvers run to completion here even if one has failed; error() and applyTo()
		// decide afterwards whether anything reaches the factory.
		return new SubmissionConfigResolver(runner, phaseConfig);
	}

	/**
	 * @return the first resolution error, or {@code null} if both runner and
	 *         phase config resolved successfully
	 */
	public String error() {
		// The runner error wins when both resolvers fail, so callers only ever see the runner
		// error in that case.
		if (runnerResolver.error() != null) return runnerResolver.error();
		return phaseConfigResolver.error();
	}

	/**
	 * Applies all resolved config to the factory. Does nothing when
	 * {@link #error()} returns a non-null value.
	 *
	 * @param factory the factory to stamp resolved values onto
	 */
	public void applyTo(CodingAgentJobFactory factory) {
		// Checking error() first keeps applyTo all-or-nothing: a phase-config error also stops the
		// runner values from being applied, and the reverse.
		if (error() != null) return;
		runnerResolver.applyTo(factory);
		phaseConfigResolver.applyTo(factory);
	}

	/**
	 * Returns the underlying {@link PhaseConfigResolver}.
	 *
	 * @return the phase config resolver
	 */
	public PhaseConfigResolver phaseConfigResolver() {
		return phaseConfigResolver;
	}

	/**
	 * Appends the standard resolved-job-config JSON fields to a response
	 * body builder.
	 *
	 * <p>Callers must include this fragment inside an open JSON object —
	 * this method emits no outer braces. The fragment starts with a comma so
	 * it can be appended directly after the last field.</p>
	 *
	 * @param json    the builder holding an open, not yet closed JSON object
	 * @param factory the fully-applied factory to read resolved values from
	 */
	public static void appendResolvedJobConfigJson(StringBuilder json, CodingAgentJobFactory factory) {
		String effectiveDedupMode = factory.getDeduplicationMode();
		// Null, empty and "none" all report deduplication as off; any other mode string, including
		// unknown ones, reports it as on.
		boolean dedupEnabled = effectiveDedupMode != null
				&& !effectiveDedupMode.isEmpty()
				&& !"none".equals(effectiveDedupMode);
		// Every field begins with a comma, so the builder must already hold at least one field;
		// appending to a bare "{" would give invalid JSON.
		json.append(",\"deduplicationEnabled\":").append(dedupEnabled);
		json.append(",\"organizationalPlacementEnabled\":").append(factory.isEnforceOrganizationalPlacement());
		json.append(",\"objectOrientedReviewEnabled\":").append(factory.isObjectOrientedReviewEnabled());
		json.append(",\"retrospectiveEnabled\":").append(factory.isRetrospectiveEnabled());
		json.append(",\"falsificationEnabled\":").append(factory.isFalsificationEnabled());
		json.append(",\"autoCreatePr\":").append(factory.isAutoCreatePr());
		json.append(",\"createPrAsDraft\":").append(factory.isCreatePrAsDraft());
		json.append(",\"enforceChanges\":").append(factory.isEnforceChanges());
		json.append(",\"maxEnforceChangesRetries\":").append(factory.getMaxEnforceChangesRetries());
		json.append(",\"collaborative\":").append(factory.isCollaborative());
		json.append(",\"sensitiveFileProtectionEnabled\":").append(factory.isSensitiveFileProtectionEnabled());
		json.append(",\"bypassAgentPermissionPrompts\":").append(factory.isBypassAgentPermissionPrompts());
	}
}
