/*
 * One workstream the controller serves: a branch of a repository with its Slack channel, its
 * kind, its limits, its agent runner choices and its plan instructions. The repository facts are
 * held by a RepositoryBinding, so repository matching and settled CI follow that class's rules.
 */
package io.flowtree.workstream;

import io.flowtree.github.CiTrigger;
import io.flowtree.github.GitHubProxyHandler;
import io.flowtree.jobs.agent.PhaseConfig;
import io.flowtree.jobs.agent.PhaseConfigBundle;
import io.flowtree.jobs.agent.PhaseConfigContainer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A workstream: a line of work on one branch of one repository, with the channel where its
 * notices go.
 */
public class Workstream implements PhaseConfigContainer {
	private final RepositoryBinding repository = new RepositoryBinding();
	private String workstreamId;
	private String defaultBranch;
	private String baseBranch;
	private String kind;
	private String channelId;
	private String channelName;
	private String workspaceId;
	private String githubOrg;
	private int maxTurns;
	private double maxBudgetUsd;
	private String defaultRunner;
	private Map<String, String> runners = new LinkedHashMap<>();
	private PhaseConfig defaultPhaseConfig;
	private Map<String, PhaseConfig> phaseConfigs = new LinkedHashMap<>();
	private String planInstructions;

	/** Creates an empty workstream; its fields are set through the setters. */
	public Workstream() { }

	/**
	 * Creates a workstream for a branch of a repository.
	 *
	 * @param workstreamId the stable id
	 * @param repoUrl      the repository URL
	 * @param branch       the branch the work happens on
	 */
	public Workstream(String workstreamId, String repoUrl, String branch) {
		this.workstreamId = workstreamId;
		this.defaultBranch = branch;
		repository.setRepoUrl(repoUrl);
	}

	/** @return the stable id */
	public String getWorkstreamId() { return workstreamId; }

	/** @param workstreamId the stable id */
	public void setWorkstreamId(String workstreamId) { this.workstreamId = workstreamId; }

	/** @return the repository URL */
	public String getRepoUrl() { return repository.getRepoUrl(); }

	/** @param repoUrl the repository URL */
	public void setRepoUrl(String repoUrl) { repository.setRepoUrl(repoUrl); }

	/**
	 * Whether the URL names this workstream's repository (by identity, so HTTPS, SSH and a
	 * trailing {@code .git} all match).
	 *
	 * @param repoUrl a repository URL
	 * @return true for the same repository
	 */
	public boolean matchesRepo(String repoUrl) { return repository.matchesRepo(repoUrl); }

	/** @return the repositories this one depends on, or null */
	public List<String> getDependentRepos() { return repository.getDependentRepos(); }

	/** @param dependentRepos the repositories this one depends on */
	public void setDependentRepos(List<String> dependentRepos) { repository.setDependentRepos(dependentRepos); }

	/** @return whether the URL names one of the dependent repositories */
	public boolean dependsOnRepo(String repoUrl) { return repository.dependsOnRepo(repoUrl); }

	/** @param trigger how settled CI is started, or null for none */
	public void setSettledCiTrigger(CiTrigger trigger) { repository.setSettledCiTrigger(trigger); }

	/** @return how settled CI is started, or null */
	public CiTrigger getSettledCiTrigger() { return repository.getSettledCiTrigger(); }

	/**
	 * Sets how settled CI is started from its text form.
	 *
	 * @param spec {@code deployment:<environment>} or {@code workflow:<file>}; null or blank for none
	 * @throws IllegalArgumentException for another form
	 */
	public void setSettledCi(String spec) { repository.setSettledCiTrigger(CiTrigger.parse(spec)); }

	/**
	 * Starts settled CI on this workstream's branch (and on dependent repositories with an open
	 * pull request for it).
	 *
	 * @param github the GitHub client
	 * @return the outcome for this repository, or null when nothing was started
	 */
	public CiTrigger.Outcome startSettledCi(GitHubProxyHandler github) {
		return repository.startSettledCi(github, githubOrg, baseBranch, defaultBranch);
	}

	/** @return the branch the work happens on */
	public String getDefaultBranch() { return defaultBranch; }

	/** @param defaultBranch the branch the work happens on */
	public void setDefaultBranch(String defaultBranch) { this.defaultBranch = defaultBranch; }

	/** @return the branch pull requests target, or null for {@code master} */
	public String getBaseBranch() { return baseBranch; }

	/** @param baseBranch the branch pull requests target */
	public void setBaseBranch(String baseBranch) { this.baseBranch = baseBranch; }

	/** @return the kind, e.g. {@code feature}, or null */
	public String getKind() { return kind; }

	/** @param kind the kind */
	public void setKind(String kind) { this.kind = kind; }

	/** @return the Slack channel id, or null before the channel exists */
	public String getChannelId() { return channelId; }

	/** @param channelId the Slack channel id */
	public void setChannelId(String channelId) { this.channelId = channelId; }

	/** @return the Slack channel name, or null */
	public String getChannelName() { return channelName; }

	/** @param channelName the Slack channel name */
	public void setChannelName(String channelName) { this.channelName = channelName; }

	/** @return the workspace this workstream belongs to, or null */
	public String getWorkspaceId() { return workspaceId; }

	/** @param workspaceId the workspace id */
	public void setWorkspaceId(String workspaceId) { this.workspaceId = workspaceId; }

	/** @return the organisation used for tokens, or null to take it from the repository URL */
	public String getGithubOrg() { return githubOrg; }

	/** @param githubOrg the organisation used for tokens */
	public void setGithubOrg(String githubOrg) { this.githubOrg = githubOrg; }

	/** @return the most turns a job may take; zero or less for no ceiling */
	public int getMaxTurns() { return maxTurns; }

	/** @param maxTurns the ceiling on turns */
	public void setMaxTurns(int maxTurns) { this.maxTurns = maxTurns; }

	/** @return the most a job may spend in US dollars; zero or less for no ceiling */
	public double getMaxBudgetUsd() { return maxBudgetUsd; }

	/** @param maxBudgetUsd the ceiling on spend */
	public void setMaxBudgetUsd(double maxBudgetUsd) { this.maxBudgetUsd = maxBudgetUsd; }

	/** @return the default agent runner, or null */
	public String getDefaultRunner() { return defaultRunner; }

	/** @param defaultRunner the default agent runner */
	public void setDefaultRunner(String defaultRunner) { this.defaultRunner = defaultRunner; }

	/** @return the agent runner per phase name */
	public Map<String, String> getRunners() { return runners; }

	/** @param runners the agent runner per phase name */
	public void setRunners(Map<String, String> runners) {
		this.runners = runners == null ? new LinkedHashMap<>() : new LinkedHashMap<>(runners);
	}

	/** @return the agent settings of this workstream: its runners and phase configs as one bundle */
	public PhaseConfigBundle getPhaseConfigBundle() { return toPhaseConfigBundle(); }

	/** @return the default phase config, or null */
	@Override
	public PhaseConfig getDefaultPhaseConfig() { return defaultPhaseConfig; }

	/** @param defaultPhaseConfig the default phase config */
	@Override
	public void setDefaultPhaseConfig(PhaseConfig defaultPhaseConfig) { this.defaultPhaseConfig = defaultPhaseConfig; }

	/** @return the phase config per phase wire name */
	@Override
	public Map<String, PhaseConfig> getPhaseConfigs() { return phaseConfigs; }

	/** @param phaseConfigs the phase config per phase wire name */
	@Override
	public void setPhaseConfigs(Map<String, PhaseConfig> phaseConfigs) {
		this.phaseConfigs = phaseConfigs == null ? new LinkedHashMap<>() : new LinkedHashMap<>(phaseConfigs);
	}

	/** @return the plan instructions, or null */
	public String getPlanInstructions() { return planInstructions; }

	/** @param planInstructions the plan instructions */
	public void setPlanInstructions(String planInstructions) { this.planInstructions = planInstructions; }
}
