/*
 * The "claude" agent runner: starts the Claude Code command line in print mode in the job's working
 * copy, with the prompt, turn limit, allowed tools and model, and reads its JSON result (cost,
 * turns, session id, final text). A session silent for longer than the inactivity timeout is
 * killed. The command is "claude" on the PATH unless the system property flowtree.claude.command
 * or the environment variable AR_CLAUDE_COMMAND names another.
 */
package io.flowtree.jobs.agent;

import com.fasterxml.jackson.databind.JsonNode;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.git.GitOperations;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.galbenia.io.ConsoleFeatures;

/**
 * Runs Claude Code as an agent.
 */
public class ClaudeCodeRunner implements AgentRunner {
	/** The runner's name. */
	public static final String NAME = "claude";

	private static final AgentCapabilities CAPABILITIES = new AgentCapabilities(
			true, true, false, true, true, true, true,
			Set.of("opus", "sonnet", "haiku"));

	@Override
	public String getName() { return NAME; }

	@Override
	public AgentCapabilities capabilities() { return CAPABILITIES; }

	/**
	 * @return the command that starts Claude Code
	 */
	static String command() {
		// The system property wins over the environment variable, and an empty value at either
		// level counts as unset. For example, an empty property and an environment value of
		// /opt/cc/bin/claude give /opt/cc/bin/claude.
		String configured = System.getProperty("flowtree.claude.command");
		if (configured == null || configured.isEmpty()) configured = System.getenv("AR_CLAUDE_COMMAND");
		return configured == null || configured.isEmpty() ? NAME : configured;
	}

	@Override
	public AgentRunResult run(AgentRunRequest request, ConsoleFeatures console) {
		// The prompt travels as a single argument, so it needs no shell quoting; JSON output lets
		// parseResult pick out the final result line.
		List<String> command = new ArrayList<>(List.of(command(), "-p", request.prompt(),
				"--output-format", "json", "--max-turns", String.valueOf(request.maxTurns())));
		if (!request.allowedTools().isEmpty()) {
			command.add("--allowedTools");
			command.add(String.join(",", request.allowedTools()));
		}
		// A null or empty model leaves the flag out, so the command line's default model applies.
		if (request.model() != null && !request.model().isEmpty()) {
			command.add("--model");
			command.add(request.model());
		}
		if (request.bypassPermissionPrompts()) command.add("--dangerously-skip-permissions");

		long started = System.currentTimeMillis();
		ProcessBuilder pb = new ProcessBuilder(command)
				.directory(new File(request.workingDirectory()))
				.redirectErrorStream(true);
		GitOperations.augmentPath(pb);
		// The request's variables go in after the PATH change, so they override any variable of
		// the same name.
		pb.environment().putAll(request.environment());
		Process process;
		try {
			process = pb.start();
			// Closing standard input means the process sees end of input instead of waiting for
			// more.
			process.getOutputStream().close();
		} catch (IOException e) {
			console.warn("Could not start " + command.get(0) + ": " + e.getMessage());
			return new AgentRunResult(AgentRunResult.EndState.COULD_NOT_START, -1, e.getMessage(),
					0, 0, null, System.currentTimeMillis() - started, "");
		}

		// The clock starts at launch, so a process that never prints is killed one timeout after
		// it starts.
		AtomicLong lastOutput = new AtomicLong(System.currentTimeMillis());
		AtomicBoolean timedOut = new AtomicBoolean();
		// A zero or negative timeout in the request falls back to the default.
		long timeout = request.inactivityTimeoutMillis() > 0
				? request.inactivityTimeoutMillis() : defaultInactivityTimeoutMillis();
		Thread watchdog = new Thread(() -> {
			while (process.isAlive()) {
				if (System.currentTimeMillis() - lastOutput.get() > timeout) {
					timedOut.set(true);
					// Descendants are killed first, because a surviving child could keep the
					// output pipe open and readLine would never return.
					process.descendants().forEach(ProcessHandle::destroyForcibly);
					process.destroyForcibly();
					return;
				}
				try {
					// The check interval is at most one second; a 300 ms timeout is checked every
					// 300 ms.
					Thread.sleep(Math.min(timeout, 1000));
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "claude inactivity watchdog");
		watchdog.setDaemon(true);
		watchdog.start();

		JsonNode result = null;
		StringBuilder text = new StringBuilder();
		int exit;
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			// Every line resets the inactivity clock. Only the last result line is kept, and every
			// other line is collected as text and echoed.
			while ((line = reader.readLine()) != null) {
				lastOutput.set(System.currentTimeMillis());
				JsonNode parsed = parseResult(line);
				if (parsed != null) {
					result = parsed;
				} else {
					text.append(line).append('\n');
					console.log(line);
				}
			}
			exit = process.waitFor();
		} catch (IOException | InterruptedException e) {
			// On a read failure or an interruption, the process is destroyed and the interrupt
			// flag is restored. The session is reported as killed, with the text collected so far.
			process.destroyForcibly();
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();
			return new AgentRunResult(AgentRunResult.EndState.KILLED_SIGNAL, -1, text.toString(), 0, 0,
					null, System.currentTimeMillis() - started, "an interruption");
		} finally {
			watchdog.interrupt();
		}

		long duration = System.currentTimeMillis() - started;
		// The timeout is checked before the result, so a timed-out session counts as killed even
		// if it printed a result line.
		if (timedOut.get()) {
			return new AgentRunResult(AgentRunResult.EndState.KILLED_SIGNAL, exit, text.toString(), 0, 0,
					null, duration, "the inactivity timeout");
		}
		if (result == null) {
			return new AgentRunResult(AgentRunResult.EndState.FAILED, exit, text.toString(), 0, 0,
					null, duration, "");
		}
		// A nonzero exit fails the session even when is_error is false; for example, is_error
		// false with exit 1 gives FAILED.
		boolean error = result.path("is_error").asBoolean(false) || exit != 0;
		return new AgentRunResult(error ? AgentRunResult.EndState.FAILED : AgentRunResult.EndState.CLEAN,
				exit, result.path("result").asText(""), result.path("total_cost_usd").asDouble(0),
				result.path("num_turns").asInt(0), result.path("session_id").asText(null), duration, "");
	}

	private static JsonNode parseResult(String line) {
		String trimmed = line.trim();
		// Plain text lines skip JSON parsing. Malformed JSON and objects whose type is not
		// "result" also return null and are kept as text.
		if (!trimmed.startsWith("{")) return null;
		try {
			JsonNode node = JsonFieldExtractor.MAPPER.readTree(trimmed);
			return "result".equals(node.path("type").asText()) ? node : null;
		} catch (IOException e) {
			return null;
		}
	}
}
