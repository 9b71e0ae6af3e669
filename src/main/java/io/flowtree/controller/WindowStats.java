/*
 * Accumulates counters, totals and breakdown maps for one analysis window in public mutable fields
 * that a caller fills in, then renders them as one JSON object with toJson. Token totals are
 * nullable so that missing data stays distinct from zero, and tokenCoverage reports how many
 * finished jobs those totals actually cover. The breakdown maps are LinkedHashMaps, so their JSON
 * keys come out in insertion order.
 */
package io.flowtree.controller;

import io.flowtree.JsonFieldExtractor;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Aggregated statistics for a time window: outcome counts, duration,
 * cost, turn and token totals, and per-runner, per-model, per-kind,
 * per-workstream and per-node breakdowns.
 */
public class WindowStats {

    /** Lower bound of the window. */
    public Instant from;
    /** Upper bound of the window. */
    public Instant to;

    /** Jobs submitted within the window. */
    public int submitted;
    /** Jobs that started within the window. */
    public int started;
    /** Jobs that finished within the window. */
    public int finished;

    /**
     * Outcome counters, emitted in the outcomes object together with the submitted, started and
     * finished counts and the running figures.
     */
    public int success;
    public int failed;
    public int degraded;
    public int cancelled;
    public int blocked;
    public int lost;

    /** In-flight jobs. */
    public int running;
    /** Subset of running jobs claimed longer than the silent threshold. */
    public int unresponsive;

    /** Summed agent wall-clock milliseconds. */
    public long agentWallClockMs;

    /** Summed cost (USD). */
    public double totalCostUsd;

    /** Summed turn count. */
    public long totalTurns;

    /** Cost summed per runner/node. */
    public Map<String, Double> costByRunner = new LinkedHashMap<>();

    /** Cost summed per model. */
    public Map<String, Double> costByModel = new LinkedHashMap<>();

    /** Jobs per declared kind. */
    public Map<String, Long> countByKind = new LinkedHashMap<>();

    /** Cost summed per declared kind. */
    public Map<String, Double> costByKind = new LinkedHashMap<>();

    /** Finished jobs per workstream key. */
    public Map<String, Long> finishedByWorkstream = new LinkedHashMap<>();

    /** Accumulated busy milliseconds per node. */
    public Map<String, Long> busyMsByNode = new LinkedHashMap<>();

    /** Finished jobs that carried token data — drives the N/M coverage disclosure. */
    public int finishedWithTokens;

    /** Input tokens summed over jobs that reported them; null = nothing reported. */
    public Long inputTokens;
    /** Output tokens summed over jobs that reported them; null = nothing reported. */
    public Long outputTokens;
    /** Cache-read tokens summed over jobs that reported them; null = nothing reported. */
    public Long cacheReadTokens;
    /** Cache-write tokens summed over jobs that reported them; null = nothing reported. */
    public Long cacheWriteTokens;

    /**
     * Whether token totals cover all, some (N/M disclosure) or none of
     * the finished jobs.
     */
    public String tokenCoverage() {
        // Zero finished jobs yields none even when finishedWithTokens is non-zero, which avoids a
        // partial:N/0 label.
        if (finished == 0 || finishedWithTokens == 0) return "none";
        // For example 7 of 10 finished jobs with tokens gives partial:7/10; any count at or above
        // finished is reported as full.
        return finishedWithTokens >= finished
                ? "full" : "partial:" + finishedWithTokens + "/" + finished;
    }

    /** Serializes the statistics to JSON. */
    public String toJson() {
        // Built by hand: from and to are written through Instant.toString in ISO-8601 form, and
        // numbers use Java's default formatting.
        StringBuilder json = new StringBuilder("{");
        json.append("\"from\":\"").append(from).append("\"");
        json.append(",\"to\":\"").append(to).append("\"");
        json.append(",\"outcomes\":{");
        json.append("\"submitted\":").append(submitted);
        json.append(",\"started\":").append(started);
        json.append(",\"finished\":").append(finished);
        json.append(",\"success\":").append(success);
        json.append(",\"failed\":").append(failed);
        json.append(",\"degraded\":").append(degraded);
        json.append(",\"cancelled\":").append(cancelled);
        json.append(",\"blocked\":").append(blocked);
        json.append(",\"lost\":").append(lost);
        json.append(",\"running\":").append(running);
        json.append(",\"unresponsive\":").append(unresponsive);
        json.append("}");
        json.append(",\"agentWallClockMs\":").append(agentWallClockMs);
        json.append(",\"totalCostUsd\":").append(totalCostUsd);
        json.append(",\"totalTurns\":").append(totalTurns);
        json.append(",\"tokens\":{");
        // Coverage always comes first in the tokens object, so each token field, null or not, can
        // be written with a leading comma.
        json.append("\"coverage\":\"").append(tokenCoverage()).append("\"");
        appendNullableLong(json, "input", inputTokens);
        appendNullableLong(json, "output", outputTokens);
        appendNullableLong(json, "cacheRead", cacheReadTokens);
        appendNullableLong(json, "cacheWrite", cacheWriteTokens);
        json.append("}");
        // The map sections follow the tokens object at the top level of the JSON.
        JsonFieldExtractor.appendDoubleMapJson(json, "costByRunner", costByRunner);
        JsonFieldExtractor.appendDoubleMapJson(json, "costByModel", costByModel);
        JsonFieldExtractor.appendDoubleMapJson(json, "costByKind", costByKind);
        JsonFieldExtractor.appendLongMapJson(json, "countByKind", countByKind);
        JsonFieldExtractor.appendLongMapJson(json, "finishedByWorkstream", finishedByWorkstream);
        JsonFieldExtractor.appendLongMapJson(json, "busyMsByNode", busyMsByNode);
        json.append("}");
        return json.toString();
    }

    private static void appendNullableLong(StringBuilder json, String name, Long value) {
        // A null total is written as the JSON literal null instead of 0, keeping not reported
        // distinct from a reported zero.
        json.append(",\"").append(name).append("\":").append(value == null ? "null" : value);
    }
}
