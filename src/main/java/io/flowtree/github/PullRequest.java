/*
 * Reads the fields of one GitHub pull-request JSON object through path lookups, so missing fields
 * give defaults instead of exceptions, and formats the PR and its base branch for Slack mrkdwn.
 * Two static helpers work from a PR URL alone. numberFromUrl extracts the trailing number, and
 * ownerRepoFromUrl uses it as a guard before cutting the URL back to the repository.
 */
package io.flowtree.github;

import com.fasterxml.jackson.databind.JsonNode;

import io.flowtree.git.RepositoryUrl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A view over one pull-request JSON object as GitHub emits it.
 *
 * <p>This also owns the leaf formatting for Slack — what a PR is called (the
 * linked {@code PR #n (title)} line) and how a branch is written (inline code,
 * stripped of backticks) — and the regex that names a PR from its URL.</p>
 *
 * @param json the pull-request object
 */
public record PullRequest(JsonNode json) {

	/**
	 * matches() applies the pattern to the whole string, so the number must be the last segment,
	 * with at most one trailing slash: ".../o/r/pull/42/" yields 42, while ".../pull/42/files"
	 * yields nothing.
	 */
	private static final Pattern URL_NUMBER = Pattern.compile(".*/pulls?/(\\d+)/?$");

	/**
	 * Parses the PR number out of a {@code .../pulls/N} or {@code .../pull/N} URL.
	 *
	 * @param url the pull-request URL, or {@code null}
	 * @return the PR number, or {@code -1} when the URL does not end in one
	 */
	public static int numberFromUrl(String url) {
		if (url == null) return -1;
		Matcher matcher = URL_NUMBER.matcher(url);
		// A digit run too large for an int makes parseInt throw NumberFormatException instead of
		// returning -1.
		return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
	}

	/**
	 * {@return the canonical {@code owner/repo} slug named by a pull-request URL,
	 * or {@code null} when the URL does not end in a pull-request number}
	 *
	 * @param prUrl the pull-request URL, or {@code null}
	 */
	public static String ownerRepoFromUrl(String prUrl) {
		if (numberFromUrl(prUrl) < 0) return null;
		String repoUrl = prUrl.substring(0, prUrl.lastIndexOf("/pull"));
		return new RepositoryUrl(repoUrl).getGitHubSlug();
	}

	/**
	 * {@return {@code true} when the pull request was merged}
	 */
	public boolean isMerged() {
		JsonNode merged = json.path("merged_at");
		// A merged_at that is absent, JSON null or empty text all count as not merged.
		return !merged.isMissingNode()
				&& !merged.isNull()
				&& !merged.asText().isEmpty();
	}

	/**
	 * {@return {@code true} when the pull request is open}
	 */
	public boolean isOpen() {
		return "open".equals(json.path("state").asText(""));
	}

	/**
	 * {@return {@code true} when the pull request was closed without merging}
	 */
	public boolean isClosedUnmerged() {
		return "closed".equals(json.path("state").asText("")) && !isMerged();
	}

	/**
	 * {@return the PR number, or {@code 0} when the JSON carries none}
	 */
	public int number() {
		// asInt on a missing or non-numeric node gives 0.
		return json.path("number").asInt();
	}

	/**
	 * {@return the PR's html URL, or {@code null}}
	 */
	public String htmlUrl() {
		return json.path("html_url").asText(null);
	}

	/**
	 * {@return the PR title, or an empty string}
	 */
	public String title() {
		return json.path("title").asText("");
	}

	/**
	 * {@return the PR body (description), or an empty string}
	 */
	public String body() {
		return json.path("body").asText("");
	}

	/**
	 * {@return the Slack-mrkdwn link for this PR: {@code <url|PR #n> (title)}}
	 */
	public String slackLink() {
		String label = "PR #" + number();
		String url = htmlUrl();
		// Without a URL the label stays plain text, "PR #7"; with one it becomes "<url|PR #7>".
		// Only the title is escaped below, not the URL.
		String link = url == null || url.isEmpty() ? label : "<" + url + "|" + label + ">";
		if (title().isEmpty()) return link;
		// Example: number 7 with title "Fix <x>" renders as "<url|PR #7> (Fix &lt;x&gt;)".
		return link + " (" + escapeSlackText(title()) + ")";
	}

	// Slack mrkdwn treats only & < > as special; escape the content we interpolate
	// so a "<" in a title is not parsed as a link or mention.
	private static String escapeSlackText(String text) {
		// Ampersands are replaced first so that the entities added for < and > are not escaped a
		// second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * {@return the head branch, or {@code null}}
	 */
	public String headBranch() {
		return json.path("head").path("ref").asText(null);
	}

	/**
	 * {@return the head repository clone URL, or {@code null}}
	 */
	public String headRepoUrl() {
		return json.path("head").path("repo").path("clone_url").asText(null);
	}

	/**
	 * {@return the base branch, or {@code null}}
	 */
	public String baseBranch() {
		return json.path("base").path("ref").asText(null);
	}

	/**
	 * {@return the base branch as inline code, with any backticks stripped so a
	 * branch name cannot break out of its own code span}
	 */
	public String baseBranchCode() {
		String base = baseBranch();
		// A missing base branch renders as an empty string rather than as an empty code span.
		return base == null ? "" : "`" + base.replace("`", "") + "`";
	}

	/**
	 * {@return the login of the user who merged, or {@code null}}
	 */
	public String mergedBy() {
		return json.path("merged_by").path("login").asText(null);
	}
}
