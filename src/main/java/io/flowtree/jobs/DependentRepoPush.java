package io.flowtree.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A pending push to a dependent repository: the repository URL, the branch
 * and the commit to push.
 *
 * <p>The record is a pure value with no git or network behavior; it can be
 * written to and read back from JSON.</p>
 */
public record DependentRepoPush(String repoUrl, String branch, String commitHash) {

    /** The JSON array field this record is persisted under. */
    static final String JSON_FIELD = "dependentRepoPushes";

    /** Serializes one push as a JSON object appended onto the given array. */
    public void toJson(ArrayNode array) {
        ObjectNode o = array.addObject();
        o.put("repoUrl", repoUrl);
        o.put("branch", branch);
        o.put("commitHash", commitHash);
    }

    /** A short human-readable summary, e.g. {@code https://.../repo.git main abc1234}. */
    public String describe() {
        // Hashes of seven characters or fewer, and null, pass through unchanged; only longer ones
        // are cut to their first seven characters.
        String sha = commitHash != null && commitHash.length() > 7
                ? commitHash.substring(0, 7) : commitHash;
        return repoUrl + " " + branch + " " + sha;
    }

    /**
     * The bare repository name — the repo URL's final path segment with any
     * trailing {@code .git} stripped, e.g.
     * {@code https://git.example/org/repo.git} → {@code repo}. Handles
     * SCP-style URLs ({@code git@host:org/repo}) too.
     */
    public String repoName() {
        // Null and empty URLs are returned unchanged rather than raising an exception.
        if (repoUrl == null || repoUrl.isEmpty()) return repoUrl;
        String u = repoUrl.endsWith(".git") ? repoUrl.substring(0, repoUrl.length() - 4) : repoUrl;
        // Takes whichever separator comes last, so "git@host:repo.git" gives "repo" and
        // "git@host:org/repo.git" also gives "repo".
        int slash = Math.max(u.lastIndexOf('/'), u.lastIndexOf(':'));
        return slash >= 0 && slash < u.length() - 1 ? u.substring(slash + 1) : u;
    }

    /** Summarizes a list of pushes for a log line, comma-separated. */
    public static String describe(List<DependentRepoPush> pushes) {
        List<String> parts = new ArrayList<>();
        for (DependentRepoPush p : pushes) parts.add(p.describe());
        return String.join(", ", parts);
    }

    /**
     * Reads the pushes persisted in a JSON object's
     * {@code dependentRepoPushes} array field. Returns an empty list when absent or
     * unparseable, so malformed JSON never throws.
     */
    public static List<DependentRepoPush> listFromJson(String json) {
        List<DependentRepoPush> out = new ArrayList<>();
        if (json == null || json.isEmpty()) return out;
        try {
            // path() yields a missing node rather than null, so an absent field simply fails the
            // isArray check.
            JsonNode arr = MAPPER.readTree(json).path(JSON_FIELD);
            if (arr.isArray()) {
                for (JsonNode o : arr) {
                    // An element lacking a field still yields a push, with null for that
                    // component.
                    out.add(new DependentRepoPush(
                            o.path("repoUrl").asText(null),
                            o.path("branch").asText(null),
                            o.path("commitHash").asText(null)));
                }
            }
        } catch (Exception ignored) {}
        // Parse failures are swallowed here, so callers get a list and never an exception.
        return out;
    }

    /** Shared mapper for parsing persisted pushes. */
    private static final ObjectMapper MAPPER = new ObjectMapper();
}
