/*
 * Holds one ledger row as an immutable record and derives everything time-dependent from
 * submittedAt and a caller-supplied now. age feeds isLost, isLost feeds derivedState, and toJson
 * combines all three into one JSON line. As a result, the same row read at two moments can report
 * different states without being rewritten.
 */
package io.flowtree.controller;

import io.flowtree.JsonFieldExtractor;

import java.time.Duration;
import java.time.Instant;

/**
 * One row of the controller's pending-job ledger: a job the controller has accepted
 * but has not yet heard the outcome of.
 *
 * <p>Whether a row is {@link #isLost lost} is never stored. It is a property of the
 * clock, so it is evaluated at read time.</p>
 *
 * @param jobId          The job that was accepted
 * @param workstreamId   The workstream the job belongs to, or null for a job submitted
 *                       without one
 * @param submittedAt    When the controller accepted the job, or null when unknown
 * @param submittedBy    Who submitted the job, or null
 * @param requiredLabels The job's declared {@code requiredLabels}, or null when it has none
 * @param description    The job's work description, or null when none was declared
 */
public record PendingJob(
		String jobId,
		String workstreamId,
		Instant submittedAt,
		String submittedBy,
		String requiredLabels,
		String description
) {

	/** The state name for a job that has been accepted and has not yet been heard back from. */
	public static final String SUBMITTED = "SUBMITTED";

	/** The state name for a job that has been pending longer than the lost threshold. */
	public static final String LOST = "LOST";

	/** The default age past which a submitted job is presumed not to be running. */
	public static final Duration DEFAULT_LOST_THRESHOLD = Duration.ofHours(3);

	/**
	 * How long the job has been waiting, measured from when the controller accepted it.
	 *
	 * @param now The moment to measure against
	 * @return The age; {@link Duration#ZERO} when the row has no timestamp
	 */
	public Duration age(Instant now) {
		// A row with no timestamp ages as zero, so it is never lost under any threshold. A now
		// earlier than submittedAt gives a negative Duration, which also never exceeds a positive
		// threshold.
		return submittedAt == null ? Duration.ZERO : Duration.between(submittedAt, now);
	}

	/**
	 * Whether the job has been waiting longer than the threshold. A null or non-positive
	 * threshold makes nothing lost.
	 *
	 * @param lostThreshold How long a job may wait before it is reported
	 * @param now           The moment to measure against
	 * @return true when the job is older than the threshold
	 */
	public boolean isLost(Duration lostThreshold, Instant now) {
		// The threshold is checked before comparing, so a zero threshold cannot make every row
		// with a positive age lost.
		if (lostThreshold == null || lostThreshold.isNegative() || lostThreshold.isZero()) {
			return false;
		}
		// The comparison is strictly greater. With a 3-hour threshold, an age of exactly 3h stays
		// SUBMITTED, and 3h plus one second becomes LOST.
		return age(now).compareTo(lostThreshold) > 0;
	}

	/**
	 * The state this row represents at a given moment.
	 *
	 * @param lostThreshold How long a job may be pending before it is lost
	 * @param now           The moment to measure against
	 * @return {@link #LOST} when past the threshold, otherwise {@link #SUBMITTED}
	 */
	public String derivedState(Duration lostThreshold, Instant now) {
		return isLost(lostThreshold, now) ? LOST : SUBMITTED;
	}

	/**
	 * Renders the row as a JSON object. Optional fields are omitted rather than
	 * emitted as nulls.
	 *
	 * @param now           The moment to measure the age against
	 * @param lostThreshold How long a job may be pending before it is lost; null omits the state
	 * @return A single-line JSON object
	 */
	public String toJson(Instant now, Duration lostThreshold) {
		StringBuilder json = new StringBuilder("{");
		// jobId and workstreamId are always written, unlike the optional fields below.
		json.append("\"jobId\":\"").append(JsonFieldExtractor.escapeJson(jobId)).append("\"");
		json.append(",\"workstreamId\":\"").append(JsonFieldExtractor.escapeJson(workstreamId)).append("\"");

		if (submittedAt != null) {
			// Instant.toString gives ISO-8601 in UTC, which contains no characters that need
			// escaping.
			json.append(",\"submittedAt\":\"").append(submittedAt).append("\"");
		}
		// Always present, in whole seconds, so a row without submittedAt reports 0.
		json.append(",\"ageSeconds\":").append(age(now).getSeconds());

		if (submittedBy != null && !submittedBy.isEmpty()) {
			json.append(",\"submittedBy\":\"").append(JsonFieldExtractor.escapeJson(submittedBy)).append("\"");
		}
		if (requiredLabels != null && !requiredLabels.isEmpty()) {
			json.append(",\"requiredLabels\":\"").append(JsonFieldExtractor.escapeJson(requiredLabels)).append("\"");
		}
		// The state depends on the threshold, so a caller that passes none gets a row without a
		// state rather than a guessed one.
		if (lostThreshold != null) {
			json.append(",\"state\":\"").append(derivedState(lostThreshold, now)).append("\"");
		}
		// Unlike submittedBy and requiredLabels, an empty description is still written, as an
		// empty string.
		if (description != null) {
			json.append(",\"description\":\"").append(JsonFieldExtractor.escapeJson(description)).append("\"");
		}

		return json.append("}").toString();
	}
}
