package io.flowtree.jobs.agent;

import io.galbenia.uml.Named;

import java.util.concurrent.TimeUnit;

import org.galbenia.io.ConsoleFeatures;

/**
 * Runs an agent request for a provider and reports the {@link AgentCapabilities}
 * that the runner supports.
 *
 * @see AgentCapabilities
 */
public interface AgentRunner extends Named {
    /** Default per-run inactivity timeout (35 minutes) used when a caller doesn't specify one. */
    long DEFAULT_INACTIVITY_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(35);

    /**
     * Execute the provided request, streaming console output through {@code console},
     * and return a structured result.
     *
     * @param request the dispatch request
     * @param console sink for runner-emitted lines
     * @return the run result
     */
    AgentRunResult run(AgentRunRequest request, ConsoleFeatures console);

    /**
     * Returns the structured capability surface this runner advertises.
     *
     * @return capability descriptor
     */
    AgentCapabilities capabilities();

    /**
     * Default provider name for this runner.
     *
     * @return the provider name, or {@code null} by default
     */
    default String defaultProvider() { return null; }

    /**
     * Optional per-runner default inactivity timeout in milliseconds. Default returns
     * {@link #DEFAULT_INACTIVITY_TIMEOUT_MILLIS}.
     */
    default long defaultInactivityTimeoutMillis() { return DEFAULT_INACTIVITY_TIMEOUT_MILLIS; }

    /**
     * Returns {@code true} when this runner advertises support for the supplied model
     * name, or when no model name is given. Delegates to
     * {@link AgentCapabilities#advertisesModel(String)}.
     */
    default boolean isModelSupported(String modelName) {
        // Null and empty names both mean no model was requested, so any runner accepts the request
        // without its capabilities being consulted.
        if (modelName == null || modelName.isEmpty()) return true;
        // A non-empty name is accepted only if the capability descriptor advertises it.
        return capabilities().advertisesModel(modelName);
    }
}
