package io.flowtree.github;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A self-hosted runner as reported by GitHub.
 *
 * <p>A job reaches a runner only when every one of the job's labels appears on it.
 * A runner whose {@link #status()} is anything but {@code online} is never idle.</p>
 *
 * @param name The machine name reported by GitHub
 * @param status The connectivity status, such as {@code "online"} or {@code "offline"}
 * @param busy True if the runner is currently executing a job
 * @param labels Every label that routes work to this runner
 */
public record GitHubRunner(String name, String status, boolean busy, List<String> labels) {
    /**
     * @return True if this runner is connected to GitHub, regardless of whether it is busy
     */
    public boolean online() {
        // Case-insensitive, so "Online" also counts; a missing status read as "" is offline.
        return "online".equalsIgnoreCase(status);
    }

    /**
     * @return True if this runner is connected and not currently executing a job
     */
    public boolean idle() {
        return online() && !busy;
    }

    /**
     * Does this runner carry the given label? Comparison is case-insensitive.
     *
     * @param label Label to test for; null returns false
     * @return True if the label is present
     */
    public boolean hasLabel(String label) {
        if (label == null) return false;
        for (String advertised : labels) {
            // Calling equalsIgnoreCase on the argument means a null entry in labels simply fails
            // to match.
            if (label.equalsIgnoreCase(advertised)) return true;
        }
        return false;
    }

    /**
     * Does this runner carry every label in the given collection?
     *
     * @param required Labels a routed job needs; an empty collection matches any runner
     * @return True if the runner advertises all of them
     */
    public boolean hasLabels(Iterable<String> required) {
        for (String label : required) {
            if (!hasLabel(label)) return false;
        }
        return true;
    }

    /**
     * Builds a record from a runner object in a runner listing.
     *
     * @param node A runner object as returned by GitHub
     * @return the equivalent record
     */
    public static GitHubRunner from(JsonNode node) {
        // Missing fields default to empty or false, so a malformed node still yields an offline,
        // unlabeled runner rather than an exception.
        String name = node.path("name").asText("");
        String status = node.path("status").asText("");
        boolean busy = node.path("busy").asBoolean(false);
        List<String> labels = new ArrayList<>();
        JsonNode labelArray = node.path("labels");
        if (labelArray.isArray()) {
            for (JsonNode label : labelArray) {
                String labelName = label.path("name").asText("");
                // Labels with no name are dropped, so they can never satisfy a required label.
                if (!labelName.isEmpty()) labels.add(labelName);
            }
        }
        // The copy makes the labels list unmodifiable.
        return new GitHubRunner(name, status, busy, List.copyOf(labels));
    }
}
