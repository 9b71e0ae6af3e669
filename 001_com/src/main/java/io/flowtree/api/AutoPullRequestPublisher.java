package io.flowtree.api;

import io.flowtree.github.GitHubProxyHandler;
import io.flowtree.github.PullRequest;
import io.flowtree.jobs.DependentRepoPush;
import io.flowtree.jobs.JobCompletionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galbenia.io.ConsoleFeatures;

/**
 * Opens the pull request for a job dispatched with "auto create PR" enabled,
 * once the job completes, and opens a companion pull request on each
 * {@link DependentRepoPush} too -- or warns that the dependent-repo work is
 * unreviewed when no PR was requested.
 *
 * <p>
 * Owns the {@code autoCreatePrJobs} tracking map: each job whose factory
 * enabled the feature is registered ({@link #register}), and
 * {@link #publish} consumes that entry when the job completes.
 * </p>
 */
final class AutoPullRequestPublisher implements ConsoleFeatures {
	private final GitHubProxyHandler github;

	/**
	 * Jobs dispatched with "auto create PR" enabled, keyed by job id. Holds
	 * only the repo/PR fields needed after dispatch.
	 */
	private final Map<String, AutoPrContext> autoCreatePrJobs = new ConcurrentHashMap<>();

	/** Creates a publisher. */
	AutoPullRequestPublisher(GitHubProxyHandler github) {
		this.github = github;
	}

	/**
	 * Records a dispatched job as requesting automatic pull-request creation
	 * on completion.
	 *
	 * @param taskId The job id
	 * @param context The PR-relevant factory fields, snapshotted at dispatch
	 */
	void register(String taskId, AutoPrContext context) {
		if (taskId != null && context != null) {
			autoCreatePrJobs.put(taskId, context);
		}
	}

	/**
	 * Forgets a registered job, e.g. one whose dispatch did not go ahead.
	 *
	 * @param taskId The job's id, or {@code null}
	 */
	void discard(String taskId) {
		if (taskId != null) {
			autoCreatePrJobs.remove(taskId);
		}
	}

	/**
	 * Publishes the pull requests owed for {@code event}: opens the primary PR
	 * when one was requested, opens companion PRs for every
	 * {@link DependentRepoPush}, or warns (and opens no PR) when dependent-repo
	 * work exists but no PR was requested at all. The published PR URLs are
	 * written back onto {@code event}.
	 *
	 * @param event The job's completion record
	 */
	void publish(JobCompletionEvent event) {
		// remove rather than get, so each job's context is consumed once. A second completion
		// event for the same id is treated as if no PR had been requested.
		AutoPrContext prCtx = event.getJobId() != null ? autoCreatePrJobs.remove(event.getJobId()) : null;

		String primaryOwnerRepo = null;
		String primaryToken = null;
		if (prCtx != null) {
			// An explicit org wins; otherwise it is derived from the primary repo URL. The token
			// and owner/repo resolved here are reused both for the primary PR and for commenting
			// on it from each companion.
			String org = prCtx.githubOrg != null && !prCtx.githubOrg.isEmpty()
					? prCtx.githubOrg
					: GitHubProxyHandler.extractOrgFromRepoUrl(prCtx.repoUrl);
			primaryToken = github.resolveGithubToken(org);
			primaryOwnerRepo = GitHubProxyHandler.extractOwnerRepo(prCtx.repoUrl);
		}

		// Only open the primary PR when the job pushed a branch and no PR exists yet.
		if (prCtx != null && event.getTargetBranch() != null && event.getPullRequestUrl() == null) {
			openPrimaryPullRequest(event, prCtx, primaryOwnerRepo, primaryToken);
		}

		// Dependent-repo commits need a companion PR, or at least a warning
		// when no PR was requested for this job.
		List<DependentRepoPush> pushes = event.getDependentRepoPushes();
		if (pushes.isEmpty()) {
			return;
		}
		if (prCtx == null) {
			warn("Dependent-repo commits are unreviewed -- no pull request was requested for this job, so no companion pull request was opened: "
					+ DependentRepoPush.describe(pushes));
			return;
		}

		// Read after openPrimaryPullRequest, which may have just set it, so companions link to a
		// primary PR opened in this same call.
		String primaryUrl = event.getPullRequestUrl();
		List<String> companionUrls = new ArrayList<>();
		for (DependentRepoPush push : pushes) {
			String companion = publishCompanion(push, prCtx, primaryUrl, primaryOwnerRepo, primaryToken);
			if (companion != null) {
				companionUrls.add(companion);
			}
		}
		// Only companions that were opened or reused are recorded. Failures are skipped, so the
		// list can be shorter than pushes, or empty.
		event.withCompanionPullRequestUrls(companionUrls);
	}

	/** Opens the primary repo's pull request from the job's commit, or its target branch if no commit hash is known. */
	private void openPrimaryPullRequest(JobCompletionEvent event, AutoPrContext prCtx,
										String ownerRepo, String token) {
		if (token == null) {
			log("Cannot auto-create PR: no GitHub token available for the primary repo " + prCtx.repoUrl);
			return;
		}
		if (ownerRepo == null) {
			log("Cannot auto-create PR: unable to extract owner/repo from " + prCtx.repoUrl);
			return;
		}
		String base = prCtx.baseBranch != null ? prCtx.baseBranch : "master";
		// The exact commit is preferred. The branch name is used only when no hash was recorded.
		String commitRef = event.getCommitHash() != null ? event.getCommitHash() : event.getTargetBranch();
		String prUrl = github.createPullRequestFromCommit(ownerRepo, event.getTargetBranch(), base,
				commitRef, prCtx.description, prCtx.draft, token);
		if (prUrl != null) {
			event.withPullRequestUrl(prUrl);
		}
	}

	/** Opens (or reuses and refreshes) one companion pull request for a dependent-repo push. */
	private String publishCompanion(DependentRepoPush push, AutoPrContext prCtx,
									String primaryUrl, String primaryOwnerRepo, String primaryToken) {
		// Each dependent repo resolves a token from its own org, which can differ from the primary
		// repo's org.
		String org = GitHubProxyHandler.extractOrgFromRepoUrl(push.repoUrl());
		String token = github.resolveGithubToken(org);
		if (token == null) {
			warn("No GitHub token for dependent-repo org '" + org + "'; cannot open a companion PR for "
					+ push.repoUrl());
			return null;
		}

		String ownerRepo = GitHubProxyHandler.extractOwnerRepo(push.repoUrl());
		if (ownerRepo == null) {
			warn("Cannot open a companion PR: unable to extract owner/repo from " + push.repoUrl());
			return null;
		}

		String defaultBranch = github.fetchDefaultBranch(ownerRepo, token);
		if (defaultBranch == null) {
			defaultBranch = "master";
		}
		// Only open a companion PR when the push branch differs from the
		// default branch and has commits beyond it.
		if (defaultBranch.equals(push.branch())
				|| !github.isAhead(ownerRepo, defaultBranch, push.branch(), token)) {
			log("Dependent repo " + ownerRepo + " branch " + push.branch()
					+ " is not ahead of " + defaultBranch + "; no companion PR");
			return null;
		}

		// Empty when no primary PR exists, so the companion body carries no link to one.
		String suffix = primaryUrl != null
				? "Companion to the primary pull request: " + primaryUrl : "";

		// An open PR already exists for this branch -- refresh it rather than
		// opening a second one.
		PullRequest existing = github.findOpenPullRequest(ownerRepo, push.branch());
		if (existing != null) {
			log("Reusing open companion PR for " + ownerRepo + " branch " + push.branch());
			github.refreshPullRequestFromCommit(ownerRepo, existing, push.commitHash(),
					prCtx.description, suffix, token);
			// A reused PR's URL is returned like a new one, but on this path no cross-reference
			// comment is posted on the primary PR.
			return existing.htmlUrl();
		}

		String companionUrl = github.createPullRequestFromCommit(ownerRepo, push.branch(), defaultBranch,
				push.commitHash(), prCtx.description, prCtx.draft, token, suffix);
		if (companionUrl == null) {
			return null;
		}

		// Comment on the primary PR so it points at the companion.
		if (primaryUrl != null && primaryOwnerRepo != null && primaryToken != null) {
			// Only a positive number is treated as a PR number. Otherwise the comment is skipped
			// and the companion URL is still returned.
			int number = PullRequest.numberFromUrl(primaryUrl);
			if (number > 0) {
				github.commentOnPullRequest(primaryOwnerRepo, number,
						"Companion pull request opened in " + ownerRepo + ": " + companionUrl
								+ "\n\nBoth pull requests must merge together.", primaryToken);
			}
		}
		return companionUrl;
	}
}
