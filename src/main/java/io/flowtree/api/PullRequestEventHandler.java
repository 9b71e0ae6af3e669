package io.flowtree.api;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.controller.ActiveJob;
import io.flowtree.controller.JobStatsStore;
import io.flowtree.controller.PendingJob;
import io.flowtree.jobs.JobCompletionEvent;
import io.flowtree.slack.NotifierRegistry;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.galbenia.io.ConsoleFeatures;

/**
 * Consumes a pull request closed/merged event for a workstream's branch and
 * cancels that workstream's in-flight jobs.
 *
 * <p>
 * The event names a repository and a {@code headBranch}; the branch is
 * resolved to a workstream, and only a workstream that matches the named
 * repository has its jobs cancelled. A resolution error is refused with an
 * {@code ok:false} response rather than ignored.
 * </p>
 *
 * <p>
 * Only jobs accepted strictly before the event's timestamp (or the current
 * instant, if the event carries none) are cancelled; jobs accepted after the
 * event are left untouched.
 * </p>
 */
public final class PullRequestEventHandler implements ConsoleFeatures {

	/** Stats store consulted for in-flight jobs of the resolved workstream. */
	private final JobStatsStore statsStore;

	/** Resolves an incoming {@code (headBranch, repoUrl)} to its workstream match or an error. */
	private final BiFunction<String, String, NotifierRegistry.BranchResolution> workstreamResolver;

	/** Receives each cancelled job's terminal record, or null. */
	private final BiConsumer<String, JobCompletionEvent> terminalEventSink;

	/**
	 * @param statsStore current job state, consulted for cancellation
	 * @param workstreamResolver resolves the payload to its workstream or an
	 *        error
	 * @param terminalEventSink receives each cancelled job's terminal record
	 *        (nullable)
	 */
	public PullRequestEventHandler(JobStatsStore statsStore,
								   BiFunction<String, String, NotifierRegistry.BranchResolution> workstreamResolver,
								   BiConsumer<String, JobCompletionEvent> terminalEventSink) {
		this.statsStore = statsStore;
		this.workstreamResolver = workstreamResolver;
		this.terminalEventSink = terminalEventSink;
	}

	/**
	 * Parses a request body and returns the JSON response body. Missing
	 * fields and resolution errors return {@code ok:false} responses.
	 *
	 * @param body raw JSON request body
	 * @return JSON response
	 */
	public String handleJson(String body) {
		if (body == null) {
			return "{\"ok\":false,\"error\":\"missing request body\"}";
		}

		String headBranch = JsonFieldExtractor.extractString(body, "headBranch");
		if (headBranch == null || headBranch.isEmpty()) {
			return "{\"ok\":false,\"error\":\"headBranch is required\"}";
		}
		String repoUrl = JsonFieldExtractor.extractString(body, "repoUrl");
		String prNumber = JsonFieldExtractor.extractString(body, "prNumber");
		boolean merged = JsonFieldExtractor.extractBoolean(body, "merged");
		// A missing or unparseable eventTime becomes null, which cancelInFlightJobs treats as the
		// current instant.
		Instant eventInstant = parseInstant(JsonFieldExtractor.extractString(body, "eventTime"));

		List<String> cancelled;
		try {
			// Only IllegalArgumentException becomes an ok:false response here. It is thrown for a
			// missing repoUrl or a resolution error.
			cancelled = cancelInFlightJobs(repoUrl, headBranch, prNumber, merged, eventInstant);
		} catch (IllegalArgumentException e) {
			// The message is escaped because it is spliced into a hand-built JSON string.
			return "{\"ok\":false,\"error\":\"" + JsonFieldExtractor.escapeJson(e.getMessage()) + "\"}";
		}

		StringBuilder json = new StringBuilder();
		json.append("{\"ok\":true,\"cancelled\":[");
		for (int i = 0; i < cancelled.size(); i++) {
			if (i > 0) json.append(",");
			json.append("\"").append(JsonFieldExtractor.escapeJson(cancelled.get(i))).append("\"");
		}
		// count always equals the array length, for example
		// {"ok":true,"cancelled":["a","b"],"count":2}.
		json.append("],\"count\":").append(cancelled.size());
		json.append("}");
		return json.toString();
	}

	/**
	 * Cancels the workstream's jobs accepted BEFORE the event; jobs accepted
	 * after the event are left untouched. Cancelled jobs are delivered through
	 * {@code terminalEventSink}.
	 *
	 * @param repoUrl repository URL named in the payload -- required; jobs in
	 *        other repositories are never cancelled
	 * @param headBranch branch name from the PR reference
	 * @param prNumber PR number, captured into each cancellation reason
	 * @param merged whether the PR was merged (else closed), captured into
	 *        each cancellation reason
	 * @param eventInstant when the event happened, or null to use now
	 * @return ids of the cancelled jobs
	 * @throws IllegalArgumentException if {@code repoUrl} is missing or the
	 *         branch resolves to an error
	 */
	public List<String> cancelInFlightJobs(String repoUrl, String headBranch,
										   String prNumber, boolean merged,
										   Instant eventInstant) {
		List<String> cancelled = new ArrayList<>();
		// With no store or no branch there is nothing to look up, so an empty list is returned
		// before repoUrl is even checked.
		if (statsStore == null || headBranch == null || headBranch.isEmpty()) {
			return cancelled;
		}
		if (repoUrl == null || repoUrl.isEmpty()) {
			throw new IllegalArgumentException("repoUrl is required: a terminal PR event "
					+ "cancels only the workstream that names the head repository");
		}
		Instant cutoff = eventInstant != null ? eventInstant : Instant.now();

		NotifierRegistry.BranchResolution resolution =
				workstreamResolver == null ? null
						: workstreamResolver.apply(headBranch, repoUrl);
		// A resolution error goes back to the caller instead of being treated as no match.
		if (resolution != null && resolution.error() != null) {
			warn("Terminal PR event on branch=" + headBranch + " not applied: " + resolution.error());
			throw new IllegalArgumentException(resolution.error());
		}
		// A resolved match is still ignored unless it names this repository, so a branch with the
		// same name in another repo cancels nothing.
		if (resolution == null || resolution.match() == null
				|| !resolution.match().matchesRepo(repoUrl)) {
			log("No workstream on branch=" + headBranch
					+ " names repoUrl=" + repoUrl + "; nothing to cancel");
			return cancelled;
		}
		String workstreamId = resolution.match().getWorkstreamId();

		String reason = reasonFor(prNumber, merged, headBranch);

		// An active job's acceptance time is its recorded submission time,
		// falling back to its start time when none was recorded.
		for (ActiveJob job : statsStore.getActiveJobs(workstreamId)) {
			if (job.jobId() == null) continue;
			Instant accepted = statsStore.getSubmittedAt(job.jobId());
			if (accepted == null) accepted = job.startedAt();
			// isBefore is strict, so a job accepted exactly at the cutoff is kept. A job with
			// neither a submission time nor a start time is never cancelled.
			if (accepted == null || !accepted.isBefore(cutoff)) continue;
			cancel(workstreamId, job.jobId(), job.description(), reason, cancelled);
		}
		for (PendingJob job : statsStore.getPendingJobs(workstreamId)) {
			// A pending job with no submission time cannot be placed before the cutoff, so it is
			// kept.
			if (job.jobId() == null || job.submittedAt() == null) continue;
			if (!job.submittedAt().isBefore(cutoff)) continue;
			cancel(workstreamId, job.jobId(), job.description(), reason, cancelled);
		}

		if (cancelled.isEmpty()) {
			log("Terminal PR event on branch=" + headBranch
					+ " (workstreamId=" + workstreamId + ") cancelled no jobs — none were in flight "
					+ "from before the event");
		}
		return cancelled;
	}

	private void cancel(String workstreamId, String jobId, String description,
						String reason, List<String> cancelled) {
		// The event is built first so that the same timestamp is written to the store and
		// delivered through the sink.
		JobCompletionEvent event =
				JobCompletionEvent.cancelled(jobId, description, reason);
		// Only a job that is still in flight is cancelled. A job that already
		// reached a terminal state is left untouched, and no record is
		// delivered through the sink.
		if (!statsStore.cancelIfInFlight(jobId, event.getTimestamp(), reason)) {
			log("Job reached a terminal state before it could be cancelled (jobId=" + jobId
					+ " workstreamId=" + workstreamId + "); leaving its record as it completed");
			return;
		}
		warn("Cancelling in-flight job (jobId=" + jobId + " workstreamId=" + workstreamId + "): " + reason);
		// The sink is optional. Without it the store is still updated and the id is still
		// returned.
		if (terminalEventSink != null) {
			terminalEventSink.accept(workstreamId, event);
		}
		cancelled.add(jobId);
	}

	/** Reason carried on the cancelled records this event produces. */
	static String reasonFor(String prNumber, boolean merged, String headBranch) {
		// For example, prNumber "12", merged, and branch "feature/x" give "pull request #12
		// merged; cancelling in-flight work on branch feature/x".
		String pr = prNumber == null || prNumber.isEmpty() ? "pull request" : "pull request #" + prNumber;
		return pr + " " + (merged ? "merged" : "closed")
				+ "; cancelling in-flight work on branch " + headBranch;
	}

	private Instant parseInstant(String value) {
		if (value == null || value.isEmpty()) return null;
		try {
			// Accepts ISO-8601 instant text. Anything else is logged and treated as absent.
			return Instant.parse(value);
		} catch (DateTimeParseException e) {
			warn("Unparseable eventTime '" + value + "' on PR event; using current instant");
			return null;
		}
	}
}
