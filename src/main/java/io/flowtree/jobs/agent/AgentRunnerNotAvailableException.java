package io.flowtree.jobs.agent;

/**
 * Thrown when a requested agent runner is not available.
 */
public class AgentRunnerNotAvailableException extends RuntimeException {
    /**
     * RuntimeException is Serializable, so a fixed serialVersionUID keeps serialized instances
     * readable across recompiles.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs the exception with the supplied detail message.
     *
     * @param message human-readable detail describing the missing runner
     */
    public AgentRunnerNotAvailableException(String message) { super(message); }

    /**
     * Constructs the exception with a detail message and a root cause.
     *
     * @param message human-readable detail describing the missing runner
     * @param cause   the underlying cause
     */
    public AgentRunnerNotAvailableException(String message, Throwable cause) { super(message, cause); }
}
