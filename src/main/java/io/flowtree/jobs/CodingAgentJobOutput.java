/*
 * The output a coding-agent job hands to its output consumer when it ends: the job's status, the
 * commit it produced on which branch, the agent's final text, and what its sessions cost. The
 * container worker carries it out of the container as a ContainerWorkerResult line.
 */
package io.flowtree.jobs;

import org.galbenia.io.JobOutput;

/**
 * The result of one coding-agent job.
 */
public class CodingAgentJobOutput extends JobOutput {
	/** The job ended with its work committed (or nothing to commit, when no changes were required). */
	public static final String STATUS_SUCCESS = "SUCCESS";

	/** The job ended without completing its work. */
	public static final String STATUS_FAILED = "FAILED";

	private final String jobId;
	private final String status;
	private final String commitHash;
	private final String targetBranch;
	private final double costUsd;
	private final int numTurns;
	private final int sessions;

	/**
	 * @param taskId the task the job belongs to
	 * @param jobId the job's own id
	 * @param status {@link #STATUS_SUCCESS} or {@link #STATUS_FAILED}
	 * @param output the agent's final text, or a failure message
	 * @param commitHash the commit the job produced, or null
	 * @param targetBranch the branch it was committed on, or null
	 * @param costUsd the total cost of the job's sessions
	 * @param numTurns the total turns of the job's sessions
	 * @param sessions the number of agent sessions run
	 */
	public CodingAgentJobOutput(String taskId, String jobId, String status, String output, String commitHash,
								String targetBranch, double costUsd, int numTurns, int sessions) {
		super(taskId, output);
		this.jobId = jobId;
		this.status = status;
		this.commitHash = commitHash;
		this.targetBranch = targetBranch;
		this.costUsd = costUsd;
		this.numTurns = numTurns;
		this.sessions = sessions;
	}

	/** @return the job's own id */
	public String getJobId() { return jobId; }

	/** @return the status */
	public String getStatus() { return status; }

	/** @return whether the job succeeded */
	public boolean isSuccess() { return STATUS_SUCCESS.equals(status); }

	/** @return the produced commit, or null */
	public String getCommitHash() { return commitHash; }

	/** @return the branch committed on, or null */
	public String getTargetBranch() { return targetBranch; }

	/** @return the total cost in USD */
	public double getCostUsd() { return costUsd; }

	/** @return the total number of turns */
	public int getNumTurns() { return numTurns; }

	/** @return the number of agent sessions */
	public int getSessions() { return sessions; }
}
