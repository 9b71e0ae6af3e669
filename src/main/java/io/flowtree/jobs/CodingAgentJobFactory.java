package io.flowtree.jobs;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.job.AbstractJobFactory;
import io.flowtree.job.Job;
import io.flowtree.jobs.agent.Phase;
import io.flowtree.jobs.agent.PhaseConfigBundle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.util.KeyUtils;

public class CodingAgentJobFactory extends AbstractJobFactory implements ConsoleFeatures {
    private List<String> prompts;
    private String description;
    private int index;
    private String allowedTools = "Read,Edit,Write,Bash,Glob,Grep,TaskOutput,TaskStop";
    private int maxTurns = 50;
    private double maxBudgetUsd = 10.0;
    private String arManagerUrl;
    private String arManagerToken;
    private String pushedToolsConfig;
    private String agentEnvJson;
    private String planningDocument;
    private String deduplicationMode = "none";
    private int maxDeduplicationPasses = 2;
    private boolean enforceMavenDependencies;
    private boolean enforceOrganizationalPlacement = false;
    private boolean objectOrientedReviewEnabled = true;
    private boolean useTmux = false;
    private Integer maxWallClockHours = null;
    private boolean reviewEnabled = true;
    private boolean retrospectiveEnabled = false;
    private boolean falsificationEnabled = false;
    private boolean collaborative = false;
    /**
     * Sensitive-file trust grants for a job, encoded onto the job-request wire by
     * {@link OperatorGrants}. The setters below forward to this model, which also
     * handles propagation to produced jobs.
     */
    private final OperatorGrants operatorGrants = new OperatorGrants(this::set);
    private int maxReviewPasses = 1;
    /**
     * Post-completion command configuration, encoded onto the job-request wire by
     * {@link PostCompletionConfig}. The setters below forward to this config, which
     * also handles propagation to produced jobs.
     */
    private final PostCompletionConfig postCompletion = new PostCompletionConfig(this::set);
    /**
     * Enforce-file-changes configuration, encoded onto the job-request wire by
     * {@link EnforceChangesConfig}. The setters below forward to this config, which
     * also handles propagation to produced jobs.
     */
    private final EnforceChangesConfig enforceChanges = new EnforceChangesConfig(this::set);
    /**
     * Per-phase runner and config-bundle selection, encoded onto the job-request
     * wire by {@link PhaseRunnerConfig}. The setters below forward to this config.
     */
    private final PhaseRunnerConfig phaseRunners = new PhaseRunnerConfig(this::set);
    private final JobResourceLimits resourceLimits = new JobResourceLimits(this::set);
    public Integer getInactivityTimeoutSeconds() { return resourceLimits.getInactivityTimeoutSeconds(); }
    public void setInactivityTimeoutSeconds(int seconds) { resourceLimits.setInactivityTimeoutSeconds(seconds); }

    /**
     * The generated key is also written under "factoryTaskId". That way the id travels with the
     * message map and survives being rebuilt on another node, where getTaskId prefers the stored
     * value.
     */
    public CodingAgentJobFactory() {
        // Generate and store a stable factory/task identifier
        super(KeyUtils.generateKey());
        set("factoryTaskId", super.getTaskId());
        // Default: push changes to origin after agent edits are committed
        set("push", String.valueOf(true));
    }

    /**
     * Returns the stable task identifier that will be assigned to all jobs
     * produced by this factory. Uses the value stored in the message map if
     * {@link #set} has been called with key {@code "factoryTaskId"}, otherwise
     * falls back to the value generated in this instance's constructor.
     *
     * @return The task identifier for produced jobs.
     */
    @Override
    public String getTaskId() {
        // The stored value wins over the locally generated key, so a factory rebuilt from a wire
        // map reports the task id of the original factory.
        String stored = get("factoryTaskId");
        return stored != null ? stored : super.getTaskId();
    }

    /**
     * Creates a factory with the given prompts.
     * Each prompt becomes one job produced by this factory.
     *
     * @param prompts The prompts, each becoming one job
     */
    public CodingAgentJobFactory(String... prompts) {
        this();
        // With no arguments, "prompts" stays unset, getPrompts returns an empty list, and nextJob
        // produces nothing.
        if (prompts.length > 0) {
            setPrompts(prompts);
        }
    }

    /**
     * Creates a factory with the given prompts list.
     *
     * @param prompts The prompts, each becoming one job
     */
    public CodingAgentJobFactory(List<String> prompts) {
        this();
        if (!prompts.isEmpty()) {
            setPrompts(prompts.toArray(new String[0]));
        }
    }

    /**
     * Sets the prompts for this factory. Each prompt becomes one job.
     *
     * @param prompts The prompts, each becoming one job
     */
    public void setPrompts(String... prompts) {
        // Prompts are joined with a literal separator before being encoded. A prompt that itself
        // contains ";;PROMPT;;" will split into extra prompts when decoded.
        String code = String.join(";;PROMPT;;", prompts);
        set("prompts", GitManagedJob.base64Encode(code));
        this.prompts = null;
    }

    /**
     * Returns the list of prompts, decoding from the message map on first access.
     *
     * @return The list of prompts
     */
    public List<String> getPrompts() {
        if (prompts == null) {
            String code = GitManagedJob.base64Decode(get("prompts"));
            // If the key is absent, this yields an empty list. Note that String.split drops
            // trailing empty strings, so trailing empty prompts vanish after a round trip.
            prompts = code == null ? new ArrayList<>() :
                    new ArrayList<>(List.of(code.split(";;PROMPT;;")));
        }

        return prompts;
    }

    /**
     * Returns the human-readable description, decoding from the message map on first access.
     *
     * @return The description, or {@code null} if not set
     */
    public String getDescription() {
        // A description that decodes to null is re-read from the map on every call, because only
        // non-null results are cached.
        if (description == null) {
            description = GitManagedJob.base64Decode(get("desc"));
        }
        return description;
    }

    /**
     * Sets a human-readable description for this factory's task.
     * The description is propagated to each generated job.
     *
     * @param description Human-readable task name
     */
    public void setDescription(String description) {
        this.description = description;
        set("desc", GitManagedJob.base64Encode(description));
    }

    /**
     * Returns a short human-readable summary of this task for use in UI listings.
     * Prefers the explicitly set description; falls back to the prompt text when
     * it is short, or to a character count otherwise.
     *
     * @return A short display string, never null
     */
    public String getDisplaySummary() {
        String desc = getDescription();
        if (desc != null && !desc.isEmpty()) {
            return desc;
        }
        // This check comes after the description check, so an explicit description always takes
        // precedence.
        if (getPrompts().isEmpty()) {
            return "(no prompt)";
        }
        String prompt = String.join("\n", getPrompts());
        // For example, a single prompt of 1,234 characters is shown as "1,234 character prompt".
        // Multiple prompts are measured together, joined with newlines.
        return prompt.length() <= 80 ? prompt
                : String.format("%,d character prompt", prompt.length());
    }

    /**
     * Returns the allowed tools configuration.
     *
     * @return Tools configuration string
     */
    public String getAllowedTools() {
        return allowedTools;
    }

    /**
     * Sets the allowed tools for jobs created by this factory.
     *
     * @param allowedTools Tools configuration string
     */
    public void setAllowedTools(String allowedTools) {
        this.allowedTools = allowedTools;
        set("tools", allowedTools);
    }

    /**
     * Returns the working directory for jobs created by this factory,
     * decoding from the message map on access.
     *
     * @return The working directory, or {@code null} if not set
     */
    public String getWorkingDirectory() {
        return GitManagedJob.base64Decode(get("workDir"));
    }

    /**
     * Sets the working directory for jobs created by this factory.
     *
     * @param workingDirectory The working directory path
     */
    public void setWorkingDirectory(String workingDirectory) {
        set("workDir", GitManagedJob.base64Encode(workingDirectory));
    }

    /**
     * Returns the repository URL for cloning, decoding from the message map on access.
     *
     * @return The repository URL, or {@code null} if not set
     */
    public String getRepoUrl() {
        return GitManagedJob.base64Decode(get("repoUrl"));
    }

    /**
     * Sets the repository URL for cloning.
     * Jobs created by this factory will clone this repo before execution.
     *
     * @param repoUrl Git repository URL
     */
    public void setRepoUrl(String repoUrl) {
        set("repoUrl", GitManagedJob.base64Encode(repoUrl));
    }

    /**
     * Returns the default workspace path for the repository.
     *
     * @return The default workspace path, or {@code null} if not set
     */
    public String getDefaultWorkspacePath() {
        return GitManagedJob.base64Decode(get("defaultWsPath"));
    }

    /**
     * Sets the default workspace path for the repository.
     * If specified, overrides the {@code <owner>/<repo>/main} path resolution.
     *
     * @param defaultWorkspacePath Default workspace path (e.g., "example-org/agent/main")
     */
    public void setDefaultWorkspacePath(String defaultWorkspacePath) {
        set("defaultWsPath", GitManagedJob.base64Encode(defaultWorkspacePath));
    }

    /**
     * Returns the maximum number of agentic turns.
     *
     * @return Maximum turns
     */
    public int getMaxTurns() {
        return maxTurns;
    }

    /**
     * Sets the maximum number of agentic turns.
     *
     * @param maxTurns Maximum turns
     */
    public void setMaxTurns(int maxTurns) {
        this.maxTurns = maxTurns;
        set("maxTurns", String.valueOf(maxTurns));
    }

    /**
     * Returns the maximum budget in USD.
     *
     * @return Maximum budget in USD
     */
    public double getMaxBudgetUsd() {
        return maxBudgetUsd;
    }

    /**
     * Sets the maximum budget in USD.
     *
     * @param maxBudgetUsd Maximum budget in USD
     */
    public void setMaxBudgetUsd(double maxBudgetUsd) {
        this.maxBudgetUsd = maxBudgetUsd;
        set("maxBudget", String.valueOf(maxBudgetUsd));
    }

    /**
     * Returns the target branch name, decoding from the message map on access.
     *
     * @return The target branch name, or {@code null} if not set
     */
    public String getTargetBranch() {
        return GitManagedJob.base64Decode(get("branch"));
    }

    /**
     * Sets the exact branch name to work on.
     * Jobs will checkout this branch (creating it from the current HEAD if needed).
     *
     * @param targetBranch Full branch name (e.g., "example-org/feature-branch")
     */
    public void setTargetBranch(String targetBranch) {
        set("branch", GitManagedJob.base64Encode(targetBranch));
    }

    /**
     * Returns the base branch name, decoding from the message map on access.
     *
     * @return The base branch name, or {@code null} if not set
     */
    public String getBaseBranch() {
        return GitManagedJob.base64Decode(get("baseBranch"));
    }

    /**
     * Sets the base branch for PR targets.
     * If not specified, defaults to main/master (repository's default branch).
     *
     * @param baseBranch Base branch name (e.g., "develop", "main")
     */
    public void setBaseBranch(String baseBranch) {
        set("baseBranch", GitManagedJob.base64Encode(baseBranch));
    }

    /**
     * Returns whether jobs should push to origin, parsed from the message map on access.
     *
     * @return {@code true} if pushing to origin is enabled
     */
    public boolean isPushToOrigin() {
        return Boolean.parseBoolean(get("push"));
    }

    /**
     * Sets whether jobs should push to origin after completion.
     *
     * @param pushToOrigin {@code true} to push to origin
     */
    public void setPushToOrigin(boolean pushToOrigin) {
        set("push", String.valueOf(pushToOrigin));
    }

    /**
     * Returns the git user name for commits, decoding from the message map on access.
     *
     * @return The git user name, or {@code null} if not set
     */
    public String getGitUserName() {
        return GitManagedJob.base64Decode(get("gitUserName"));
    }

    /**
     * Sets the git user name for commits created by jobs in this factory.
     *
     * @param gitUserName Git user.name value (e.g., "Sample User | AutoCommit")
     */
    public void setGitUserName(String gitUserName) {
        set("gitUserName", GitManagedJob.base64Encode(gitUserName));
    }

    /**
     * Returns the git user email for commits, decoding from the message map on access.
     *
     * @return The git user email, or {@code null} if not set
     */
    public String getGitUserEmail() {
        return GitManagedJob.base64Decode(get("gitUserEmail"));
    }

    /**
     * Sets the git user email for commits created by jobs in this factory.
     *
     * @param gitUserEmail Git user.email value (e.g., "user@mail.example")
     */
    public void setGitUserEmail(String gitUserEmail) {
        set("gitUserEmail", GitManagedJob.base64Encode(gitUserEmail));
    }

    /**
     * Returns the workstream URL, decoding from the message map on access.
     *
     * @return The workstream URL, or {@code null} if not set
     */
    public String getWorkstreamUrl() {
        return GitManagedJob.base64Decode(get("workstreamUrl"));
    }

    /**
     * Sets the Notion workstream URL for jobs in this factory.
     * When set, jobs will post progress notes and mark the workstream
     * completed on success.
     *
     * @param workstreamUrl Notion page URL (e.g., "https://www.notion.so/My-Task-abc123")
     */
    public void setWorkstreamUrl(String workstreamUrl) {
        set("workstreamUrl", GitManagedJob.base64Encode(workstreamUrl));
    }

    /**
     * Returns the AR Manager base URL.
     *
     * @return The AR Manager URL, or {@code null} if not set
     */
    public String getArManagerUrl() {
        return arManagerUrl;
    }

    /**
     * Sets the AR Manager base URL.
     * When set, it is passed to each job created by this factory, enabling
     * the {@code read_manager_docs} and {@code write_manager_docs} MCP tools.
     *
     * @param arManagerUrl Base URL of the AR Manager (e.g., "http://localhost:8080")
     */
    public void setArManagerUrl(String arManagerUrl) {
        this.arManagerUrl = arManagerUrl;
        set("arManagerUrl", GitManagedJob.base64Encode(arManagerUrl));
    }

    /**
     * Returns the AR Manager bearer token.
     *
     * @return The AR Manager token, or {@code null} if not set
     */
    public String getArManagerToken() {
        return arManagerToken;
    }

    /**
     * Sets the AR Manager bearer token for authenticated DocProxy calls.
     * Passed to each job so the {@code read_manager_docs} and
     * {@code write_manager_docs} MCP tools can authenticate against the Manager.
     *
     * @param arManagerToken Bearer token for the AR Manager
     */
    public void setArManagerToken(String arManagerToken) {
        this.arManagerToken = arManagerToken;
        set("arManagerToken", GitManagedJob.base64Encode(arManagerToken));
    }

    /**
     * Sets whether this factory's jobs are dispatch-capable — i.e., the agent
     * should enable {@code claude_code_dispatch_task} for fan-out work.
     *
     * <p>When unset, the agent falls back to manager-assist eligibility
     * (i.e. dispatch is granted only when the manager hands out the AR Manager
     * credentials).</p>
     *
     * @param dispatchCapable {@code true} if the agent should see CC dispatch as available
     */
    public void setDispatchCapable(boolean dispatchCapable) {
        set("dispatchCapable", String.valueOf(dispatchCapable));
    }

    /**
     * Returns whether this factory's jobs are dispatch-capable.
     *
     * @return {@code true} if {@code claude_code_dispatch_task} should be available
     */
    public boolean isDispatchCapable() {
        // Only an exact "true" enables dispatch. An absent key or any other text counts as false.
        return "true".equals(get("dispatchCapable"));
    }

    /**
     * Sets whether the agent should bypass Claude Code's permission prompts
     * (write/edit/bash approval dialogs) for coding-tool calls. When
     * {@code true}, the agent passes {@code --dangerously-skip-permissions}
     * to the CC CLI it spawns.
     *
     * <p>Should be set on jobs where no human is present to approve each
     * call — autonomous CI agents, scheduler-driven work, etc. Without
     * this the prompts hang the agent until inactivity timeout.</p>
     *
     * @param bypassAgentPermissionPrompts {@code true} to bypass permission prompts
     */
    public void setBypassAgentPermissionPrompts(boolean bypassAgentPermissionPrompts) {
        set("bypassAgentPermissionPrompts", String.valueOf(bypassAgentPermissionPrompts));
    }

    /**
     * Returns whether the agent should bypass Claude Code's permission prompts.
     *
     * @return {@code true} if {@code --dangerously-skip-permissions} should be passed
     */
    public boolean isBypassAgentPermissionPrompts() {
        return "true".equals(get("bypassAgentPermissionPrompts"));
    }

    /**
     * Returns the pushed tools configuration JSON, if set.
     *
     * @return The pushed tools config JSON, or {@code null} if not set
     */
    public String getPushedToolsConfig() {
        return pushedToolsConfig;
    }

    /**
     * Sets the pushed tools configuration JSON.
     * This JSON is passed to each job created by this factory,
     * giving those jobs access to the pushed tools.
     *
     * @param pushedToolsConfig JSON array string of pushed tool configurations
     */
    public void setPushedToolsConfig(String pushedToolsConfig) {
        this.pushedToolsConfig = pushedToolsConfig;
        set("pushedToolsConfig", GitManagedJob.base64Encode(pushedToolsConfig));
    }

    /**
     * Sets the environment variables made available to the Claude Code subprocess
     * spawned for each job. Stored on the wire as a JSON object under the
     * {@code agentEnv} key.
     *
     * @param agentEnv env-var name to value mapping (may be {@code null} or empty to clear)
     */
    public void setAgentEnv(Map<String, String> agentEnv) {
        // Null and empty are treated the same way: both the field and the wire key are cleared,
        // and configure() then skips the env entirely.
        if (agentEnv == null || agentEnv.isEmpty()) {
            this.agentEnvJson = null;
            set("agentEnv", null);
            return;
        }
        this.agentEnvJson = JsonFieldExtractor.toJsonObject(agentEnv);
        set("agentEnv", GitManagedJob.base64Encode(this.agentEnvJson));
    }

    /**
     * Returns the planning document, if set.
     *
     * @return The planning document content, or {@code null} if not set
     */
    public String getPlanningDocument() {
        return planningDocument;
    }

    /**
     * Sets the planning document to guide the implementation.
     * When set, the implementation agent will receive this document as context
     * along with a note to ignore any test references as tests have not yet been
     * implemented.
     *
     * @param planningDocument The planning document content
     */
    public void setPlanningDocument(String planningDocument) {
        this.planningDocument = planningDocument;
        set("planDoc", GitManagedJob.base64Encode(planningDocument));
    }

    /** Returns whether test file protection is enabled for jobs produced
     * by this factory.
     *
     * @return {@code true} if test files are to be protected
     */
    public boolean isProtectTestFiles() {
        return "true".equals(get("protectTests"));
    }

    /** Sets whether test files produced by jobs from this factory should
     * be protected: test files written during the run are reverted before
     * commit, unless the agent changed them and supplied a required notes
     * file justifying the change.
     *
     * @param protectTestFiles {@code true} to protect test files
     */
    public void setProtectTestFiles(boolean protectTestFiles) {
        set("protectTests", String.valueOf(protectTestFiles));
    }

    public boolean isEnforceChanges() {
        return enforceChanges.isEnabled();
    }

    public void setEnforceChanges(boolean enforceChanges) {
        this.enforceChanges.setEnabled(enforceChanges);
    }

    public int getMaxEnforceChangesRetries() {
        return enforceChanges.getMaxRetries();
    }

    public void setMaxEnforceChangesRetries(int maxEnforceChangesRetries) {
        this.enforceChanges.setMaxRetries(maxEnforceChangesRetries);
    }

    /**
     * Returns the deduplication mode for jobs produced by this factory.
     *
     * @return The deduplication mode ("none", "report", or "fix")
     */
    public String getDeduplicationMode() {
        return deduplicationMode;
    }

    /**
     * Sets the deduplication mode for jobs produced by this factory.
     * When set to "report" or "fix", the worker will scan for near-duplicate
     * java files after the implementation agent completes and either report
     * or fix them.
     *
     * @param deduplicationMode The deduplication mode ("none", "report", or "fix")
     */
    public void setDeduplicationMode(String deduplicationMode) {
        this.deduplicationMode = deduplicationMode;
        set("dedupMode", deduplicationMode);
    }

    /**
     * Returns the maximum number of deduplication fix passes for jobs produced
     * by this factory. Only used when {@link #deduplicationMode} is "fix".
     *
     * @return The maximum deduplication passes (default 2)
     */
    public int getMaxDeduplicationPasses() {
        return maxDeduplicationPasses;
    }

    /**
     * Sets the maximum number of deduplication fix passes for jobs produced
     * by this factory. The agent will re-scan after each pass and continue
     * fixing duplicates until either no more are found or this limit is reached.
     * Only used when {@link #deduplicationMode} is "fix".
     *
     * @param maxDeduplicationPasses Maximum number of fix passes (must be positive)
     * @throws IllegalArgumentException if maxDeduplicationPasses is not positive
     */
    public void setMaxDeduplicationPasses(int maxDeduplicationPasses) {
        if (maxDeduplicationPasses <= 0) {
            throw new IllegalArgumentException("maxDeduplicationPasses must be positive, got: " + maxDeduplicationPasses);
        }
        this.maxDeduplicationPasses = maxDeduplicationPasses;
        set("maxDedupPasses", String.valueOf(maxDeduplicationPasses));
    }

    /**
     * Returns whether Maven dependency enforcement is enabled for jobs produced
     * by this factory.
     *
     * @return {@code true} if Maven dependency enforcement is enabled
     */
    public boolean isEnforceMavenDependencies() {
        return enforceMavenDependencies;
    }

    /**
     * Sets whether jobs produced by this factory should enforce Maven dependency
     * resolution. When enabled, test execution scripts will attempt to pre-download
     * dependencies and skip the worktree if they cannot be resolved.
     *
     * @param enforceMavenDependencies {@code true} to enable Maven dependency enforcement
     */
    public void setEnforceMavenDependencies(boolean enforceMavenDependencies) {
        this.enforceMavenDependencies = enforceMavenDependencies;
        set("enforceMavenDeps", String.valueOf(enforceMavenDependencies));
    }

    /**
     * Returns whether organizational placement enforcement is enabled for jobs
     * produced by this factory.
     *
     * @return {@code true} if organizational placement enforcement is enabled
     * @see #setEnforceOrganizationalPlacement(boolean)
     */
    public boolean isEnforceOrganizationalPlacement() {
        return enforceOrganizationalPlacement;
    }

    /**
     * Sets whether jobs produced by this factory should enforce organizational
     * placement conventions. When enabled, the job will configure LayerEnforcementHook
     * to detect and fix misplaced files (e.g., Sampler classes in org.galbenia.audio.data
     * instead of org.galbenia.collect).
     *
     * @param enforceOrganizationalPlacement {@code true} to enable organizational placement enforcement
     */
    public void setEnforceOrganizationalPlacement(boolean enforceOrganizationalPlacement) {
        this.enforceOrganizationalPlacement = enforceOrganizationalPlacement;
        set("enforceOrgPlacement", String.valueOf(enforceOrganizationalPlacement));
    }

    /**
     * Returns whether object-oriented review is enabled for jobs produced by this factory.
     *
     * @return {@code true} if object-oriented review is enabled
     * @see #setObjectOrientedReviewEnabled(boolean)
     */
    public boolean isObjectOrientedReviewEnabled() {
        return objectOrientedReviewEnabled;
    }

    /**
     * Sets whether jobs produced by this factory should perform object-oriented
     * review. When enabled, the job will add OO review instructions to the coding
     * agent for the initial implementation pass and all follow-up passes.
     *
     * @param objectOrientedReviewEnabled {@code true} to enable object-oriented review
     */
    public void setObjectOrientedReviewEnabled(boolean objectOrientedReviewEnabled) {
        this.objectOrientedReviewEnabled = objectOrientedReviewEnabled;
        set("objectOrientedReviewEnabled", String.valueOf(objectOrientedReviewEnabled));
    }

    /**
     * Returns whether jobs produced by this factory should use tmux.
     *
     * @return {@code true} if tmux is enabled
     * @see #setUseTmux(boolean)
     */
    public boolean isUseTmux() {
        return useTmux;
    }

    /**
     * Sets whether jobs produced by this factory should use tmux.
     * When enabled, Claude Code sessions will be run inside tmux windows,
     * providing crash resilience — if the worker dies, the agent session
     * survives in tmux and can be retrieved via {@code tmux attach}.
     *
     * @param useTmux {@code true} to enable tmux for CC sessions
     */
    public void setUseTmux(boolean useTmux) {
        this.useTmux = useTmux;
        set("useTmux", String.valueOf(useTmux));
    }

    /**
     * Returns the wall-clock pause threshold (in hours) propagated to jobs
     * produced by this factory, or {@code null} when no per-job override is
     * set and the runner's {@code FOWL_MAX_WALL_CLOCK_HOURS} setting should
     * be used as-is.
     *
     * @return The wall-clock threshold in hours, or {@code null}
     */
    public Integer getMaxWallClockHours() {
        return maxWallClockHours;
    }

    /**
     * Sets the wall-clock pause threshold (in hours) propagated to jobs
     * produced by this factory. When set, the runner's
     * {@code FOWL_MAX_WALL_CLOCK_HOURS} environment variable is overridden
     * with this value for the lifetime of the job. Set to {@code null} to
     * fall back to the runner's environment setting.
     *
     * @param maxWallClockHours wall-clock pause threshold in hours
     */
    public void setMaxWallClockHours(Integer maxWallClockHours) {
        this.maxWallClockHours = maxWallClockHours;
        // Null is written as "" so that setEnforcementFlag can map it back to null on the
        // receiving side.
        if (maxWallClockHours == null) {
            set("maxWallClockHours", "");
        } else {
            set("maxWallClockHours", String.valueOf(maxWallClockHours));
        }
    }

    /**
     * Returns whether the review phase is enabled for jobs produced by this factory.
     *
     * @return {@code true} if the review phase is enabled
     * @see #setReviewEnabled(boolean)
     */
    public boolean isReviewEnabled() {
        return reviewEnabled;
    }

    /**
     * Sets whether jobs produced by this factory should run a review phase.
     * When enabled, the job will append a review prompt to the primary prompt
     * and include review guidelines in follow-up prompts. Enabled by default.
     *
     * @param reviewEnabled {@code true} to enable the review phase
     */
    public void setReviewEnabled(boolean reviewEnabled) {
        this.reviewEnabled = reviewEnabled;
        set("reviewEnabled", String.valueOf(reviewEnabled));
    }

    /**
     * Returns whether collaborative mode is enabled for jobs produced by this factory.
     *
     * @return {@code true} if collaborative mode is enabled
     * @see #setCollaborative(boolean)
     */
    public boolean isCollaborative() {
        return collaborative;
    }

    /**
     * Sets whether jobs produced by this factory should allow concurrent execution.
     * Jobs with no changed file paths are always parallel-safe; this flag extends
     * that eligibility to jobs that carry changed-file information.
     *
     * @param collaborative {@code true} to allow concurrent scheduling
     */
    public void setCollaborative(boolean collaborative) {
        this.collaborative = collaborative;
        set("collaborative", String.valueOf(collaborative));
    }

    /**
     * Returns whether the retrospective phase is enabled for jobs produced by this factory.
     *
     * @return {@code true} if the retrospective phase is enabled
     * @see #setRetrospectiveEnabled(boolean)
     */
    public boolean isRetrospectiveEnabled() {
        return retrospectiveEnabled;
    }

    /**
     * Sets whether jobs produced by this factory should run a retrospective phase.
     * When enabled, the job will ask the agent to write a retrospective reflecting
     * on the implementation iteration from a human-developer point of view.
     *
     * @param retrospectiveEnabled {@code true} to enable the retrospective phase
     */
    public void setRetrospectiveEnabled(boolean retrospectiveEnabled) {
        this.retrospectiveEnabled = retrospectiveEnabled;
        set("retrospectiveEnabled", String.valueOf(retrospectiveEnabled));
    }

    /**
     * Returns whether the falsification review is enabled for jobs produced by this factory.
     *
     * @return {@code true} if the falsification review is enabled
     * @see #setFalsificationEnabled(boolean)
     */
    public boolean isFalsificationEnabled() {
        return falsificationEnabled;
    }

    /**
     * Sets whether jobs produced by this factory should run falsification review passes.
     * When enabled, the job will append adversarial attack prompts after objective testing
     * and follow-up review passes.
     *
     * @param falsificationEnabled {@code true} to enable falsification review passes
     */
    public void setFalsificationEnabled(boolean falsificationEnabled) {
        this.falsificationEnabled = falsificationEnabled;
        set("falsificationEnabled", String.valueOf(falsificationEnabled));
    }

    /** Returns whether sensitive-file protection is enabled for jobs produced
     * by this factory. @return {@code true} if sensitive files are protected */
    public boolean isSensitiveFileProtectionEnabled() {
        return operatorGrants.isSensitiveFileProtectionEnabled();
    }

    /** Sets whether sensitive files (CI config, credential named files, etc.)
     * are protected. When {@code true} and no bypass signature is provided,
     * changes to sensitive files are blocked before the agent can modify them.
     *
     * @param sensitiveFileProtectionEnabled {@code true} to enable protection
     */
    public void setSensitiveFileProtectionEnabled(boolean sensitiveFileProtectionEnabled) {
        operatorGrants.setSensitiveFileProtectionEnabled(sensitiveFileProtectionEnabled);
    }

    /** Returns the HTTP Signatures-style trust grant for sensitive-file changes,
     * or {@code null} if not set. */
    public String getSensitiveFileBypassSignature() {
        return operatorGrants.getSensitiveFileBypassSignature();
    }

    /** Sets the HTTP Signatures-style trust grant used to allow agent
     * sessions to modify sensitive files. This signature goes through the
     * normal HTTP Signatures verification path in {@code HttpJobSubmissionServer}
     * before the hex signature is accepted by the runtime grant.
     *
     * @param sensitiveFileBypassSignature The raw request signature header
     */
    public void setSensitiveFileBypassSignature(String sensitiveFileBypassSignature) {
        operatorGrants.setSensitiveFileBypassSignature(sensitiveFileBypassSignature);
    }

    /**
     * Applies the merge-conflict operator grants carried on a submission envelope:
     * the signed sensitive-file bypass signature and/or the accepted commitish values.
     * Used by the coordinator to propagate envelope-level grants to the job factory
     * before jobs are produced; delegates to
     * {@link OperatorGrants#applySubmission(List, String, String)}.
     *
     * @param acceptedMergeResolutions accepted commitish values for merge-conflict
     *                                 disposition ("theirs", "ours", or an explicit sha)
     * @param secret                   the HTTP Signatures-style sensitive-file and
     *                                 merge-disposition grant, or {@code null}
     */
    public void applyOperatorGrants(List<String> acceptedMergeResolutions,
                                    String secret) {
        operatorGrants.applySubmission(acceptedMergeResolutions, secret, getTaskId());
    }

    /** Returns the shared operator-grant delegation helper so collaborating
     * callers can apply and read grants without mapping every operator
     * getter/setter here. */
    public OperatorGrants operatorGrants() {
        return operatorGrants;
    }

    /**
     * Returns the maximum number of review passes allowed for jobs produced by this factory.
     *
     * @return The maximum review passes (default 1)
     * @see #setMaxReviewPasses(int)
     */
    public int getMaxReviewPasses() {
        return maxReviewPasses;
    }

    /**
     * Sets the maximum number of review passes for jobs produced by this factory.
     * When the agent judges the work insufficient during a review pass, it writes a
     * {@code REVIEW_FAILED_FOLLOW_UP_NEEDED.md} signal file and the job runs a follow-up
     * implementation pass to fix the identified issues. A value of 1 (the default) allows
     * one follow-up pass.
     *
     * @param maxReviewPasses Maximum number of follow-up review passes (must be positive)
     * @throws IllegalArgumentException if maxReviewPasses is not positive
     */
    public void setMaxReviewPasses(int maxReviewPasses) {
        if (maxReviewPasses <= 0) {
            throw new IllegalArgumentException("maxReviewPasses must be positive, got: " + maxReviewPasses);
        }
        this.maxReviewPasses = maxReviewPasses;
        set("maxReviewPasses", String.valueOf(maxReviewPasses));
    }

    /** Returns the post-completion command for jobs produced by this factory,
     * or {@code null} if not set.
     *
     * @return The post-completion command, or {@code null} if not set
     * @see #setPostCompletionCommand(String) */
    public String getPostCompletionCommand() {
        return postCompletion.getCommand();
    }

    /** Sets a shell command to run in the worktree after job completion.
     * When set, jobs created by this factory will run the command automatically
     * and append the result to the job summary.
     *
     * @param postCompletionCommand shell command to execute, or {@code null} to disable
     */
    public void setPostCompletionCommand(String postCompletionCommand) {
        postCompletion.setCommand(postCompletionCommand);
    }

    /** Returns the working directory relative to the worktree root
     *  for the post-completion command, or {@code null} for worktree root.
     *
     * @return The relative working directory, or {@code null}
     * @see #setPostCompletionWorkingDir(String) */
    public String getPostCompletionWorkingDir() {
        return postCompletion.getWorkingDir();
    }

    /** Sets the working directory for the post-completion command, relative to
     * the worktree root. Must not be an absolute path or contain ".." traversal.
     *
     * @param postCompletionWorkingDir relative directory path within the worktree
     */
    public void setPostCompletionWorkingDir(String postCompletionWorkingDir) {
        postCompletion.setWorkingDir(postCompletionWorkingDir);
    }

    /** Returns the timeout in seconds for the post-completion command.
     * @return Configured timeout in seconds, or {@code 0} if not set
     * @see #setPostCompletionTimeoutSeconds(int)
     */
    public int getPostCompletionTimeoutSeconds() {
        return postCompletion.getTimeoutSeconds();
    }

    /** Sets the timeout in seconds for the post-completion command. */
    public void setPostCompletionTimeoutSeconds(int postCompletionTimeoutSeconds) {
        postCompletion.setTimeoutSeconds(postCompletionTimeoutSeconds);
    }

    /** Returns the maximum number of follow-up passes triggered when the
     * post-completion command fails (0 = disabled).
     *
     * @return The maximum post-completion follow-up passes
     * @see #setMaxPostCompletionPasses(int)
     */
    public int getMaxPostCompletionPasses() {
        return postCompletion.getMaxPasses();
    }

    /**
     * Sets the maximum number of follow-up passes when the post-completion
     * command fails. The agent is re-prompted with the failure output after each
     * attempt so it can correct the code before the command is retried. Set to
     * 0 (the minimum) to disable follow-up passes entirely.
     *
     * @param maxPostCompletionPasses Maximum number of follow-up passes (must be non-negative)
     * @throws IllegalArgumentException if maxPostCompletionPasses is negative
     */
    public void setMaxPostCompletionPasses(int maxPostCompletionPasses) {
        postCompletion.setMaxPasses(maxPostCompletionPasses);
    }

    /**
     * Returns the name of the {@link io.flowtree.Runner} implementation to
     * use when executing jobs produced by this factory.
     *
     * @return the runner implementation name, or {@code null} if unset
     * @see #setRunnerName(String)
     */
    public String getRunnerName() {
        return phaseRunners.getRunnerName();
    }

    /**
     * Sets the runner implementation by name.
     *
     * @param runnerName the runner implementation name
     */
    public void setRunnerName(String runnerName) {
        phaseRunners.setRunnerName(runnerName);
    }

    /** Returns the default runner name stored on this factory, or
     *  {@code null} if none.
     *
     * @return the default runner name, or {@code null}
     */
    public String getDefaultRunner() {
        return phaseRunners.getDefaultRunner();
    }

    /** Sets the default runner for jobs created by this factory. The
     *  resolver returns this for any phase without a phase-specific override.
     *  Pass {@code null} or empty to clear the default.
     *
     * @param runnerName the default runner name, or {@code null}/empty to clear
     */
    public void setDefaultRunner(String runnerName) {
        phaseRunners.setDefaultRunner(runnerName);
    }

    /** Returns the runner name configured for {@code phase}, or the default
     *  runner if no override is set, or {@code null} if both are unset.
     *
     * @param phase the phase to look up
     * @return the runner name to use for {@code phase}
     */
    public String getRunnerForPhase(Phase phase) {
        return phaseRunners.getRunnerForPhase(phase);
    }

    /** Sets a per-phase override. Pass {@code null} or empty to clear the
     *  override (the phase then falls through to the default).
     *
     * @param phase the phase to override
     * @param runnerName the runner name for {@code phase}, or {@code null}/empty to clear
     */
    public void setRunnerForPhase(Phase phase, String runnerName) {
        phaseRunners.setRunnerForPhase(phase, runnerName);
    }

    /** Returns a snapshot of the per-phase runner overrides set on this
     *  factory. Phases without an override are absent from the map; the
     *  default-runner fallback (if any) is returned separately by
     *  {@link #getDefaultRunner()}.
     *
     *  @return the non-empty per-phase overrides, keyed by {@link Phase}
     */
    public Map<Phase, String> getRunnerByPhase() {
        return phaseRunners.getRunnerByPhase();
    }

    /**
     * Returns the per-run {@link PhaseConfigBundle} stamped onto jobs produced by
     * this factory, or an empty bundle when none has been set (in which case the
     * worker OS-default fallback applies).
     *
     * @return the stamped phase-config bundle
     * @see #setPhaseConfigBundle(PhaseConfigBundle)
     */
    public PhaseConfigBundle getPhaseConfigBundle() {
        return phaseRunners.getPhaseConfigBundle();
    }

    /**
     * Stamps the per-run {@link PhaseConfigBundle} onto every job produced by this
     * factory. Each {@link CodingAgentJob} carries the bundle and writes it into
     * the per-session JSON bundle at CLI spawn. A {@code null} or empty bundle is
     * a no-op (the worker OS-default fallback then applies).
     *
     * @param bundle the per-run phase-config bundle (may be {@code null}/empty)
     */
    public void setPhaseConfigBundle(PhaseConfigBundle bundle) {
        phaseRunners.setPhaseConfigBundle(bundle);
    }

    public boolean isAutoCreatePr() {
        return "true".equals(get("autoCreatePr"));
    }

    /**
     * Sets whether jobs produced by this factory should automatically create a
     * pull request when execution completes successfully.
     *
     * @param autoCreatePr {@code true} to create a PR automatically
     */
    public void setAutoCreatePr(boolean autoCreatePr) {
        set("autoCreatePr", String.valueOf(autoCreatePr));
    }

    /**
     * Returns whether PRs created by jobs produced by this factory should be
     * opened as drafts.
     *
     * <p>Defaults to {@code false} (PR is opened in "ready for review"
     * state).</p>
     *
     * @return {@code true} if PRs are to be opened as drafts
     */
    public boolean isCreatePrAsDraft() {
        return "true".equals(get("createPrAsDraft"));
    }

    /**
     * Sets whether PRs created by jobs produced by this factory should be
     * opened as drafts.
     *
     * @param createPrAsDraft {@code true} to open the PR as a draft
     */
    public void setCreatePrAsDraft(boolean createPrAsDraft) {
        set("createPrAsDraft", String.valueOf(createPrAsDraft));
    }

    /**
     * Returns the pip requirements to install in the worktree
     * before running the job command, or {@code null} if none.
     *
     * @return Pip requirements string
     * @see #setPythonRequirements(String)
     */
    public String getPythonRequirements() {
        return GitManagedJob.base64Decode(get("pyReqs"));
    }

    /**
     * Sets the pip requirements to install in the worktree
     * before running the job command. Passed to each produced job.
     *
     * @param requirements A requirements string (one package per line)
     */
    public void setPythonRequirements(String requirements) {
        set("pyReqs", GitManagedJob.base64Encode(requirements));
    }

    /**
     * Returns the list of explicit dependent repository URLs whose worktrees
     * are synced to target branches before the job prompt is built, or
     * {@code null} if none.
     *
     * @return list of dependent repo git URLs, or {@code null}
     * @see #setDependentRepos(List)
     */
    public List<String> getDependentRepos() {
        String encoded = get("dependentRepos");
        // Both an absent key and an empty value mean "no dependent repos", so callers only need to
        // test for null.
        if (encoded == null || encoded.isEmpty()) return null;
        String decoded = GitManagedJob.base64Decode(encoded);
        if (decoded == null || decoded.isEmpty()) return null;
        List<String> repos = new ArrayList<>();
        // Entries are comma-separated and trimmed, and blank entries are dropped. A URL that
        // contains a comma would be split apart.
        for (String repo : decoded.split(",")) {
            String normalized = repo.trim();
            if (!normalized.isEmpty()) {
                repos.add(normalized);
            }
        }
        return repos.isEmpty() ? null : repos;
    }

    /**
     * Sets the list of explicit dependent repository URLs to sync before each
     * job. Dependent repos are checked out to their configured target branch
     * in the shared workspace before the job prompt is built.
     *
     * @param dependentRepos List of repository git URLs to sync
     */
    public void setDependentRepos(List<String> dependentRepos) {
        // An empty list is stored as null, which matches getDependentRepos returning null rather
        // than an empty list.
        if (dependentRepos == null || dependentRepos.isEmpty()) {
            set("dependentRepos", null);
        } else {
            set("dependentRepos", GitManagedJob.base64Encode(String.join(",", dependentRepos)));
        }
    }

    @Override
    public Job nextJob() {
        // The prompts list is decoded once and then cached in the prompts field. Keys written to
        // "prompts" later through set directly, rather than setPrompts, are not seen after the first call.
        List<String> promptList = getPrompts();
        // Once every prompt has been handed out, this returns null on every later call. index is
        // never reset, so a factory yields each prompt at most once.
        if (index >= promptList.size()) {
            return null;
        }

        // Every job shares the factory's task id, so all jobs from one factory are grouped under a
        // single task.
        CodingAgentJob job = new CodingAgentJob(getTaskId(), promptList.get(index++));
        configure(job);
        return job;
    }

    /**
     * Applies all configuration from this factory to a job.
     *
     * @param job The job to configure
     */
    private void configure(CodingAgentJob job) {
        job.setAllowedTools(allowedTools);
        job.setWorkingDirectory(getWorkingDirectory());
        job.setMaxTurns(maxTurns);
        job.setMaxBudgetUsd(maxBudgetUsd);
        if (getDescription() != null) {
            job.setDescription(getDescription());
        }

        if (getRepoUrl() != null) job.setRepoUrl(getRepoUrl());
        if (getDefaultWorkspacePath() != null) job.setDefaultWorkspacePath(getDefaultWorkspacePath());
        // The push flag is only forwarded together with a target branch. Without a branch, the job
        // keeps its own push default even though the factory defaults "push" to true.
        if (getTargetBranch() != null) {
            job.setTargetBranch(getTargetBranch());
            job.setPushToOrigin(isPushToOrigin());
        }
        if (getBaseBranch() != null) {
            job.setBaseBranch(getBaseBranch());
        }
        if (getGitUserName() != null) job.setGitUserName(getGitUserName());
        if (getGitUserEmail() != null) job.setGitUserEmail(getGitUserEmail());
        if (getWorkstreamUrl() != null) {
            job.setWorkstreamUrl(getWorkstreamUrl());
        }
        if (arManagerUrl != null) {
            job.setArManagerUrl(arManagerUrl);
        }
        if (arManagerToken != null) {
            job.setArManagerToken(arManagerToken);
        }
        // Dispatch-capability flag — defaults to false when unset so the
        // agent leaves claude_code_dispatch_task unregistered unless the
        // factory explicitly opts in.
        job.setDispatchCapable(isDispatchCapable());
        job.setBypassAgentPermissionPrompts(isBypassAgentPermissionPrompts());
        if (pushedToolsConfig != null) {
            job.setPushedToolsConfig(pushedToolsConfig);
        } else {
            // A missing pushed-tools config is not fatal. The job is still produced, and only a
            // warning is logged.
            warn("no pushedToolsConfig to propagate to " + job.getTaskId());
        }
        if (agentEnvJson != null) {
            // The env map is stored as a JSON string and re-parsed for every job. Each job
            // therefore gets its own map instead of sharing one instance.
            job.setAgentEnv(JsonFieldExtractor.parseStringObject(agentEnvJson));
        }
        if (planningDocument != null) {
            job.setPlanningDocument(planningDocument);
        }
        job.setProtectTestFiles(isProtectTestFiles());
        enforceChanges.applyTo(job.enforceChanges());
        job.setDeduplicationMode(deduplicationMode);
        job.setMaxDeduplicationPasses(maxDeduplicationPasses);
        job.setEnforceMavenDependencies(enforceMavenDependencies);
        job.setEnforceOrganizationalPlacement(enforceOrganizationalPlacement);
        job.setObjectOrientedReviewEnabled(objectOrientedReviewEnabled);
        job.setUseTmux(useTmux);
        if (maxWallClockHours != null) {
            // For example, a value of 6 becomes a 6-hour wall-clock limit on this job's restart
            // governor. When the value is null, the governor keeps whatever limit it already has.
            job.restartGovernor().setMaxWallClock(Duration.ofHours(maxWallClockHours));
        }
        if (getInactivityTimeoutSeconds() != null) job.restartGovernor().setInactivityTimeout(Duration.ofSeconds(getInactivityTimeoutSeconds()));
        // The review and follow-up settings are always propagated so the job
        // picks up any factory-level value, default or not.
        job.setReviewEnabled(reviewEnabled);
        job.setMaxReviewPasses(maxReviewPasses);
        job.setRetrospectiveEnabled(retrospectiveEnabled);
        job.setFalsificationEnabled(falsificationEnabled);
        job.setCollaborative(collaborative);
        operatorGrants.applyTo(job.operatorGrants());
        // Post-completion fields are unconditionally propagated through the shared model.
        postCompletion.applyTo(job.postCompletion());
        if (getPythonRequirements() != null) {
            job.setPythonRequirements(getPythonRequirements());
        }
        List<String> depRepos = getDependentRepos();
        if (depRepos != null) {
            job.setDependentRepos(depRepos);
        }
        // Every required label on the factory is copied onto each produced job.
        getRequiredLabels().forEach(job::setRequiredLabel);
        // An empty bundle is not forwarded, so the job's own default bundle stays in place.
        if (!getPhaseConfigBundle().isEmpty()) {
            job.setPhaseConfigBundle(getPhaseConfigBundle());
        }
    }

    /**
     * Not used — this factory creates its own {@link CodingAgentJob} instances
     * from configuration stored via {@link AbstractJobFactory#set}, which
     * {@link #nextJob()} then applies to each produced job.
     */
    @Override
    public Job createJob(String data) {
        // Always returns null, because jobs come only from nextJob.
        return null;
    }

    /**
     * Returns the completeness of this factory as a ratio of produced to total jobs.
     *
     * @return A value from 0.0 to 1.0
     */
    @Override
    public double getCompleteness() {
        List<String> promptList = getPrompts();
        // For example, with 4 prompts after 3 jobs have been produced, this returns 0.75. With no
        // prompts at all the factory counts as complete (1.0), which avoids dividing by zero.
        return promptList.isEmpty() ? 1.0 : (double) index / promptList.size();
    }

    /**
     * Updates internal fields when {@link AbstractJobFactory#set} stores a value,
     * keeping local variables in sync with the message map.
     *
     * @param key   The key to set
     * @param value The value to store
     */
    @Override
    public void set(String key, String value) {
        // The base map is written first so the wire value is always stored, even when the matching
        // field update below throws, such as on a non-numeric "maxTurns" or "maxBudget".
        super.set(key, value);

        // Keys that carry a mirrored field are decoded here, so a factory rebuilt from a received
        // message map ends up with the same field values as one built through the setters. Numeric
        // keys are parsed strictly, so a null or malformed value throws rather than falling back
        // to a default.
        switch (key) {
            case "tools" -> allowedTools = value;
            case "maxTurns" -> maxTurns = Integer.parseInt(value);
            case "maxBudget" -> maxBudgetUsd = Double.parseDouble(value);
            case "arManagerUrl" -> arManagerUrl = GitManagedJob.base64Decode(value);
            case "arManagerToken" -> arManagerToken = GitManagedJob.base64Decode(value);
            case "pushedToolsConfig" -> pushedToolsConfig = GitManagedJob.base64Decode(value);
            case "agentEnv" -> agentEnvJson = GitManagedJob.base64Decode(value);
            case "planDoc" -> planningDocument = GitManagedJob.base64Decode(value);
            // The single-runner key, the default-runner key and the per-phase runner map all feed
            // the same PhaseRunnerConfig. Warnings about an unparsable runner map go to this
            // factory's console.
            case "runner" -> phaseRunners.applyLegacyRunner(value);
            case "defaultRunner" -> phaseRunners.applyDefaultRunner(value);
            case "runners" -> phaseRunners.applyRunnerMap(value, this::warn);
            case "phaseConfigBundle" -> phaseRunners.applyPhaseConfigBundle(
                    PhaseConfigBundle.fromWire(value));
            case "inactivityTimeoutSeconds" -> resourceLimits.applySetting(key, value);
            // Any key not matched here is passed on for the second round of dispatch.
            default -> setEnforcementFlag(key, value);
        }
    }

    /**
     * Second half of the key dispatch, kept apart from set(String, String). Positive-count keys
     * fall back to their field defaults (2 dedup passes, 1 review pass) on bad input instead of
     * throwing. Unmatched keys are offered to each config model in turn, and the first model that
     * claims a key consumes it.
     */
    private void setEnforcementFlag(String key, String value) {
        switch (key) {
            case "dedupMode" -> deduplicationMode = value;
            case "maxDedupPasses" -> maxDeduplicationPasses = WireConfig.parsePositiveOrDefault(value, 2);
            case "enforceMavenDeps" -> enforceMavenDependencies = Boolean.parseBoolean(value);
            case "enforceOrgPlacement" -> enforceOrganizationalPlacement = Boolean.parseBoolean(value);
            case "objectOrientedReviewEnabled" -> objectOrientedReviewEnabled = Boolean.parseBoolean(value);
            case "useTmux" -> useTmux = Boolean.parseBoolean(value);
            // An empty string clears the override to null. This is the inverse of
            // setMaxWallClockHours(null), which writes "" because there is no other null marker
            // for this key.
            case "maxWallClockHours" -> maxWallClockHours = (value == null || value.isEmpty())
                    ? null : Integer.parseInt(value);
            case "reviewEnabled" -> reviewEnabled = Boolean.parseBoolean(value);
            case "retrospectiveEnabled" -> retrospectiveEnabled = Boolean.parseBoolean(value);
            case "falsificationEnabled" -> falsificationEnabled = Boolean.parseBoolean(value);
            case "collaborative" -> collaborative = Boolean.parseBoolean(value);
            case "maxReviewPasses" -> maxReviewPasses = WireConfig.parsePositiveOrDefault(value, 1);
            // Each model self-dispatches its own keys and returns true when it
            // recognized one; otherwise fall through to the post-completion keys.
            default -> {
                // The order matters. A key recognised by enforceChanges is never offered to
                // operatorGrants or postCompletion, so a key that two models both recognised would
                // only reach the first.
                if (!enforceChanges.applySetting(key, value)
                        && !operatorGrants.applySetting(key, value)) {
                    postCompletion.applySetting(key, value);
                }
            }
        }
    }

    /**
     * Returns a string representation of this factory.
     *
     * @return A string describing this factory
     */
    @Override
    public String toString() {
        // Calling toString decodes and caches the prompts, the same as getPrompts does.
        return "CodingAgentJobFactory[prompts=" + getPrompts().size() +
                ", tools=" + allowedTools + ", branch=" + getTargetBranch() +
                ", completeness=" + getCompleteness() + "]";
    }
}
