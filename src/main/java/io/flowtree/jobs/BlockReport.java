/*
 * Models an agent's own report that it stopped on purpose, as a category, a free-text detail and a
 * verified flag, and reads such a report from the controller. fetch builds the job's blocked URL
 * with blockedUrl, makes one GET through get, and accepts the body only if its "blocked" field is
 * true and its "category" is an accepted value. Whether a report is verified is settled there: a
 * guardrail claim takes the caller's denialRecorded flag, and every other category counts as
 * verified. Every failure along the way yields null, never an exception, so callers treat null as
 * no report.
 */
package io.flowtree.jobs;

import io.flowtree.JsonFieldExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * The agent's own report, read from the controller, that it has stopped its run on
 * purpose.
 *
 * <p>The agent chooses a {@code category} from the set below. A {@link #GUARDRAIL}
 * report is only treated as verified when the caller confirms that a guardrail
 * denial was recorded for the job; reports in any other category are verified.</p>
 *
 * @see JsonFieldExtractor
 */
public final class BlockReport {
	/** A guardrail denied the agent. Verified only when a denial was recorded. */
	public static final String GUARDRAIL = "guardrail";
	/** The agent is blocked on a resource outside its control. */
	public static final String MISSING_RESOURCE = "missing_resource";
	/** The task is underspecified and cannot be acted on safely. */
	public static final String AMBIGUOUS_TASK = "ambiguous_task";
	/** The task falls outside the declared scope. */
	public static final String OUT_OF_SCOPE = "out_of_scope";
	/** The work is already satisfied and there is nothing to deliver. */
	public static final String ALREADY_DONE = "already_done";

	/** The accepted categories; anything else is rejected as unknown. */
	public static final Set<String> CATEGORIES = Set.of(GUARDRAIL, MISSING_RESOURCE,
			AMBIGUOUS_TASK, OUT_OF_SCOPE, ALREADY_DONE);

	private final String category;
	private final String detail;
	/** False when the claim could not be corroborated. */
	private final boolean verified;

	/**
	 * @param category one of {@link #CATEGORIES}
	 * @param detail   the agent's free-text justification, possibly empty
	 * @param verified whether the claim is corroborated rather than taken on faith
	 */
	public BlockReport(String category, String detail, boolean verified) {
		// Any instance therefore holds a category from CATEGORIES. fetch checks first, so it never
		// triggers this exception.
		if (!isValidCategory(category)) {
			throw new IllegalArgumentException("Unknown block category: " + category);
		}
		this.category = category;
		// A null detail is stored as empty, so describe can call isEmpty without a null check.
		this.detail = detail == null ? "" : detail;
		this.verified = verified;
	}

	/** Whether {@code category} is one of the accepted categories. */
	public static boolean isValidCategory(String category) {
		// The null test must come first, because a set built by Set.of throws NullPointerException
		// on contains(null).
		return category != null && CATEGORIES.contains(category);
	}

	/** The category the agent chose. */
	public String getCategory() { return category; }

	/** The agent's free-text justification, possibly empty. */
	public String getDetail() { return detail; }

	/** Whether this block is corroborated. */
	public boolean isVerified() { return verified; }

	/** Renders the block as a human-readable sentence. */
	public String describe() {
		// For example, guardrail, unverified, with detail "x" gives "Agent reported blocked
		// (guardrail, unverified): x". A verified out_of_scope report with an empty detail gives
		// "Agent reported blocked (out_of_scope)".
		StringBuilder sb = new StringBuilder("Agent reported blocked (").append(category);
		if (!verified) {
			sb.append(", unverified");
		}
		sb.append(")");
		if (!detail.isEmpty()) {
			sb.append(": ").append(detail);
		}
		return sb.toString();
	}

	/**
	 * Reads the controller's record that the agent has reported itself blocked.
	 *
	 * <p>A {@link #GUARDRAIL} report is returned as verified only when
	 * {@code denialRecorded} is true; reports in other categories are always
	 * returned as verified.</p>
	 *
	 * @param workstreamUrl      any endpoint on the controller
	 * @param jobId              the job whose blocked flag is read
	 * @param denialRecorded     whether a guardrail denial was recorded for this job;
	 *                           ignored for other categories
	 * @return the block the agent reported, or {@code null} when it reported none,
	 *         the endpoint could not be reached, or it returned an unknown category
	 */
	public static BlockReport fetch(String workstreamUrl, String jobId, boolean denialRecorded) {
		String url = blockedUrl(workstreamUrl, jobId);
		if (url == null) return null;
		String body = get(url);
		// A null body short-circuits before extraction. Otherwise only a true "blocked" field lets
		// the read continue.
		if (body == null || !JsonFieldExtractor.extractBoolean(body, "blocked")) return null;
		String category = JsonFieldExtractor.extractString(body, "category");
		// A category outside CATEGORIES, including null, returns null here instead of letting the
		// constructor throw.
		if (!isValidCategory(category)) return null;
		String detail = JsonFieldExtractor.extractString(body, "detail");
		// Traced: guardrail with denialRecorded false gives false, guardrail with true gives true,
		// and missing_resource with false still gives true.
		boolean verified = !GUARDRAIL.equals(category) || denialRecorded;
		return new BlockReport(category, detail, verified);
	}

	/**
	 * The URL that reads a job's blocked flag.
	 *
	 * @param workstreamUrl any endpoint on the controller
	 * @param jobId         the job whose flag is read
	 * @return the {@code .../blocked} URL, or {@code null} when either argument is absent
	 *         or the controller base URL or workstream id cannot be extracted
	 */
	static String blockedUrl(String workstreamUrl, String jobId) {
		if (workstreamUrl == null || workstreamUrl.isEmpty()) return null;
		if (jobId == null || jobId.isEmpty()) return null;
		// Both the base URL and the workstream id are parsed out of the same endpoint, so any
		// controller endpoint that carries the workstream id will do.
		String base = WorkspaceResolver.extractControllerBaseUrl(workstreamUrl);
		String workstreamId = WorkspaceResolver.extractWorkstreamId(workstreamUrl);
		if (base == null || workstreamId == null || workstreamId.isEmpty()) return null;
		// For example, a base of "<base>", workstream "ws1" and job "j1" give
		// "<base>/api/workstreams/ws1/jobs/j1/blocked".
		return base + "/api/workstreams/" + workstreamId + "/jobs/" + jobId + "/blocked";
	}

	/** Performs one short-timeout GET; returns {@code null} on any network or protocol error. */
	private static String get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			// Each limit applies separately, so the call can wait about 5 seconds to connect and
			// about 5 more per read.
			conn.setConnectTimeout(5_000);
			conn.setReadTimeout(5_000);

			// Any status other than 200 counts as no report, and the body is not read.
			if (conn.getResponseCode() != 200) return null;
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return null;
		} finally {
			// Disconnecting in finally releases the connection whether the call returns a body,
			// returns null or throws.
			if (conn != null) conn.disconnect();
		}
	}
}
