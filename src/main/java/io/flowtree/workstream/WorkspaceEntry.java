/*
 * One Slack workspace the controller serves, with the agent runner defaults its workstreams fall
 * back to.
 */
package io.flowtree.workstream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A workspace and its workspace-level runner defaults.
 */
public class WorkspaceEntry {
	private String workspaceId;
	private String defaultRunner;
	private Map<String, String> runners = new LinkedHashMap<>();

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
}
