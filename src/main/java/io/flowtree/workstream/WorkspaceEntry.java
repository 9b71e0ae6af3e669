/*
 * One Slack workspace the controller serves, with the agent runner defaults its workstreams fall
 * back to.
 */
package io.flowtree.workstream;

import io.flowtree.jobs.agent.PhaseConfig;
import io.flowtree.jobs.agent.PhaseConfigContainer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A workspace and its workspace-level runner and phase defaults.
 */
public class WorkspaceEntry implements PhaseConfigContainer {
	private String workspaceId;
	private String defaultRunner;
	private Map<String, String> runners = new LinkedHashMap<>();
	private PhaseConfig defaultPhaseConfig;
	private Map<String, PhaseConfig> phaseConfigs = new LinkedHashMap<>();

	/** @return the workspace id */
	public String getWorkspaceId() { return workspaceId; }

	/** @param workspaceId the workspace id */
	public void setWorkspaceId(String workspaceId) { this.workspaceId = workspaceId; }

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
}
