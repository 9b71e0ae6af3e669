/*
 * The coding-agent job: one prompt run by an agent runner in a git working copy. The job prepares
 * the working copy, runs the primary agent session, lets its enforcement rules (enforce-changes
 * when enabled) start corrective sessions while they are violated and have retries left, stages
 * the changes (build output, .ftignore'd and, while protection is on, sensitive paths held back),
 * withholds files that add types the new-type audit has not cleared, commits the rest with the
 * operator-grant trailers, pushes the target branch to origin, and hands a
 * CodingAgentJobOutput to its output consumer. Maven installs of the job's sessions go to a
 * per-job install space, removed afterwards. A restart governor bounds the job's wall clock and
 * each session's silence. All settings live in the job's property map, which is its wire form.
 */
package io.flowtree.jobs;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.job.AbstractJobFactory;
import io.flowtree.jobs.agent.AgentRunRequest;
import io.flowtree.jobs.agent.AgentRunResult;
import io.flowtree.jobs.agent.AgentRunner;
import io.flowtree.jobs.agent.AgentRunnerRegistry;
import io.flowtree.jobs.agent.Phase;
import io.flowtree.jobs.agent.PhaseConfig;
import io.flowtree.jobs.agent.PhaseConfigBundle;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one prompt through a coding agent and commits the result.
 */
public class CodingAgentJob extends GitManagedJob {
	private static final String PROMPT_KEY = "prompt";
	private static final String GOVERNOR_WALL_CLOCK_KEY = "governorWallClockSeconds";
	private static final String GOVERNOR_INACTIVITY_KEY = "governorInactivitySeconds";

	private final EnforceChangesConfig enforceChanges = new EnforceChangesConfig(this::putProperty);
	private final OperatorGrants operatorGrants = new OperatorGrants(this::putProperty);
	private final PostCompletionConfig postCompletion = new PostCompletionConfig(this::putProperty);
	private final PhaseRunnerConfig phaseRunners = new PhaseRunnerConfig(this::putProperty);
	private final RestartGovernor restartGovernor = new RestartGovernor();
	private final JobSessionAccumulator sessions = new JobSessionAccumulator();
	private final PrimaryPhaseOutcome primaryOutcome = new PrimaryPhaseOutcome();
	private String startCommit;
	private long startedAt;
	private MavenInstallSpace installSpace;

	/** Creates an empty job, as the wire decoder does. */
	public CodingAgentJob() { }

	/**
	 * @param taskId the task the job belongs to
	 * @param prompt what the agent is asked to do
	 */
	public CodingAgentJob(String taskId, String prompt) {
		super(taskId);
		set(PROMPT_KEY, base64Encode(prompt));
	}

	/**
	 * Bounds a job's run: its total wall clock, and how long one agent session may stay silent.
	 */
	public final class RestartGovernor {
		private Duration maxWallClock;
		private Duration inactivityTimeout;

		/** @return the wall-clock cap, or null */
		public Duration getMaxWallClock() { return maxWallClock; }

		/** @param cap the wall-clock cap, or null for none */
		public void setMaxWallClock(Duration cap) {
			maxWallClock = cap;
			putProperty(GOVERNOR_WALL_CLOCK_KEY, cap == null ? null : String.valueOf(cap.toSeconds()));
		}

		/** @return the inactivity timeout, or null for the runner's default */
		public Duration getInactivityTimeout() { return inactivityTimeout; }

		/** @param timeout the inactivity timeout, or null for the runner's default */
		public void setInactivityTimeout(Duration timeout) {
			inactivityTimeout = timeout;
			putProperty(GOVERNOR_INACTIVITY_KEY, timeout == null ? null : String.valueOf(timeout.toSeconds()));
		}

		/**
		 * @param startedAt when the job started, in epoch milliseconds
		 * @return whether the wall-clock cap has passed
		 */
		boolean isExhausted(long startedAt) {
			return maxWallClock != null && System.currentTimeMillis() - startedAt >= maxWallClock.toMillis();
		}
	}

	@Override
	protected void applySetting(String key, String value) {
		switch (key) {
			case GOVERNOR_WALL_CLOCK_KEY -> restartGovernor.maxWallClock = seconds(value);
			case GOVERNOR_INACTIVITY_KEY -> restartGovernor.inactivityTimeout = seconds(value);
			default -> {
				if (!enforceChanges.applySetting(key, value) && !operatorGrants.applySetting(key, value)
						&& !postCompletion.applySetting(key, value)) {
					phaseRunners.applySetting(key, value);
				}
			}
		}
	}

	private static Duration seconds(String value) {
		return value == null || value.isEmpty() ? null : Duration.ofSeconds(Long.parseLong(value));
	}

	// ---- Settings ----

	/** @return the prompt */
	public String getPrompt() { return base64Decode(get(PROMPT_KEY)); }

	@Override
	public String getTaskString() {
		String description = getDescription();
		return description != null ? description : getPrompt();
	}

	/** @return the tools the agent may use, comma-separated */
	public String getAllowedTools() { return get("tools"); }

	/** @param tools the tools the agent may use, comma-separated */
	public void setAllowedTools(String tools) { set("tools", tools); }

	/** @return the turn limit of each session */
	public int getMaxTurns() { return WireConfig.parsePositiveOrDefault(get("maxTurns"), JobResourceLimits.DEFAULT_MAX_TURNS); }

	/** @param maxTurns the turn limit of each session */
	public void setMaxTurns(int maxTurns) { set("maxTurns", String.valueOf(maxTurns)); }

	/** @return the cost limit of each session */
	public double getMaxBudgetUsd() {
		String v = get("maxBudget");
		return v == null ? JobResourceLimits.DEFAULT_MAX_BUDGET_USD : Double.parseDouble(v);
	}

	/** @param budget the cost limit of each session */
	public void setMaxBudgetUsd(double budget) { set("maxBudget", String.valueOf(budget)); }

	/** @return the controller's workstream url, or null */
	public String getWorkstreamUrl() { return base64Decode(get("workstreamUrl")); }

	/** @param url the controller's workstream url */
	public void setWorkstreamUrl(String url) { set("workstreamUrl", base64Encode(url)); }

	/** @param url the AR Manager url passed to the agent */
	public void setArManagerUrl(String url) { set("arManagerUrl", base64Encode(url)); }

	/** @param token the AR Manager token passed to the agent */
	public void setArManagerToken(String token) { set("arManagerToken", base64Encode(token)); }

	/** @param capable whether the agent may dispatch further tasks */
	public void setDispatchCapable(boolean capable) { set("dispatchCapable", String.valueOf(capable)); }

	/** @return whether the agent may dispatch further tasks */
	public boolean isDispatchCapable() { return Boolean.parseBoolean(get("dispatchCapable")); }

	/** @param bypass whether the agent skips permission prompts */
	public void setBypassAgentPermissionPrompts(boolean bypass) { set("bypassPrompts", String.valueOf(bypass)); }

	/** @return whether the agent skips permission prompts */
	public boolean isBypassAgentPermissionPrompts() { return Boolean.parseBoolean(get("bypassPrompts")); }

	/** @param config the tools configuration pushed to the agent */
	public void setPushedToolsConfig(String config) { set("pushedToolsConfig", base64Encode(config)); }

	/** @param env extra environment variables of the agent */
	public void setAgentEnv(Map<String, String> env) {
		set("agentEnv", env == null ? null : base64Encode(JsonFieldExtractor.toJsonObject(env)));
	}

	/** @return extra environment variables of the agent */
	public Map<String, String> getAgentEnv() {
		return JsonFieldExtractor.parseStringObject(base64Decode(get("agentEnv")));
	}

	/** @param document the planning document appended to the prompt */
	public void setPlanningDocument(String document) { set("planDoc", base64Encode(document)); }

	/** @return the planning document, or null */
	public String getPlanningDocument() { return base64Decode(get("planDoc")); }

	/** @param protect whether test files are protected */
	public void setProtectTestFiles(boolean protect) { set("protectTests", String.valueOf(protect)); }

	/** @param mode the deduplication mode */
	public void setDeduplicationMode(String mode) { set("dedupMode", mode); }

	/** @param passes the deduplication pass limit */
	public void setMaxDeduplicationPasses(int passes) { set("maxDedupPasses", String.valueOf(passes)); }

	/** @param enforce whether Maven dependencies are enforced */
	public void setEnforceMavenDependencies(boolean enforce) { set("enforceMavenDeps", String.valueOf(enforce)); }

	/** @param enforce whether organizational placement is enforced */
	public void setEnforceOrganizationalPlacement(boolean enforce) { set("enforceOrgPlacement", String.valueOf(enforce)); }

	/** @param enabled whether the object-oriented review runs */
	public void setObjectOrientedReviewEnabled(boolean enabled) { set("objectOrientedReviewEnabled", String.valueOf(enabled)); }

	/** @return whether the object-oriented review (and its new-type gate) runs; true unless set otherwise */
	public boolean isObjectOrientedReviewEnabled() { return !"false".equals(get("objectOrientedReviewEnabled")); }

	/** @param useTmux whether the agent runs under tmux */
	public void setUseTmux(boolean useTmux) { set("useTmux", String.valueOf(useTmux)); }

	/** @param enabled whether the review pass runs */
	public void setReviewEnabled(boolean enabled) { set("reviewEnabled", String.valueOf(enabled)); }

	/** @param passes the review pass limit */
	public void setMaxReviewPasses(int passes) { set("maxReviewPasses", String.valueOf(passes)); }

	/** @param enabled whether the retrospective runs */
	public void setRetrospectiveEnabled(boolean enabled) { set("retrospectiveEnabled", String.valueOf(enabled)); }

	/** @param enabled whether the falsification pass runs */
	public void setFalsificationEnabled(boolean enabled) { set("falsificationEnabled", String.valueOf(enabled)); }

	/** @param collaborative whether the job is collaborative */
	public void setCollaborative(boolean collaborative) { set("collaborative", String.valueOf(collaborative)); }

	/** @param requirements Python requirements installed before the agent runs */
	public void setPythonRequirements(String requirements) { set("pyReqs", base64Encode(requirements)); }

	/** @param repos the dependent repositories */
	public void setDependentRepos(List<String> repos) {
		set("dependentRepos", repos == null || repos.isEmpty() ? null : base64Encode(String.join(",", repos)));
	}

	/** @return the dependent repositories; empty when none */
	public List<String> getDependentRepos() {
		String joined = base64Decode(get("dependentRepos"));
		return joined == null || joined.isEmpty() ? List.of() : Arrays.asList(joined.split(","));
	}

	/**
	 * @param key a node label key
	 * @param value the value a node must advertise to run this job
	 */
	public void setRequiredLabel(String key, String value) {
		set(AbstractJobFactory.REQUIRED_LABEL_PREFIX + key, value);
	}

	@Override
	public Map<String, String> getRequiredLabels() {
		Map<String, String> labels = new LinkedHashMap<>();
		wireProperties().forEach((k, v) -> {
			if (k.startsWith(AbstractJobFactory.REQUIRED_LABEL_PREFIX)) {
				labels.put(k.substring(AbstractJobFactory.REQUIRED_LABEL_PREFIX.length()), v);
			}
		});
		return Collections.unmodifiableMap(labels);
	}

	/** @param bundle the per-run phase settings */
	public void setPhaseConfigBundle(PhaseConfigBundle bundle) { phaseRunners.setPhaseConfigBundle(bundle); }

	/** @return the per-run phase settings; never null */
	public PhaseConfigBundle getPhaseConfigBundle() { return phaseRunners.getPhaseConfigBundle(); }

	/** @return the enforce-changes settings */
	EnforceChangesConfig enforceChanges() { return enforceChanges; }

	/** @return the operator grants */
	public OperatorGrants operatorGrants() { return operatorGrants; }

	/** @return the post-completion command settings */
	PostCompletionConfig postCompletion() { return postCompletion; }

	/** @return the restart governor */
	public RestartGovernor restartGovernor() { return restartGovernor; }

	/** @return the totals of the sessions run so far */
	public JobSessionAccumulator getSessions() { return sessions; }

	// ---- State the rules read ----

	/**
	 * @return whether HEAD has moved since the job started, that is, the agent committed
	 */
	public boolean hasAgentCommitted() {
		String head = headCommit();
		return head != null && !head.equals(startCommit);
	}

	/**
	 * @return what a staging pass would stage now
	 * @throws UncheckedIOException when the working copy's changes cannot be listed
	 */
	public FileStager.StagingResult previewStaging() {
		try {
			return new FileStager(new File(getWorkingDirectory()),
					operatorGrants.isSensitiveFileProtectionEnabled()).preview();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** @return the rules checked after the primary session */
	List<EnforcementRule> enforcementRules() {
		List<EnforcementRule> rules = new ArrayList<>();
		if (enforceChanges.isEnabled()) rules.add(enforceChanges.createRule());
		return rules;
	}

	// ---- The run ----

	@Override
	protected void doWork() throws Exception {
		installSpace = MavenInstallSpace.forJob(getJobId());
		installSpace.prepare();
		try {
			work();
		} finally {
			installSpace.release();
		}
	}

	private void work() throws Exception {
		startedAt = System.currentTimeMillis();
		startCommit = headCommit();

		String prompt = getPrompt();
		if (getPlanningDocument() != null) prompt = prompt + "\n\nPlanning document:\n" + getPlanningDocument();
		runSession(Phase.PRIMARY, prompt);
		primaryOutcome.capture(sessions);
		if (primaryOutcome.isHardFailure()) {
			fail("The agent could not start: " + sessions.getLast().output());
		}

		String unresolved = null;
		for (EnforcementRule rule : enforcementRules()) {
			while (rule.isViolated(this)) {
				if (rule.getMaxRetries() <= 0 || restartGovernor.isExhausted(startedAt)) {
					unresolved = "Rule " + rule.getName() + " is still violated after its retries";
					break;
				}
				rule.onCorrectionAttempted(this);
				String correction = rule.buildCorrectionPrompt(this);
				if (correction == null) correction = defaultCorrectionPrompt(rule);
				log("Rule " + rule.getName() + " is violated; starting a corrective session");
				runSession(Phase.CORRECTION, correction);
			}
			if (unresolved != null) break;
		}

		FileStager.StagingResult staging = previewStaging();
		List<String> staged = new ArrayList<>(staging.getStagedFiles());
		Map<String, String> withheld = isObjectOrientedReviewEnabled() ? newTypeRefusals() : Map.of();
		staged.removeAll(withheld.keySet());
		if (!staged.isEmpty()) {
			String message = operatorGrants.applyToMessage(commitMessage(), getJobId(), List.of());
			commit(staged, message);
		}
		for (String skipped : staging.getSkippedFiles()) log("Not staged: " + skipped);
		withheld.forEach((path, why) -> warn("Not staged: " + path + ": " + why));

		String commit = hasAgentCommitted() ? headCommit() : null;
		if (commit != null && getTargetBranch() != null && isPushToOrigin()) push();

		if (unresolved != null) fail(unresolved);
		AgentRunResult last = sessions.getLast();
		String text = last == null ? "" : last.output();
		if (!withheld.isEmpty()) text += "\nWithheld by the new-type audit: " + String.join(", ", withheld.keySet());
		emit(new CodingAgentJobOutput(getTaskId(), getJobId(), CodingAgentJobOutput.STATUS_SUCCESS,
				text, commit, getTargetBranch(),
				sessions.getCostUsd(), sessions.getNumTurns(), sessions.getSessions()));
	}

	/**
	 * The pre-commit new-type gate: records the types the scanner reports as kept by their audit
	 * in the branch's ledger, then returns the changed files that may not be staged yet.
	 *
	 * @return refused paths mapped to why
	 */
	Map<String, String> newTypeRefusals() {
		NewTypeAudit audit = new NewTypeAudit(this);
		List<String> kept = audit.scan().stream().filter(NewTypeAssessment::isKeptByAudit)
				.map(NewTypeAssessment::getFqn).toList();
		if (!kept.isEmpty()) audit.markAudited(kept);
		return audit.refusals();
	}

	/**
	 * Reports a failed job to the output consumer and stops the run.
	 *
	 * @param message why it failed
	 */
	private void fail(String message) {
		emit(new CodingAgentJobOutput(getTaskId(), getJobId(), CodingAgentJobOutput.STATUS_FAILED, message,
				null, getTargetBranch(), sessions.getCostUsd(), sessions.getNumTurns(), sessions.getSessions()));
		throw new IllegalStateException(message);
	}

	/**
	 * Runs one agent session with the runner and settings of its phase.
	 *
	 * @param phase the phase
	 * @param prompt the session's prompt
	 * @return the session's result
	 */
	AgentRunResult runSession(Phase phase, String prompt) {
		if (restartGovernor.isExhausted(startedAt)) {
			fail("The job's wall-clock limit of " + restartGovernor.getMaxWallClock() + " has passed");
		}
		AgentRunner runner = AgentRunnerRegistry.get(phaseRunners.getRunnerForPhase(phase));
		PhaseConfig config = getPhaseConfigBundle().forPhase(phase);
		Map<String, String> env = new LinkedHashMap<>(getAgentEnv());
		env.put("FLOWTREE_JOB_ID", getJobId());
		if (getWorkstreamUrl() != null) env.put("FLOWTREE_WORKSTREAM_URL", getWorkstreamUrl());
		if (installSpace != null) installSpace.applyTo(env);
		String tools = getAllowedTools();
		Duration inactivity = restartGovernor.getInactivityTimeout();
		AgentRunRequest request = new AgentRunRequest(prompt, getWorkingDirectory(), getMaxTurns(),
				getMaxBudgetUsd(), tools == null || tools.isEmpty() ? List.of() : Arrays.asList(tools.split(",")),
				config.model(), env, inactivity == null ? runner.defaultInactivityTimeoutMillis() : inactivity.toMillis(),
				isBypassAgentPermissionPrompts());
		AgentRunResult result = runner.run(request, this);
		sessions.add(result);
		log(phase.wireName() + " session with " + runner.getName() + " ended " + result.endState()
				+ " after " + HarnessStatusReporter.formatDuration(result.durationMs()));
		return result;
	}

	private String defaultCorrectionPrompt(EnforcementRule rule) {
		return "The check '" + rule.getName() + "' found that the task is not done: no change was "
				+ "committed or left in the working copy. Carry out the original task.\n\n" + getPrompt();
	}

	private String commitMessage() {
		String text = getDescription() != null ? getDescription() : getPrompt();
		String first = text == null ? "" : text.strip().lines().findFirst().orElse("");
		if (first.length() > 72) first = first.substring(0, 72);
		return (first.isEmpty() ? "Coding agent changes" : first) + "\n\nJob: " + getJobId() + "\n";
	}
}
