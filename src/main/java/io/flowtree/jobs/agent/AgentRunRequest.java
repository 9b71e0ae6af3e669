/*
 * What one agent session is asked to do: the prompt, the working copy it runs in, its limits
 * (turns, budget, inactivity), the tools it may use, the model and the extra environment.
 */
package io.flowtree.jobs.agent;

import java.util.List;
import java.util.Map;

/**
 * The input of one {@link AgentRunner#run} call.
 *
 * @param prompt the prompt
 * @param workingDirectory the working copy the agent runs in
 * @param maxTurns the turn limit
 * @param maxBudgetUsd the cost limit in USD
 * @param allowedTools the tools the agent may use
 * @param model the model, or null for the runner's default
 * @param environment extra environment variables for the agent
 * @param inactivityTimeoutMillis how long the agent may stay silent before it is stopped
 * @param bypassPermissionPrompts whether the agent skips permission prompts
 */
public record AgentRunRequest(String prompt, String workingDirectory, int maxTurns, double maxBudgetUsd,
							  List<String> allowedTools, String model, Map<String, String> environment,
							  long inactivityTimeoutMillis, boolean bypassPermissionPrompts) {
	/** Normalises null collections. */
	public AgentRunRequest {
		allowedTools = allowedTools == null ? List.of() : List.copyOf(allowedTools);
		environment = environment == null ? Map.of() : Map.copyOf(environment);
	}
}
