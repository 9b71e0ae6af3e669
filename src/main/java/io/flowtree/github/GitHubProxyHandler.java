/*
 * The controller's GitHub REST client and the proxy through which job pods reach GitHub without
 * holding a token. Tokens are resolved per organisation from settings; the API base URL is a
 * setting too, so a local stand-in can take GitHub's place. Pull requests, branches, compare,
 * deployments, workflow dispatch and runs, organisation runners and comments are the calls the
 * controller makes itself; the proxy forwards any call a pod makes and answers with a
 * GitHubProxyEnvelope.
 */
package io.flowtree.github;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fi.iki.elonen.NanoHTTPD;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.git.RepositoryUrl;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.SystemUtils;

/**
 * GitHub REST access for the controller, and the pod-facing GitHub proxy.
 *
 * <p>Settings: {@code FLOWTREE_GITHUB_API_URL} (the REST base URL, default
 * {@code https://api.github.com}); {@code FLOWTREE_GITHUB_TOKEN} (the token for any
 * organisation) and {@code FLOWTREE_GITHUB_TOKEN_<ORG>} (a token for one organisation, the name
 * upper-cased with other characters than letters and digits written as {@code _}).</p>
 */
public class GitHubProxyHandler implements ConsoleFeatures {
	/** Path prefix under which pods reach the proxy. */
	public static final String PROXY_PREFIX = "/api/github/proxy";

	/**
	 * Reads request bodies for the controller's endpoints.
	 */
	public interface BodyReader {
		/**
		 * Reads the request body as text.
		 *
		 * @param session the request
		 * @return the body, or null when there is none
		 * @throws InvalidRequestBodyException when the body is malformed
		 */
		String read(NanoHTTPD.IHTTPSession session);

		/**
		 * Reads the exact body bytes, as declared by {@code Content-Length}, straight off the
		 * request stream. Used where the bytes themselves matter (signatures).
		 *
		 * @param session the request, whose body has not been read yet
		 * @return the body bytes; empty when there is no body
		 * @throws IOException on a transport failure
		 * @throws InvalidRequestBodyException when the length header is unusable, over
		 *         {@link #MAX_BODY_BYTES}, or the body is cut short
		 */
		default byte[] readBytes(NanoHTTPD.IHTTPSession session) throws IOException {
			String lengthHeader = session.getHeaders().get("content-length");
			if (lengthHeader == null || lengthHeader.isBlank()) return new byte[0];
			long declared;
			try {
				declared = Long.parseLong(lengthHeader.trim());
			} catch (NumberFormatException e) {
				throw new InvalidRequestBodyException("unparseable Content-Length header: " + lengthHeader.trim());
			}
			if (declared < 0 || declared > MAX_BODY_BYTES) {
				throw new InvalidRequestBodyException("Content-Length " + declared
						+ " is outside the accepted range 0.." + MAX_BODY_BYTES + " bytes");
			}
			byte[] body = session.getInputStream().readNBytes((int) declared);
			if (body.length != declared) {
				throw new InvalidRequestBodyException("truncated request body: read "
						+ body.length + " of " + declared + " declared bytes");
			}
			return body;
		}

		/** Largest body {@link #readBytes} accepts. */
		int MAX_BODY_BYTES = 4 * 1024 * 1024;

		/**
		 * A request body that cannot be used: bad framing headers or a short body.
		 */
		class InvalidRequestBodyException extends RuntimeException {
			/**
			 * @param message what is wrong with the body
			 */
			public InvalidRequestBodyException(String message) {
				super(message);
			}
		}
	}

	private final String apiBaseUrl;
	private final String defaultToken;
	private final Map<String, String> orgTokens;
	private final HttpClient http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(5)).build();

	/**
	 * Creates a client.
	 *
	 * @param apiBaseUrl   the REST base URL, e.g. {@code https://api.github.com}
	 * @param defaultToken the token used for any organisation without its own, or null
	 * @param orgTokens    tokens by organisation name (any case), or null
	 */
	public GitHubProxyHandler(String apiBaseUrl, String defaultToken, Map<String, String> orgTokens) {
		this.apiBaseUrl = apiBaseUrl.replaceAll("/+$", "");
		this.defaultToken = defaultToken == null || defaultToken.isBlank() ? null : defaultToken;
		this.orgTokens = new HashMap<>();
		if (orgTokens != null) orgTokens.forEach((k, v) -> this.orgTokens.put(k.toLowerCase(Locale.ROOT), v));
	}

	/**
	 * A client configured from the settings.
	 *
	 * @return the client
	 */
	public static GitHubProxyHandler fromSettings() {
		return new GitHubProxyHandler(
				SystemUtils.getProperty("FLOWTREE_GITHUB_API_URL", "https://api.github.com"),
				SystemUtils.getProperty("FLOWTREE_GITHUB_TOKEN", null), null);
	}

	/** @return the REST base URL this client calls */
	public String getApiBaseUrl() { return apiBaseUrl; }

	/**
	 * The {@code owner/repo} of a GitHub repository URL.
	 *
	 * @param repoUrl an HTTPS or SSH URL of a github.com repository
	 * @return the slug, or null when the URL is not a GitHub repository URL
	 */
	public static String extractOwnerRepo(String repoUrl) {
		return new RepositoryUrl(repoUrl).getGitHubSlug();
	}

	/**
	 * The organisation (owner) of a GitHub repository URL.
	 *
	 * @param repoUrl the repository URL
	 * @return the owner, or null when the URL is not a GitHub repository URL
	 */
	public static String extractOrgFromRepoUrl(String repoUrl) {
		String slug = extractOwnerRepo(repoUrl);
		return slug == null ? null : slug.substring(0, slug.indexOf('/'));
	}

	/**
	 * The token for an organisation: its own token (given to the constructor, or the setting
	 * {@code FLOWTREE_GITHUB_TOKEN_<ORG>}), else the default token.
	 *
	 * @param org the organisation, or null
	 * @return the token, or null when none is configured
	 */
	public String resolveGithubToken(String org) {
		if (org != null && !org.isBlank()) {
			String own = orgTokens.get(org.toLowerCase(Locale.ROOT));
			if (own != null) return own;
			String setting = SystemUtils.getProperty("FLOWTREE_GITHUB_TOKEN_"
					+ org.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_"), null);
			if (setting != null && !setting.isBlank()) return setting;
		}
		return defaultToken;
	}

	private String tokenFor(String ownerRepo) {
		return resolveGithubToken(ownerRepo == null ? null : ownerRepo.substring(0, Math.max(0, ownerRepo.indexOf('/'))));
	}

	/** A response of the REST API. */
	record Reply(int status, byte[] body, String link, String contentType) {
		JsonNode json() {
			try {
				return body.length == 0 ? null : JsonFieldExtractor.MAPPER.readTree(body);
			} catch (IOException e) {
				return null;
			}
		}

		boolean ok() { return status >= 200 && status < 300; }
	}

	/**
	 * Sends one REST call.
	 *
	 * @param method the HTTP method
	 * @param path   the path with query, starting with {@code /}
	 * @param body   the body, or null
	 * @param token  the token, or null
	 * @return the reply; status 0 when GitHub could not be reached
	 */
	Reply call(String method, String path, byte[] body, String token) {
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(apiBaseUrl + path))
					.timeout(Duration.ofSeconds(30))
					.header("Accept", "application/vnd.github+json")
					.header("X-GitHub-Api-Version", "2022-11-28");
			if (token != null) request.header("Authorization", "Bearer " + token);
			if (body != null) request.header("Content-Type", "application/json");
			request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
					: HttpRequest.BodyPublishers.ofByteArray(body));
			HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			return new Reply(response.statusCode(), response.body(),
					response.headers().firstValue("Link").orElse(null),
					response.headers().firstValue("Content-Type").orElse(null));
		} catch (IOException e) {
			warn("GitHub " + method + " " + path + " failed: " + e.getMessage());
			return new Reply(0, new byte[0], null, null);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new Reply(0, new byte[0], null, null);
		}
	}

	private Reply callJson(String method, String path, ObjectNode body, String token) {
		return call(method, path, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), token);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String encodePath(String path) {
		List<String> segments = new ArrayList<>();
		for (String segment : path.split("/", -1)) segments.add(enc(segment));
		return String.join("/", segments);
	}

	/**
	 * Opens a pull request for a branch, or returns the open one already there.
	 *
	 * @param ownerRepo   the repository
	 * @param branch      the head branch, already pushed
	 * @param base        the base branch
	 * @param commitRef   the commit (or ref) the request describes
	 * @param description the work description; its first line is the title
	 * @param draft       whether to open it as a draft
	 * @param token       the token
	 * @return the pull request's URL, or null when it could not be opened
	 */
	public String createPullRequestFromCommit(String ownerRepo, String branch, String base,
											  String commitRef, String description, boolean draft,
											  String token) {
		return createPullRequestFromCommit(ownerRepo, branch, base, commitRef, description, draft, token, null);
	}

	/**
	 * As {@link #createPullRequestFromCommit(String, String, String, String, String, boolean, String)},
	 * with text appended to the body.
	 *
	 * @param extraBody text added after the description, or null
	 */
	public String createPullRequestFromCommit(String ownerRepo, String branch, String base,
											  String commitRef, String description, boolean draft,
											  String token, String extraBody) {
		ObjectNode body = JsonFieldExtractor.MAPPER.createObjectNode();
		body.put("title", title(description, commitRef));
		body.put("head", branch);
		body.put("base", base);
		body.put("body", prBody(description, commitRef, extraBody));
		body.put("draft", draft);
		Reply reply = callJson("POST", "/repos/" + ownerRepo + "/pulls", body, token);
		JsonNode json = reply.json();
		if (reply.ok() && json != null) return json.path("html_url").asText(null);
		if (reply.status() == 422) {
			PullRequest existing = findOpenPullRequest(ownerRepo, branch);
			if (existing != null) return existing.htmlUrl();
		}
		warn("Could not open a pull request for " + ownerRepo + " " + branch + ": HTTP " + reply.status());
		return null;
	}

	/**
	 * Rewrites an open pull request's title and body to describe a newly published commit.
	 *
	 * @return true when GitHub accepted the change
	 */
	public boolean refreshPullRequestFromCommit(String ownerRepo, PullRequest existing, String commitHash,
												String description, String extraBody, String token) {
		ObjectNode body = JsonFieldExtractor.MAPPER.createObjectNode();
		body.put("title", title(description, commitHash));
		body.put("body", prBody(description, commitHash, extraBody));
		return callJson("PATCH", "/repos/" + ownerRepo + "/pulls/" + existing.number(), body, token).ok();
	}

	private static String title(String description, String commitRef) {
		if (description != null && !description.isBlank()) {
			String line = description.strip().lines().findFirst().orElse("").strip();
			return line.length() > 120 ? line.substring(0, 117) + "..." : line;
		}
		return "Changes at " + (commitRef == null ? "branch head" : commitRef);
	}

	private static String prBody(String description, String commitRef, String extraBody) {
		StringBuilder text = new StringBuilder(description == null ? "" : description.strip());
		if (commitRef != null) text.append(text.length() > 0 ? "\n\n" : "").append("Commit: ").append(commitRef);
		if (extraBody != null && !extraBody.isBlank()) text.append("\n\n").append(extraBody);
		return text.toString();
	}

	/**
	 * The open pull request whose head is the branch.
	 *
	 * @return the first open pull request, or null when there is none or GitHub cannot be read
	 */
	public PullRequest findOpenPullRequest(String ownerRepo, String branch) {
		List<PullRequest> prs = listPullRequests(ownerRepo, branch, "open");
		return prs == null || prs.isEmpty() ? null : prs.get(0);
	}

	/**
	 * Every pull request (any state) whose head is the branch, newest first.
	 *
	 * @return the pull requests, or null when GitHub cannot be read
	 */
	public List<PullRequest> listPullRequests(String ownerRepo, String branch) {
		return listPullRequests(ownerRepo, branch, "all");
	}

	private List<PullRequest> listPullRequests(String ownerRepo, String branch, String state) {
		if (ownerRepo == null || branch == null) return null;
		String owner = ownerRepo.substring(0, ownerRepo.indexOf('/'));
		Reply reply = call("GET", "/repos/" + ownerRepo + "/pulls?state=" + state + "&head="
				+ enc(owner + ":" + branch) + "&per_page=100", null, tokenFor(ownerRepo));
		JsonNode json = reply.json();
		if (!reply.ok() || json == null || !json.isArray()) return null;
		List<PullRequest> prs = new ArrayList<>();
		json.forEach(node -> prs.add(new PullRequest(node)));
		return prs;
	}

	/**
	 * Adds a comment to a pull request.
	 *
	 * @return true when the comment was created
	 */
	public boolean commentOnPullRequest(String ownerRepo, int number, String text, String token) {
		ObjectNode body = JsonFieldExtractor.MAPPER.createObjectNode();
		body.put("body", text);
		return callJson("POST", "/repos/" + ownerRepo + "/issues/" + number + "/comments", body, token).ok();
	}

	/**
	 * The repository's default branch.
	 *
	 * @return the branch name, or null when the repository cannot be read
	 */
	public String fetchDefaultBranch(String ownerRepo, String token) {
		Reply reply = call("GET", "/repos/" + ownerRepo, null, token);
		JsonNode json = reply.json();
		return reply.ok() && json != null ? json.path("default_branch").asText(null) : null;
	}

	/**
	 * Whether {@code head} has commits that {@code base} lacks.
	 *
	 * @return true when the comparison reports commits ahead; false otherwise or on failure
	 */
	public boolean isAhead(String ownerRepo, String base, String head, String token) {
		Reply reply = call("GET", "/repos/" + ownerRepo + "/compare/" + enc(base) + "..." + enc(head), null, token);
		JsonNode json = reply.json();
		return reply.ok() && json != null && json.path("ahead_by").asInt(0) > 0;
	}

	/**
	 * The commit at the head of a branch.
	 *
	 * @return the SHA, or null when the branch cannot be read
	 */
	public String fetchHeadSha(String ownerRepo, String branch, String token) {
		Reply reply = call("GET", "/repos/" + ownerRepo + "/branches/" + enc(branch), null, token);
		JsonNode json = reply.json();
		return reply.ok() && json != null ? json.path("commit").path("sha").asText(null) : null;
	}

	/**
	 * Whether a deployment to the environment exists for the commit.
	 */
	public boolean hasDeployment(String ownerRepo, String sha, String environment, String token) {
		Reply reply = call("GET", "/repos/" + ownerRepo + "/deployments?sha=" + enc(sha)
				+ "&environment=" + enc(environment), null, token);
		JsonNode json = reply.json();
		return reply.ok() && json != null && json.isArray() && json.size() > 0;
	}

	/**
	 * Creates a deployment of the branch to the environment.
	 *
	 * @return true when GitHub created it
	 */
	public boolean createDeployment(String ownerRepo, String branch, String environment,
									String description, String token) {
		ObjectNode body = JsonFieldExtractor.MAPPER.createObjectNode();
		body.put("ref", branch);
		body.put("environment", environment);
		body.put("description", description);
		body.put("auto_merge", false);
		body.putArray("required_contexts");
		return callJson("POST", "/repos/" + ownerRepo + "/deployments", body, token).status() == 201;
	}

	/**
	 * Whether the workflow has a run for the commit.
	 */
	public boolean hasWorkflowRun(String ownerRepo, String workflowFile, String sha, String token) {
		Reply reply = call("GET", "/repos/" + ownerRepo + "/actions/workflows/" + enc(workflowFile)
				+ "/runs?head_sha=" + enc(sha), null, token);
		JsonNode json = reply.json();
		return reply.ok() && json != null && json.path("total_count").asInt(0) > 0;
	}

	/**
	 * Starts the workflow on the branch.
	 *
	 * @return true when GitHub accepted the dispatch
	 */
	public boolean dispatchWorkflow(String ownerRepo, String workflowFile, String branch, String token) {
		ObjectNode body = JsonFieldExtractor.MAPPER.createObjectNode();
		body.put("ref", branch);
		return callJson("POST", "/repos/" + ownerRepo + "/actions/workflows/" + enc(workflowFile)
				+ "/dispatches", body, token).ok();
	}

	/**
	 * The organisation's self-hosted runners.
	 *
	 * @return the listing, or a failed listing saying why
	 */
	public RunnerListing listOrganizationRunners(String org) {
		String token = resolveGithubToken(org);
		if (token == null) return RunnerListing.failed("no GitHub token is configured for " + org);
		Reply reply = call("GET", "/orgs/" + enc(org) + "/actions/runners?per_page=100", null, token);
		JsonNode json = reply.json();
		if (!reply.ok() || json == null) {
			return RunnerListing.failed("GitHub answered HTTP " + reply.status());
		}
		List<GitHubRunner> runners = new ArrayList<>();
		json.path("runners").forEach(node -> runners.add(GitHubRunner.from(node)));
		return RunnerListing.of(runners);
	}

	/**
	 * Forwards a pod's GitHub call and answers with its envelope. The request path after
	 * {@link #PROXY_PREFIX} and its query string are sent to the API with the token of the
	 * organisation the path names ({@code /repos/<org>/...} or {@code /orgs/<org>/...}).
	 *
	 * @param session    the pod's request
	 * @param bodyReader reads the request body
	 * @return 200 with the envelope JSON; 400 for a path outside the proxy or a bad body
	 */
	public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session, BodyReader bodyReader) {
		String uri = session.getUri();
		if (!uri.startsWith(PROXY_PREFIX + "/")) {
			return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
					"application/json", "{\"ok\":false,\"error\":\"not a proxy path\"}");
		}
		String path = encodePath(uri.substring(PROXY_PREFIX.length()));
		String query = session.getQueryParameterString();
		if (query != null && !query.isEmpty()) path += "?" + query;
		String method = session.getMethod().name();
		byte[] body = null;
		if (session.getMethod() == NanoHTTPD.Method.POST || session.getMethod() == NanoHTTPD.Method.PATCH
				|| session.getMethod() == NanoHTTPD.Method.PUT) {
			try {
				String text = bodyReader.read(session);
				body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
			} catch (BodyReader.InvalidRequestBodyException e) {
				return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
						"application/json", "{\"ok\":false,\"error\":\"" + JsonFieldExtractor.escapeJson(e.getMessage()) + "\"}");
			}
		}
		String[] parts = path.split("[/?]");
		String org = parts.length > 2 && ("repos".equals(parts[1]) || "orgs".equals(parts[1])) ? parts[2] : null;
		Reply reply = call(method, path, body, resolveGithubToken(org));
		GitHubProxyEnvelope envelope = new GitHubProxyEnvelope(reply.status(), reply.link(), reply.body(), reply.contentType());
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", envelope.toJson());
	}
}
