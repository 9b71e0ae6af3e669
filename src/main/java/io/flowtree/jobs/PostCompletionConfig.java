/*
 * Holds the optional shell command run after a job completes, together with its working directory,
 * timeout and pass limit. Each setter mirrors its change to the WireConfig sink through publish;
 * the command and directory are base64-encoded and the numbers are sent as decimal text. A
 * non-empty command is the on/off switch, and clearing it resets the directory and timeout and
 * publishes nulls for them. writeWireProperties emits only values that differ from the defaults,
 * and only while enabled. applySetting restores fields from those key/value pairs.
 */
package io.flowtree.jobs;

import java.util.function.BiConsumer;

class PostCompletionConfig extends WireConfig {

	/** Shell command to run after completion. Null disables. */
	private static final String COMMAND_KEY = "postCmd";

	/** Working directory for the command. */
	private static final String WORKING_DIR_KEY = "postCmdDir";

	/** Timeout in seconds for the post-completion process. */
	private static final String TIMEOUT_KEY = "postCmdTimeout";

	/** Maximum post-completion passes. */
	private static final String MAX_PASSES_KEY = "maxPostCmdPasses";

	private String command;

	private String workingDir;

	/**
	 * Defaults to 1800 seconds. It is omitted from the wire when equal to that, and applySetting
	 * falls back to it for a null or empty value.
	 */
	private int timeoutSeconds = 1800;

	/**
	 * Defaults to 3. It is omitted from the wire when equal to that.
	 */
	private int maxPasses = 3;

	PostCompletionConfig() { this(null); }

	PostCompletionConfig(BiConsumer<String, String> propertySink) { super(propertySink); }

	/**
	 * An empty command counts as disabled, the same as null.
	 */
	boolean isEnabled() {
		return command != null && !command.isEmpty();
	}

	String getCommand() {
		return command;
	}

	void setCommand(String command) {
		this.command = command;
		if (isEnabled()) {
			publish(COMMAND_KEY, GitManagedJob.base64Encode(command));
		} else {
			// Disabling resets the directory and timeout, but maxPasses and its published value
			// are left as they were.
			this.workingDir = null;
			this.timeoutSeconds = 1800;
			publish(COMMAND_KEY, null);
			publish(WORKING_DIR_KEY, null);
			publish(TIMEOUT_KEY, null);
		}
	}

	String getWorkingDir() {
		return workingDir;
	}

	void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
		publish(WORKING_DIR_KEY, workingDir == null ? null : GitManagedJob.base64Encode(workingDir));
	}

	int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
		publish(TIMEOUT_KEY, String.valueOf(timeoutSeconds));
	}

	int getMaxPasses() {
		return maxPasses;
	}

	void setMaxPasses(int maxPasses) {
		// Zero or negative input throws before any state changes, so the field and its published
		// value stay as they were.
		if (maxPasses <= 0) {
			throw new IllegalArgumentException("maxPostCompletionPasses must be positive, got: " + maxPasses);
		}
		this.maxPasses = maxPasses;
		publish(MAX_PASSES_KEY, String.valueOf(maxPasses));
	}

	void applyTo(PostCompletionConfig target) {
		// When this config is disabled, nothing is copied and the target keeps its own command.
		if (!isEnabled()) return;
		target.setCommand(command);
		target.setWorkingDir(workingDir);
		target.setTimeoutSeconds(timeoutSeconds);
		target.setMaxPasses(maxPasses);
	}

	@Override
	protected void writeWireProperties(BiConsumer<String, String> sink) {
		boolean enabled = isEnabled();
		sink.accept(COMMAND_KEY,
				enabled ? GitManagedJob.base64Encode(command) : null);
		sink.accept(WORKING_DIR_KEY,
				enabled && workingDir != null
						? GitManagedJob.base64Encode(workingDir) : null);
		sink.accept(TIMEOUT_KEY,
				enabled && timeoutSeconds != 1800
						? String.valueOf(timeoutSeconds) : null);
		sink.accept(MAX_PASSES_KEY,
				enabled && maxPasses != 3
						? String.valueOf(maxPasses) : null);
	}

	/**
	 * Returns false for keys this config does not own, so the caller can offer them elsewhere.
	 */
	boolean applySetting(String key, String value) {
		switch (key) {
			case COMMAND_KEY -> { command = GitManagedJob.base64Decode(value); return true; }
			case WORKING_DIR_KEY -> { workingDir = GitManagedJob.base64Decode(value); return true; }
			// Integer.parseInt throws NumberFormatException on non-numeric text, and no positivity
			// check is made here, unlike for max passes.
			case TIMEOUT_KEY -> { timeoutSeconds = value != null && !value.isEmpty() ? Integer.parseInt(value) : 1800; return true; }
			case MAX_PASSES_KEY -> { maxPasses = parsePositiveOrDefault(value, 3); return true; }
			default -> { return false; }
		}
	}
}
