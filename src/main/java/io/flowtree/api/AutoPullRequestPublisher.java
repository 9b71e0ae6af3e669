/*
 * Carries a job's pull-request publication from dispatch to completion. register stores
 * request-time context per job id, discard drops it, and publish consumes it when the completion
 * event arrives. publish resolves the primary repository and token, opens the primary pull request
 * if one is still needed, then opens or refreshes one companion per dependent-repo push and links
 * new companions back to the primary. Results are written back by mutating the completion event.
 * The context map is concurrent, so registration and completion may run on different threads.
 */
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
 * Owns the server's pull-request workflow: retains the request-time
 * {@link AutoPrContext} for jobs that asked for an automatically created pull
 * request, retires it once the job completes, opens the primary pull request through
 * the GitHub proxy, and opens a companion pull request in every
 * {@link io.flowtree.jobs.DependentRepoPush dependent repository} the agent pushed to.
 *
 * <p>A companion pull request is only opened when the pushed branch is
 * {@link GitHubProxyHandler#isAhead ahead of} the dependent repository's default
 * branch; otherwise the repository is logged and skipped.</p>
 */
final class AutoPullRequestPublisher implements ConsoleFeatures {
    /**
     * Description used for companion pull requests when no request-time context
     * was retained for the job.
     */
    private static final String DEFAULT_COMPANION_DESCRIPTION = "Dependent-repo companion change";

    /** GitHub operations, shared with the proxy endpoints. */
    private final GitHubProxyHandler github;

    /**
     * Request-time context for jobs whose pull request has not yet been opened,
     * keyed by job id. Dropped once {@link #publish} handles the job's completion.
     */
    private final Map<String, AutoPrContext> autoCreatePrJobs = new ConcurrentHashMap<>();

    /**
     * Creates the publisher.
     *
     * @param github the shared GitHub proxy handler; never null
     */
    AutoPullRequestPublisher(GitHubProxyHandler github) {
        this.github = github;
    }

    /**
     * Retains {@code context} under {@code taskId} until the job completes.
     * Calls with a null {@code taskId} or context are ignored.
     *
     * @param taskId the dispatch task id; may be null
     * @param context the publication context to retain; may be null
     */
    void register(String taskId, AutoPrContext context) {
        if (taskId == null || context == null) return;
        // A later registration under the same id replaces the earlier context.
        autoCreatePrJobs.put(taskId, context);
    }

    /**
     * Discards any retained publication context for {@code taskId}. A no-op when
     * {@code taskId} is null or has no retained context.
     *
     * @param taskId the task id to forget; may be null
     */
    void discard(String taskId) {
        if (taskId != null) {
            autoCreatePrJobs.remove(taskId);
        }
    }

    /**
     * Publishes the pull requests implied by a completed job: the primary pull
     * request, when the request asked for one, and a companion for each
     * dependent-repo push. Resolved companion URLs are attached to {@code event}
     * through {@link JobCompletionEvent#withCompanionPullRequestUrls(List)}.
     *
     * <p>The retained publication context for the job is removed here.</p>
     *
     * @param event the completion event being enriched in place
     */
    void publish(JobCompletionEvent event) {
        // Removing instead of reading makes the context single-use: a second completion event for
        // the same job finds nothing and is handled as if no pull request had been requested.
        AutoPrContext prCtx = event.getJobId() != null
                ? autoCreatePrJobs.remove(event.getJobId()) : null;

        String primaryOwnerRepo = null;
        String primaryToken = null;
        if (prCtx != null) {
            // An explicit org on the context wins. A null or empty org falls back to the one
            // parsed from the repository url, and the token is resolved for whichever org results.
            String org = prCtx.githubOrg != null && !prCtx.githubOrg.isEmpty()
                    ? prCtx.githubOrg
                    : GitHubProxyHandler.extractOrgFromRepoUrl(prCtx.repoUrl);
            primaryToken = github.resolveGithubToken(org);
            primaryOwnerRepo = GitHubProxyHandler.extractOwnerRepo(prCtx.repoUrl);
        } else if (event.getPullRequestUrl() != null) {
            primaryOwnerRepo = PullRequest.ownerRepoFromUrl(event.getPullRequestUrl());
            if (primaryOwnerRepo != null) {
                primaryToken = github.resolveGithubToken(
                        GitHubProxyHandler.extractOrgFromRepoUrl("https://github.com/" + primaryOwnerRepo));
            }
        }

        // The primary pull request is opened only when the job asked for one, produced a target
        // branch, and the event does not already carry a url.
        if (prCtx != null && event.getTargetBranch() != null && event.getPullRequestUrl() == null) {
            openPrimaryPullRequest(event, prCtx, primaryOwnerRepo, primaryToken);
        }

        List<DependentRepoPush> pushes = event.getDependentRepoPushes();
        // With no dependent pushes the method returns before withCompanionPullRequestUrls, so the
        // event is given no companion list at all, not an empty one.
        if (pushes.isEmpty()) return;

        String description = prCtx != null
                ? prCtx.description : DEFAULT_COMPANION_DESCRIPTION;
        // Without a context, companions use the default description and are never drafts.
        boolean draft = prCtx != null && prCtx.draft;
        // Read after openPrimaryPullRequest, so a primary pull request opened just above is the
        // one companions link to.
        String primaryUrl = event.getPullRequestUrl();

        List<String> companionUrls = new ArrayList<>();
        // Each push is handled on its own. A declined or failed companion adds no entry, so the
        // url list can be shorter than the push list.
        for (DependentRepoPush push : pushes) {
            String companion = publishCompanion(push, description, draft,
                    primaryUrl, primaryOwnerRepo, primaryToken);
            if (companion != null) {
                companionUrls.add(companion);
            }
        }

        event.withCompanionPullRequestUrls(companionUrls);
    }

    /**
     * Opens the primary pull request for a completed job, recording the resulting
     * url on {@code event}. Does nothing when a token or the primary owner/repo
     * cannot be resolved — the failure is logged and the job still completes.
     *
     * @param event the completion event; gains the pull-request url on success
     * @param prCtx the request-time publication context
     * @param ownerRepo the primary {@code owner/repo}, or null when unresolved
     * @param token the primary repository's token, or null when none is configured
     */
    private void openPrimaryPullRequest(JobCompletionEvent event,
                                        AutoPrContext prCtx,
                                        String ownerRepo, String token) {
        // Both checks only log and return, so a missing token or an unparseable repo leaves the
        // event without a url but never fails the completion.
        if (token == null) {
            log("Cannot auto-create PR: no GitHub token available for the primary repo " + prCtx.repoUrl);
            return;
        }
        if (ownerRepo == null) {
            log("Cannot auto-create PR: unable to extract owner/repo from " + prCtx.repoUrl);
            return;
        }

        // Example: a context with a null base branch and an event with a commit hash opens against
        // master from that commit. Without a hash, the target branch name itself is used as the
        // ref.
        String base = prCtx.baseBranch != null ? prCtx.baseBranch : "master";
        String commitRef = event.getCommitHash() != null ? event.getCommitHash() : event.getTargetBranch();
        String prUrl = github.createPullRequestFromCommit(
                ownerRepo, event.getTargetBranch(), base,
                commitRef, prCtx.description, prCtx.draft, token);
        if (prUrl != null) {
            event.withPullRequestUrl(prUrl);
        }
    }

    /**
     * Opens a companion pull request in one dependent repository, or declines to
     * do so when the pushed branch is the default branch or is not ahead of it.
     * A repository without a token or that cannot be resolved to an owner/repo is
     * likewise skipped.
     *
     * <p>When a pull request is already open on the pushed branch, it is refreshed
     * in place from the pushed commit, {@code description} and the primary pull
     * request's link, and its url is returned.</p>
     *
     * @param push the dependent-repo push to publish
     * @param description the pull-request description
     * @param draft whether a created pull request should be opened as a draft
     * @param primaryUrl the primary pull request's url, or null when none was opened
     * @param primaryOwnerRepo the primary {@code owner/repo}, or null
     * @param primaryToken the primary repository's token, used to link the primary
     *                     pull request back to the companion; may be null
     * @return the companion pull request's url, or null when none was created
     */
    private String publishCompanion(DependentRepoPush push,
                                    String description, boolean draft,
                                    String primaryUrl, String primaryOwnerRepo,
                                    String primaryToken) {
        // The token is resolved for the dependent repository's own org, which can differ from the
        // primary repository's org.
        String org = GitHubProxyHandler.extractOrgFromRepoUrl(push.repoUrl());
        String token = github.resolveGithubToken(org);
        if (token == null) {
            warn("No GitHub token for dependent-repo org '" + org + "'; "
                    + "cannot open a companion PR for " + push.repoUrl());
            return null;
        }

        String ownerRepo = GitHubProxyHandler.extractOwnerRepo(push.repoUrl());
        if (ownerRepo == null) {
            warn("Cannot open a companion PR: unable to extract owner/repo from "
                    + push.repoUrl());
            return null;
        }

        String defaultBranch = github.fetchDefaultBranch(ownerRepo, token);
        // When the default-branch lookup returns null, master is used both for the ahead check and
        // as the pull-request base.
        if (defaultBranch == null) defaultBranch = "master";
        // When the pushed branch is the default branch itself, the check short-circuits and
        // isAhead is never called.
        if (defaultBranch.equals(push.branch())
                || !github.isAhead(ownerRepo, defaultBranch, push.branch(), token)) {
            log("Dependent repo " + ownerRepo + " branch " + push.branch()
                    + " is not ahead of " + defaultBranch
                    + "; no companion PR");
            return null;
        }

        // The body is empty when no primary pull request exists, so the companion then carries no
        // link.
        String body = primaryUrl != null
                ? "Companion to the primary pull request: " + primaryUrl
                : "";

        // A pull request for this branch is already open: refresh it to describe
        // the commit that was just published.
        PullRequest existing = github.findOpenPullRequest(ownerRepo, push.branch());
        // A reused pull request returns here, before the back-link block. The primary is therefore
        // commented on only when a companion is newly created.
        if (existing != null) {
            log("Reusing open companion PR for " + ownerRepo + " branch " + push.branch());
            github.refreshPullRequestFromCommit(
                    ownerRepo, existing, push.commitHash(), description, body, token);
            return existing.htmlUrl();
        }

        String companionUrl = github.createPullRequestFromCommit(
                ownerRepo, push.branch(), defaultBranch,
                push.commitHash(), description, draft, token, body);
        // A null url from creation means no companion, and no comment is posted on the primary.
        if (companionUrl == null) {
            return null;
        }

        // Link the primary pull request back to its companion.
        if (primaryUrl != null && primaryOwnerRepo != null && primaryToken != null) {
            // Only a positive number is used; any other result skips the back-link comment.
            int primaryNumber = PullRequest.numberFromUrl(primaryUrl);
            if (primaryNumber > 0) {
                github.commentOnPullRequest(primaryOwnerRepo, primaryNumber,
                        "Companion pull request opened in " + ownerRepo
                                + ": " + companionUrl
                                + "\n\nBoth pull requests must merge together.",
                        primaryToken);
            }
        }
        return companionUrl;
    }
}
