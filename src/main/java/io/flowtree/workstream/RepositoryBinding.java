/*
 * Holds a repository URL, its dependent repository URLs and a settled-CI trigger, all set through
 * setters and null until set. Matching goes through RepositoryUrl identity, so differently written
 * URLs for one repository still match. startSettledCi runs the trigger for this repository first,
 * resolving the token from the given org. It then runs the trigger for each dependent that has an
 * open pull request on the same branch, resolving that token from the dependent's own URL.
 */
package io.flowtree.workstream;

import io.flowtree.git.RepositoryUrl;
import io.flowtree.github.CiTrigger;
import io.flowtree.github.GitHubProxyHandler;

import java.util.List;

import org.galbenia.io.ConsoleFeatures;

/**
 * The repository facts the proxy acts on: the repository URL, its dependent
 * repositories and the trigger used to start settled CI.
 */
final class RepositoryBinding implements ConsoleFeatures {
	private String repoUrl;

	private List<String> dependentRepos;

	private CiTrigger settledCiTrigger;

	String getRepoUrl() { return repoUrl; }

	void setRepoUrl(String repoUrl) { this.repoUrl = repoUrl; }

	/**
	 * Compares by repository identity rather than by raw string equality.
	 * @param repoUrl the repository URL to compare, or {@code null}
	 * @return true when both URLs name the same repository
	 */
	boolean matchesRepo(String repoUrl) {
		return new RepositoryUrl(this.repoUrl).isSameRepository(new RepositoryUrl(repoUrl));
	}

	List<String> getDependentRepos() { return dependentRepos; }

	void setDependentRepos(List<String> dependentRepos) { this.dependentRepos = dependentRepos; }

	/**
	 * Whether the given repository is one of the dependent repositories.
	 * @param repoUrl the repository URL to look for
	 * @return true when a dependent repository names the same repository
	 */
	boolean dependsOnRepo(String repoUrl) {
		// Null or empty inputs return false before any RepositoryUrl is built, so an unset list
		// never matches.
		if (dependentRepos == null || dependentRepos.isEmpty() || repoUrl == null || repoUrl.isEmpty()) return false;
		for (String dependent : dependentRepos) {
			// The first identity match returns, so duplicate entries in the list change nothing.
			if (new RepositoryUrl(dependent).isSameRepository(new RepositoryUrl(repoUrl))) return true;
		}
		return false;
	}

	CiTrigger getSettledCiTrigger() { return settledCiTrigger; }

	void setSettledCiTrigger(CiTrigger settledCiTrigger) { this.settledCiTrigger = settledCiTrigger; }

	/**
	 * Starts settled CI for the branch in this repository, and in each dependent
	 * repository that has an open pull request for the same branch.
	 * @param github current GitHub token source
	 * @param githubOrg the org used to resolve the token, or null to derive it from the repository URL
	 * @param baseBranch the base branch, {@code master} when null
	 * @param branch the branch whose CI is run
	 * @return the trigger outcome for this repository, or null when no trigger exists
	 *         or the branch is empty or the base branch
	 */
	CiTrigger.Outcome startSettledCi(GitHubProxyHandler github, String githubOrg, String baseBranch, String branch) {
		if (settledCiTrigger == null) return null;
		// A null base branch falls back to master. For example, branch "master" with a null base
		// returns null, while branch "master" with base "main" goes on to start CI.
		if (branch == null || branch.isEmpty() || branch.equals(baseBranch != null ? baseBranch : "master")) return null;

		// The primary outcome is computed before any dependent is started, and the dependents'
		// outcomes are discarded.
		CiTrigger.Outcome primary = startSettledCiForRepo(github, repoUrl, githubOrg, branch);
		if (dependentRepos != null) {
			for (String dependent : dependentRepos) {
				startSettledCiForDependent(github, dependent, branch);
			}
		}
		return primary;
	}

	private CiTrigger.Outcome startSettledCiForRepo(GitHubProxyHandler github, String repoUrl,
										 String githubOrg, String branch) {
		String ownerRepo = GitHubProxyHandler.extractOwnerRepo(repoUrl);
		if (ownerRepo == null) return null;
		// An empty org is treated like null and falls back to the org taken from the repository
		// URL.
		String org = githubOrg != null && !githubOrg.isEmpty() ? githubOrg : GitHubProxyHandler.extractOrgFromRepoUrl(repoUrl);
		String token = github.resolveGithubToken(org);
		// Without a token the trigger is never called; the warning records which org lacked one
		// and null is returned.
		if (token == null) {
			warn("Settled CI " + settledCiTrigger.spec() + " for " + ownerRepo + " " + branch +
					" not started: no GitHub token is configured for " + org);
			return null;
		}
		return settledCiTrigger.start(github, ownerRepo, branch, token);
	}

	private void startSettledCiForDependent(GitHubProxyHandler github, String dependentRepoUrl, String branch) {
		String ownerRepo = GitHubProxyHandler.extractOwnerRepo(dependentRepoUrl);
		// A URL from which no owner/repo can be extracted is skipped without a warning.
		if (ownerRepo == null) return;

		// Only dependents with an open pull request for the branch are started
		if (github.findOpenPullRequest(ownerRepo, branch) == null) return;

		// Passing a null org makes the token resolve from the dependent's own URL rather than the
		// caller's org.
		startSettledCiForRepo(github, dependentRepoUrl, null, branch);
	}
}
