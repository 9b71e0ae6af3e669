package io.flowtree.tracker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.flowtree.github.PullRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP client for the tracker service: task claims and task close-out.
 *
 * <p>{@code POST /v1/claim} claims a tracker task for a workstream;
 * {@code GET /v1/close-out} lists the workstreams awaiting close-out and
 * {@code POST /v1/close-out} reports how a workstream's pull request
 * resolved. Requests carry an optional bearer token.</p>
 *
 * @see TaskCloseOutReconciler
 */
public class TrackerService {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Tracker base URL without trailing slash. */
	private final String baseUrl;

	/** Bearer token sent to the tracker, or null for unauthenticated mode. */
	private final String authToken;

	/**
	 * Creates a client for the given tracker deployment.
	 *
	 * @param baseUrl   tracker base URL, e.g. {@code http://tracker.example:8080}
	 * @param authToken optional bearer token sent to the tracker; null or
	 *                  empty for unauthenticated mode
	 */
	public TrackerService(String baseUrl, String authToken) {
		this.baseUrl = baseUrl.replaceAll("/+$", "");
		// An empty token is stored as null so send() never emits a bare "Bearer " header.
		this.authToken = authToken != null && !authToken.isEmpty() ? authToken : null;
	}
	/**
	 * A tracker HTTP reply: status code plus body text.
	 *
	 * @param status HTTP status from the tracker
	 * @param body   response body, verbatim
	 */
	public record Reply(int status, String body) {
		/**
		 * Reads a JSON array of strings out of the reply body.
		 *
		 * @param field the array field name, e.g. {@code task_ids}
		 * @return the string elements, in document order
		 * @throws IOException if the tracker returned an error status or the
		 *                     body is not JSON
		 */
		List<String> strings(String field) throws IOException {
			// Error statuses become exceptions here, so callers of strings() never parse an error
			// body as a result.
			if (status >= 400) {
				throw new IOException("tracker returned HTTP " + status + ": " + body);
			}
			List<String> values = new ArrayList<>();
			// A missing field gives an empty list, not an error, because path() returns a missing
			// node that iterates over nothing; non-string elements are turned into text by
			// asText().
			MAPPER.readTree(body).path(field).forEach(v -> values.add(v.asText()));
			return values;
		}
	}

	/**
	 * How a pull request resolves the tasks linked to a workstream: merging is
	 * the accepted-work close-out, closing without merging is the declined-work
	 * one. The wire name is the {@code outcome} sent to {@code POST /v1/close-out}.
	 */
	public enum CloseOutOutcome {
		MERGED("merged"),
		CLOSED("closed");

		private final String wireName;

		CloseOutOutcome(String wireName) {
			this.wireName = wireName;
		}

		/**
		 * Derives the outcome from a workstream's pull requests.
		 *
		 * <p>Any merged attempt wins (the work shipped); otherwise an open
		 * attempt means the work is still in flight and the tasks stay open
		 * for the next pass; otherwise a closed attempt means the work did
		 * not happen and it is declined at the tracker.</p>
		 *
		 * @param pullRequests the workstream's pull requests, any state
		 * @return the close-out outcome, or null while work is still pending
		 */
		public static CloseOutOutcome of(List<PullRequest> pullRequests) {
			if (pullRequests == null) return null;
			// The checks run in priority order: one merged attempt outweighs any open or closed
			// ones, and an open attempt outweighs closed ones.
			if (pullRequests.stream().anyMatch(PullRequest::isMerged)) return MERGED;
			if (pullRequests.stream().anyMatch(PullRequest::isOpen)) return null;
			if (pullRequests.stream().anyMatch(PullRequest::isClosedUnmerged)) return CLOSED;
			// An empty list, or one whose requests match none of the three states, gives no
			// outcome and waits for the next pass.
			return null;
		}

		/**
		 * Returns the tracker API wire name.
		 *
		 * @return {@code merged} or {@code closed}
		 */
		public String wireName() {
			return wireName;
		}
	}

	/**
	 * Performs one tracker GET.
	 *
	 * @param pathAndQuery the request path with its query string, e.g.
	 *                     {@code /v1/close-out}
	 * @return the status and body
	 * @throws IOException on transport failure
	 */
	public Reply get(String pathAndQuery) throws IOException {
		return send("GET", pathAndQuery, null);
	}

	/**
	 * Performs one tracker POST with a JSON body.
	 *
	 * @param path the request path, e.g. {@code /v1/claim}
	 * @param body the JSON request body
	 * @return the status and body
	 * @throws IOException on transport failure
	 */
	public Reply post(String path, JsonNode body) throws IOException {
		return send("POST", path, MAPPER.writeValueAsString(body));
	}

	/**
	 * Claims a tracker task — equivalent to
	 * {@code POST /v1/claim {project, release, workstream_id}}.
	 *
	 * @param project      tracker project name
	 * @param release      release slug within that project
	 * @param workstreamId the workstream to link to the task
	 * @return the status and body
	 * @throws IOException on transport failure
	 */
	public Reply claim(String project, String release, String workstreamId) throws IOException {
		ObjectNode body = MAPPER.createObjectNode();
		body.put("project", project);
		body.put("release", release);
		body.put("workstream_id", workstreamId);
		return post("/v1/claim", body);
	}

	/**
	 * Asks the tracker which workstreams await close-out — equivalent to
	 * {@code GET /v1/close-out}.
	 *
	 * @return awaiting workstream ids, in tracker order
	 * @throws IOException if the tracker is unreachable or errored
	 */
	public List<String> workstreamsAwaitingCloseOut() throws IOException {
		return get("/v1/close-out").strings("workstream_ids");
	}

	/**
	 * Reports a workstream's resolved pull request to the tracker — equivalent
	 * to {@code POST /v1/close-out {workstream_id, outcome}}.
	 *
	 * @param workstreamId the Flowtree workstream id
	 * @param outcome      how the workstream's PR resolved
	 * @return the tracker task ids reported as closed
	 * @throws IOException if the tracker is unreachable or errored
	 */
	public List<String> closeOut(String workstreamId, CloseOutOutcome outcome) throws IOException {
		ObjectNode body = MAPPER.createObjectNode();
		body.put("workstream_id", workstreamId);
		// The outcome is sent as its lower-case wire name, not as the enum constant name.
		body.put("outcome", outcome.wireName());
		return post("/v1/close-out", body).strings("task_ids");
	}

	/**
	 * Sends a JSON request to the tracker, optional bearer auth included.
	 *
	 * @param method       the HTTP method, {@code GET} or {@code POST}
	 * @param path         the request path
	 * @param jsonBody     the request body, or null for a body-less request
	 * @return the status and body; the body is empty when the response has no stream
	 * @throws IOException on transport failure
	 */
	private Reply send(String method, String path, String jsonBody) throws IOException {
		HttpURLConnection conn =
				(HttpURLConnection) URI.create(baseUrl + path).toURL().openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Accept", "application/json");
		if (authToken != null) {
			conn.setRequestProperty("Authorization", "Bearer " + authToken);
		}
		// Timeouts bound each request to 5 s to connect and 10 s per read, so a stalled tracker
		// cannot hold a reconcile pass, and its lock, indefinitely.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		if (jsonBody != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = conn.getResponseCode();
		// Error statuses are read from the error stream because getInputStream() throws for them,
		// which would lose the tracker's error body.
		InputStream in = status >= 400
				? conn.getErrorStream() : conn.getInputStream();
		// The error stream can be null when the response has no body, so the reply then carries an
		// empty body.
		if (in == null) return new Reply(status, "");
		try (InputStream stream = in) {
			return new Reply(status, new String(stream.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

}
