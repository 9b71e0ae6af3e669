package io.flowtree.git;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsed view of a git repository URL, exposing the host and {@code owner/repo} slug.
 *
 * <p>Recognizes scp-style SSH ({@code user@host:owner/repo}) and URL-style
 * ({@code scheme://[user@]host[:port]/owner/repo}) remotes for the {@code ssh},
 * {@code ssh+git}, {@code git}, {@code git+ssh}, {@code http}, and {@code https} schemes.
 * A URL that does not parse yields a {@code null} host and slug; {@link #isGitHub()}
 * then reports {@code false}, so a caller can fall back to literal matching for
 * anything this does not understand.</p>
 */
public final class RepositoryUrl {
    /** The host of a GitHub repository. */
    public static final String GITHUB_HOST = "github.com";

    /**
     * The lazy repo group plus the optional ".git" suffix means "o/r.git" yields the slug "o/r"; a
     * path with more than two segments does not match.
     */
    private static final Pattern SSH_PATTERN = Pattern.compile("^[^/@]+@([^:/]+):([^/]+/[^/]+?)(?:\\.git)?/?$");
    /**
     * A bracketed IPv6 host keeps its brackets in group 1; a port is accepted but dropped.
     */
    private static final Pattern HTTP_PATTERN = Pattern.compile("^(?i:https?|ssh|git|git\\+ssh|ssh\\+git)://(?:[^@/]+@)?(\\[[^\\]]+\\]|[^:/]+)(?::[0-9]+)?/([^/]+/[^/]+?)(?:\\.git)?/?$");

    private final String url;
    private final String host;
    private final String slug;

    /**
     * Parses the given repository URL.
     *
     * @param url The repository URL; may be null
     */
    public RepositoryUrl(String url) {
        this.url = url;
        Matcher matcher = matcher(url);
        this.host = matcher == null ? null : matcher.group(1);
        this.slug = matcher == null ? null : matcher.group(2);
    }

    private static Matcher matcher(String url) {
        if (url == null) return null;
        String trimmed = url.trim();
        if (trimmed.isEmpty()) return null;

        // scp-style is tried first; its pattern rejects any "//" prefix, so a URL-style remote
        // falls through to the second pattern.
        Matcher ssh = SSH_PATTERN.matcher(trimmed);
        if (ssh.matches()) return ssh;

        Matcher http = HTTP_PATTERN.matcher(trimmed);
        if (http.matches()) return http;

        return null;
    }

    /** @return The {@code owner/repo} slug, or null if the URL did not parse. */
    public String getSlug() {
        return slug;
    }

    /** @return The host, or null if the URL did not parse. */
    public String getHost() {
        return host;
    }

    /** @return True if this URL points at GitHub ({@code github.com}, any case). */
    public boolean isGitHub() {
        return GITHUB_HOST.equalsIgnoreCase(host);
    }

    /** @return The {@code owner/repo} slug when this URL points at GitHub, otherwise null. */
    public String getGitHubSlug() {
        return isGitHub() ? slug : null;
    }

    /**
     * Compares two repository URLs by slug when both parse (so scp-style SSH,
     * URL-style HTTPS, case, and a trailing {@code .git} all match),
     * otherwise by exact equality.
     *
     * @param other The URL to compare against; may be null
     * @return True if the two URLs refer to the same repository
     */
    public boolean isSameRepository(RepositoryUrl other) {
        if (other == null || this.url == null || other.url == null) return false;
        // Only slugs are compared, not hosts, so the same owner/repo on two different hosts counts
        // as the same repository.
        if (this.slug != null && other.slug != null) {
            return this.slug.equalsIgnoreCase(other.slug);
        }
        // When either side fails to parse, the raw strings must match exactly, untrimmed and
        // case-sensitive.
        return this.url.equals(other.url);
    }

    @Override
    public String toString() {
        return url;
    }
}
