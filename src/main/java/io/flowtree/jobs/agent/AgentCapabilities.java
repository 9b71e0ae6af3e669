/*
 * Holds one agent's capability flags and the model and provider names it accepts, with both sets
 * never null and unmodifiable. The shorter constructors fill in defaults and delegate to the
 * canonical one, so every instance goes through the same set handling. toJson writes every
 * component into a Jackson object node built from the shared mapper.
 */
package io.flowtree.jobs.agent;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.flowtree.JsonFieldExtractor;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Immutable snapshot of feature flags and supported models for a single JobAgent.
 */
public record AgentCapabilities(
        boolean reportsCost,
        boolean reportsTurns,
        boolean supportsEffortLevel,
        boolean supportsMaxBudget,
        boolean supportsMcpHttpTransport,
        boolean supportsMcpStdioTransport,
        boolean supportsPermissionDenialReporting,
        boolean supportsStreamingInput,
        Set<String> supportedModels,
        Set<String> supportedProviders) {

    /**
     * Runs on every construction path, because both convenience constructors chain here through
     * this(...).
     */
    public AgentCapabilities {
        // A null set becomes empty; otherwise the input is copied into a LinkedHashSet. Later
        // changes to the caller's set therefore don't show here, and iteration keeps the input's
        // order.
        supportedModels    = supportedModels    == null ? Set.of()
                : Collections.unmodifiableSet(new LinkedHashSet<>(supportedModels));
        supportedProviders = supportedProviders == null ? Set.of()
                : Collections.unmodifiableSet(new LinkedHashSet<>(supportedProviders));
    }

    /**
     * Convenience constructor that defaults {@code supportsStreamingInput}
     * to {@code false}.
     */
    public AgentCapabilities(boolean reportsCost, boolean reportsTurns,
                             boolean supportsEffortLevel, boolean supportsMaxBudget,
                             boolean supportsMcpHttpTransport, boolean supportsMcpStdioTransport,
                             boolean supportsPermissionDenialReporting,
                             Set<String> supportedModels, Set<String> supportedProviders) {
        // Passes false for streaming input, while models and providers still get the null handling
        // of the canonical constructor.
        this(reportsCost, reportsTurns, supportsEffortLevel, supportsMaxBudget,
                supportsMcpHttpTransport, supportsMcpStdioTransport,
                supportsPermissionDenialReporting,
                /*supportsStreamingInput=*/false,
                supportedModels, supportedProviders);
    }

    /**
     * Convenience constructor that defaults {@code supportedProviders}
     * to empty and {@code supportsStreamingInput} to {@code false}.
     */
    public AgentCapabilities(boolean reportsCost, boolean reportsTurns,
                             boolean supportsEffortLevel, boolean supportsMaxBudget,
                             boolean supportsMcpHttpTransport, boolean supportsMcpStdioTransport,
                             boolean supportsPermissionDenialReporting,
                             Set<String> supportedModels) {
        // Providers are fixed to an empty set, so toJson writes an empty providers array.
        this(reportsCost, reportsTurns, supportsEffortLevel, supportsMaxBudget,
                supportsMcpHttpTransport, supportsMcpStdioTransport,
                supportsPermissionDenialReporting,
                /*supportsStreamingInput=*/false,
                supportedModels, Set.of());
    }

    /**
     * Returns true when no models are listed (any model is accepted)
     * or the given model is among the listed ones.
     */
    public boolean advertisesModel(String model) {
        // With models {"m1","m2"}, "m1" gives true and "m3" gives false. With an empty set, every
        // argument gives true, including null, because contains is never reached.
        return supportedModels.isEmpty() || supportedModels.contains(model);
    }

    /**
     * Builds a new node on each call, and the keys match the component names exactly.
     */
    public ObjectNode toJson() {
        var json = JsonFieldExtractor.MAPPER.createObjectNode();
        json.put("reportsCost", reportsCost);
        json.put("reportsTurns", reportsTurns);
        json.put("supportsEffortLevel", supportsEffortLevel);
        json.put("supportsMaxBudget", supportsMaxBudget);
        json.put("supportsMcpHttpTransport", supportsMcpHttpTransport);
        json.put("supportsMcpStdioTransport", supportsMcpStdioTransport);
        json.put("supportsPermissionDenialReporting", supportsPermissionDenialReporting);
        json.put("supportsStreamingInput", supportsStreamingInput);
        var models = json.putArray("supportedModels");
        // Array entries follow the set's stored insertion order.
        supportedModels.forEach(models::add);
        // The providers array is always present, even when empty.
        var providers = json.putArray("supportedProviders");
        supportedProviders.forEach(providers::add);
        return json;
    }
}
