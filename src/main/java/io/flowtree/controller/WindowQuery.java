/*
 * Describes the window for a queue analysis, built directly or from a named preset ending at a
 * given instant, with an optional workstream drill-down added afterwards.
 */
package io.flowtree.controller;

import java.time.Duration;
import java.time.Instant;

/**
 * Input for a windowed queue analysis: a time window, an optional
 * workstream drill-down, and an optional override of the stuck/silent
 * threshold.
 */
public record WindowQuery(Instant from, Instant to, String workstreamId,
                           Duration silentThreshold) {

    /** Maps a named window preset to its duration. */
    public static Duration presetDuration(String preset) {
        if (preset == null) {
            throw new IllegalArgumentException("preset is required");
        }
        // Matching is exact and case-sensitive, so "1H" or "2h" throws; only the five listed
        // presets are accepted.
        switch (preset) {
            case "1h":  return Duration.ofHours(1);
            case "3h":  return Duration.ofHours(3);
            case "6h":  return Duration.ofHours(6);
            case "24h": return Duration.ofHours(24);
            case "7d":  return Duration.ofDays(7);
            default:
                throw new IllegalArgumentException(
                        "Unknown preset: " + preset + ". Use 1h, 3h, 6h, 24h or 7d.");
        }
    }

    /** Builds a query for a named preset, ending now. */
    public static WindowQuery ofPreset(String preset, Instant now,
                                        Duration silentThreshold) {
        Duration d = presetDuration(preset);
        // Preset 6h with now at 12:00 gives from 06:00 and to 12:00; the workstream starts unset.
        return new WindowQuery(now.minus(d), now, null, silentThreshold);
    }

    /** Same window, drilled down to one workstream. */
    public WindowQuery withWorkstream(String workstream) {
        // Returns a new record with the window and threshold copied unchanged; this query is not
        // modified.
        return new WindowQuery(from, to, workstream, silentThreshold);
    }
}
