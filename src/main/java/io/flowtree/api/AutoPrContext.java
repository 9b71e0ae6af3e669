package io.flowtree.api;

import io.flowtree.jobs.CodingAgentJobFactory;

/**
 * Snapshot of the repo and PR-request fields on a {@link CodingAgentJobFactory}
 * that {@link AutoPullRequestPublisher} needs to open a pull request once the
 * job's commit lands, independent of the factory itself.
 */
final class AutoPrContext {
	/** URL of the primary repository the job pushed to. */
	final String repoUrl;
	/** Branch the auto-created PR should target. */
	final String baseBranch;
	/** GitHub organization used to resolve an access token for the PR. */
	final String githubOrg;
	/** PR title/description, falling back to "Job {taskId}" when none was set. */
	final String description;
	/** Whether the auto-created PR should be opened in draft state. */
	final boolean draft;

	/** @see #forJob */
	AutoPrContext(String repoUrl, String baseBranch, String githubOrg,
				  String description, boolean draft) {
		this.repoUrl = repoUrl;
		this.baseBranch = baseBranch;
		this.githubOrg = githubOrg;
		this.description = description;
		this.draft = draft;
	}

	/**
	 * Extracts the PR-relevant fields from a dispatched factory.
	 *
	 * @param factory The factory whose fields are snapshotted
	 * @param githubOrg The organization used to resolve a token, or
	 *        {@code null}/empty to derive it from the repo URL
	 * @param draft Whether the PR was requested in draft state
	 * @return The snapshot
	 */
	static AutoPrContext forJob(CodingAgentJobFactory factory, String githubOrg,
								boolean draft) {
		String description = factory.getDescription();
		// A description of only whitespace counts as missing. A task id of 42 gives "Job 42".
		if (description == null || description.isBlank()) {
			description = "Job " + factory.getTaskId();
		}
		// githubOrg is stored as given, even when null or empty. The publisher then derives the
		// org from repoUrl.
		return new AutoPrContext(factory.getRepoUrl(), factory.getBaseBranch(), githubOrg,
				description, draft);
	}
}
