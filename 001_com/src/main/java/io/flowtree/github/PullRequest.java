package io.flowtree.github;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A pull request as returned by the GitHub pull-requests API, wrapping the raw
 * JSON node so that callers access named fields rather than path strings.
 *
 * @param json the raw pull-request object from the GitHub API
 */
public record PullRequest(JsonNode json) {
    /**
     * Accepts both the API form "/pulls/42" and the browser form "/pull/42", with an optional
     * trailing slash.
     */
    private static final Pattern URL_NUMBER =
            Pattern.compile(".*/pulls?/(\\d+)/?$");

    /**
     * Extracts a pull-request number from its URL.
     *
     * @param url A URL ending in {@code /pulls/<number>} (or the {@code /pull/} form)
     * @return The pull-request number, or {@code -1} if the URL does not carry one
     */
    public static int numberFromUrl(String url) {
        if (url == null) return -1;
        Matcher matcher = URL_NUMBER.matcher(url);
        // A number too large for int makes parseInt throw rather than return -1.
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    /**
     * @return true if the pull request has been merged
     */
    public boolean isMerged() {
        JsonNode mergedAt = json.path("merged_at");
        // A PR is merged only when merged_at is present, non-null and non-empty.
        return !mergedAt.isMissingNode() && !mergedAt.isNull() && !mergedAt.asText().isEmpty();
    }

    /**
     * @return true if the pull request is open
     */
    public boolean isOpen() {
        return "open".equals(json.path("state").asText(""));
    }

    /**
     * @return true if the pull request was closed without being merged
     */
    public boolean isClosedUnmerged() {
        return "closed".equals(json.path("state").asText("")) && !isMerged();
    }

    /**
     * @return the pull-request number, or {@code 0} if absent
     */
    public int number() {
        // asInt gives 0 both when the field is absent and when it is not numeric.
        return json.path("number").asInt();
    }

    /**
     * @return the browser URL of the pull request, or {@code null} if absent
     */
    public String htmlUrl() {
        // asText(null) returns null only for a missing node; a JSON null gives the text "null".
        return json.path("html_url").asText(null);
    }

    /**
     * @return the pull-request title, or an empty string if absent
     */
    public String title() {
        return json.path("title").asText("");
    }

    /**
     * @return the pull-request body, or an empty string if absent
     */
    public String body() {
        return json.path("body").asText("");
    }
}
