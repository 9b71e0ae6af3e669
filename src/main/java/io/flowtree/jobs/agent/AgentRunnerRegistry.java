/*
 * The agent runners this process can start, by name. The "claude" runner (the Claude Code command
 * line) is always present; other runners can be registered.
 */
package io.flowtree.jobs.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks agent runners up by name.
 */
public final class AgentRunnerRegistry {
	private static final Map<String, AgentRunner> RUNNERS = new ConcurrentHashMap<>();

	static {
		register(new ClaudeCodeRunner());
	}

	private AgentRunnerRegistry() { }

	/**
	 * Adds or replaces a runner under its name.
	 *
	 * @param runner the runner
	 */
	public static void register(AgentRunner runner) {
		RUNNERS.put(runner.getName(), runner);
	}

	/** @return the names of the runners, sorted */
	public static List<String> available() {
		List<String> names = new ArrayList<>(RUNNERS.keySet());
		names.sort(null);
		return names;
	}

	/**
	 * @param name a runner name
	 * @return the runner
	 * @throws AgentRunnerNotAvailableException when no runner has that name
	 */
	public static AgentRunner get(String name) {
		AgentRunner runner = name == null ? null : RUNNERS.get(name);
		if (runner == null) {
			throw new AgentRunnerNotAvailableException("No agent runner named " + name
					+ "; available: " + available());
		}
		return runner;
	}
}
