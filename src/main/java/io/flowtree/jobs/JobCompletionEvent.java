/*
 * What the controller learns when a job ends: its id and description, its status, the commit and
 * branch it produced, the dependent repositories it pushed, and the pull requests opened for it.
 * Completion listeners and the auto-PR publisher read it; the publisher adds the pull request urls.
 */
package io.flowtree.jobs;

import java.util.ArrayList;
import java.util.List;

/**
 * The completion (or cancellation) of one job.
 */
public class JobCompletionEvent {
	/** The job finished. */
	public static final String STATUS_COMPLETED = "COMPLETED";
	/** The job failed. */
	public static final String STATUS_FAILED = "FAILED";
	/** The job was cancelled. */
	public static final String STATUS_CANCELLED = "CANCELLED";

	private final String jobId;
	private final String description;
	private final String status;
	private final String message;
	private final long timestamp;
	private String targetBranch;
	private String commitHash;
	private String pullRequestUrl;
	private List<DependentRepoPush> dependentRepoPushes = List.of();
	private List<String> companionPullRequestUrls;

	/**
	 * @param jobId the job id
	 * @param description the job's description
	 * @param status one of the STATUS constants
	 * @param message a note on the outcome, or null
	 */
	public JobCompletionEvent(String jobId, String description, String status, String message) {
		this.jobId = jobId;
		this.description = description;
		this.status = status;
		this.message = message;
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * @param jobId the job id
	 * @param description the job's description
	 * @param reason why it was cancelled
	 * @return a cancellation event stamped now
	 */
	public static JobCompletionEvent cancelled(String jobId, String description, String reason) {
		return new JobCompletionEvent(jobId, description, STATUS_CANCELLED, reason);
	}

	/**
	 * Builds the completion event of a job's output.
	 *
	 * @param output the job's output
	 * @param description the job's description
	 * @return the event, under the job's task id, which the controller knows the job by
	 */
	public static JobCompletionEvent completed(CodingAgentJobOutput output, String description) {
		JobCompletionEvent event = new JobCompletionEvent(output.getTaskId(), description,
				output.isSuccess() ? STATUS_COMPLETED : STATUS_FAILED, output.getOutput());
		event.targetBranch = output.getTargetBranch();
		event.commitHash = output.getCommitHash();
		return event;
	}

	/** @return the job id */
	public String getJobId() { return jobId; }

	/** @return the description */
	public String getDescription() { return description; }

	/** @return the status */
	public String getStatus() { return status; }

	/** @return the note on the outcome, or null */
	public String getMessage() { return message; }

	/** @return when the event was made, in epoch milliseconds */
	public long getTimestamp() { return timestamp; }

	/** @return the branch the job committed on, or null */
	public String getTargetBranch() { return targetBranch; }

	/** @return the job's commit, or null */
	public String getCommitHash() { return commitHash; }

	/** @return the primary pull request url, or null */
	public String getPullRequestUrl() { return pullRequestUrl; }

	/** @return the dependent repositories the job pushed; never null */
	public List<DependentRepoPush> getDependentRepoPushes() { return dependentRepoPushes; }

	/** @return the companion pull request urls, or null when none were published */
	public List<String> getCompanionPullRequestUrls() { return companionPullRequestUrls; }

	/**
	 * @param branch the branch committed on
	 * @param commit the commit
	 * @return this event
	 */
	public JobCompletionEvent withCommit(String branch, String commit) {
		this.targetBranch = branch;
		this.commitHash = commit;
		return this;
	}

	/**
	 * @param pushes the dependent repositories pushed
	 * @return this event
	 */
	public JobCompletionEvent withDependentRepoPushes(List<DependentRepoPush> pushes) {
		this.dependentRepoPushes = pushes == null ? List.of() : List.copyOf(pushes);
		return this;
	}

	/**
	 * @param url the primary pull request url
	 * @return this event
	 */
	public JobCompletionEvent withPullRequestUrl(String url) {
		this.pullRequestUrl = url;
		return this;
	}

	/**
	 * @param urls the companion pull request urls
	 * @return this event
	 */
	public JobCompletionEvent withCompanionPullRequestUrls(List<String> urls) {
		this.companionPullRequestUrls = urls == null ? null : new ArrayList<>(urls);
		return this;
	}
}
