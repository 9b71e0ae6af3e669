/*
 * Chooses the agent runners of a submission from its sources, highest first: per-phase runners of
 * the request, then the workstream's default and per-phase runners, then the workspace's. A runner
 * name this process does not know, or a phase name that does not exist, is an error; applyTo writes
 * the chosen default and per-phase runners onto the job factory.
 */
package io.flowtree.submission;

import io.flowtree.jobs.CodingAgentJobFactory;
import io.flowtree.jobs.agent.AgentRunnerNotAvailableException;
import io.flowtree.jobs.agent.AgentRunnerRegistry;
import io.flowtree.jobs.agent.Phase;

import java.util.EnumMap;
import java.util.Map;

/**
 * The runner selection of one submission.
 */
public final class SubmissionRunnerResolver {
	private final String defaultRunner;
	private final Map<Phase, String> runners;
	private final String error;

	private SubmissionRunnerResolver(String defaultRunner, Map<Phase, String> runners, String error) {
		this.defaultRunner = defaultRunner;
		this.runners = runners;
		this.error = error;
	}

	/**
	 * Resolves the runners.
	 *
	 * @param requestRunners per-phase runners of the request
	 * @param workstreamDefault the workstream's default runner, or null
	 * @param workstreamRunners the workstream's per-phase runners, or null
	 * @param workspaceDefault the workspace's default runner, or null
	 * @param workspaceRunners the workspace's per-phase runners, or null
	 * @return the resolution; check {@link #error()}
	 */
	public static SubmissionRunnerResolver resolve(Map<String, String> requestRunners,
												   String workstreamDefault, Map<String, String> workstreamRunners,
												   String workspaceDefault, Map<String, String> workspaceRunners) {
		Map<Phase, String> runners = new EnumMap<>(Phase.class);
		String error = null;
		// Lowest layer first, so each higher layer overwrites the phases it names.
		for (Map<String, String> layer : new Map[] {workspaceRunners, workstreamRunners, requestRunners}) {
			if (layer == null) continue;
			for (Map.Entry<String, String> e : layer.entrySet()) {
				if (e.getValue() == null || e.getValue().isEmpty()) continue;
				try {
					runners.put(Phase.fromWireName(e.getKey()), e.getValue());
				} catch (IllegalArgumentException ex) {
					if (error == null) error = "Unknown phase '" + e.getKey() + "' in the runner configuration";
				}
			}
		}
		String defaultRunner = notEmpty(workstreamDefault) ? workstreamDefault
				: notEmpty(workspaceDefault) ? workspaceDefault : null;
		if (error == null && defaultRunner != null) error = checkRunner(defaultRunner, "the default");
		for (Map.Entry<Phase, String> e : runners.entrySet()) {
			if (error != null) break;
			error = checkRunner(e.getValue(), "phase " + e.getKey().wireName());
		}
		return new SubmissionRunnerResolver(defaultRunner, runners, error);
	}

	private static String checkRunner(String name, String where) {
		try {
			AgentRunnerRegistry.get(name);
			return null;
		} catch (AgentRunnerNotAvailableException e) {
			return "Unknown agent runner '" + name + "' for " + where;
		}
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	/** @return the validation error, or null */
	public String error() { return error; }

	/** @return the chosen default runner, or null */
	public String defaultRunner() { return defaultRunner; }

	/** @return the chosen per-phase runners */
	public Map<Phase, String> runners() { return new EnumMap<>(runners); }

	/**
	 * Writes the selection onto a factory; does nothing when there is an error.
	 *
	 * @param factory the factory
	 */
	public void applyTo(CodingAgentJobFactory factory) {
		if (error != null) return;
		if (defaultRunner != null) factory.setDefaultRunner(defaultRunner);
		runners.forEach(factory::setRunnerForPhase);
	}
}
