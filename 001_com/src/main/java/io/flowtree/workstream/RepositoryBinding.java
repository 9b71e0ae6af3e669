/*
 * Holds one bound repository's URL, the repositories it depends on and an optional CI trigger, and
 * decides whether a settled-CI run may start for a branch. Repository comparisons go through
 * RepositoryUrl rather than raw string equality. startSettledCi returns null whenever it declines
 * to start, and otherwise returns the trigger's own outcome.
 */
package io.flowtree.workstream;

import io.flowtree.git.RepositoryUrl;
import io.flowtree.github.CiTrigger;
import io.flowtree.github.GitHubProxyHandler;

import java.util.List;

import org.galbenia.io.ConsoleFeatures;

/**
 * One bound repository: repo URL, dependency edges, and the optional
 * settled-CI trigger.
 *
 * <p>A binding is also a {@link ConsoleFeatures} so it does its own
 * settled-CI logging.</p>
 */
final class RepositoryBinding implements ConsoleFeatures {
	private String repoUrl;
	private List<String> dependentRepos;
	private CiTrigger settledCiTrigger;

	String getRepoUrl() { return repoUrl; }

	void setRepoUrl(String repoUrl) { this.repoUrl = repoUrl; }

	boolean matchesRepo(String repoUrl) {
		return new RepositoryUrl(this.repoUrl).isSameRepository(new RepositoryUrl(repoUrl));
	}

	List<String> getDependentRepos() { return dependentRepos; }

	void setDependentRepos(List<String> dependentRepos) { this.dependentRepos = dependentRepos; }

	boolean dependsOnRepo(String repoUrl) {
		// An unset or empty dependency list, or a null or empty URL, counts as no dependency;
		// otherwise one matching entry is enough.
		if (dependentRepos == null || dependentRepos.isEmpty()) return false;
		if (repoUrl == null || repoUrl.isEmpty()) return false;
		for (String dependent : dependentRepos) {
			if (new RepositoryUrl(dependent).isSameRepository(new RepositoryUrl(repoUrl))) {
				return true;
			}
		}
		return false;
	}

	CiTrigger getSettledCiTrigger() { return settledCiTrigger; }

	void setSettledCiTrigger(CiTrigger settledCiTrigger) { this.settledCiTrigger = settledCiTrigger; }

	CiTrigger.Outcome startSettledCi(GitHubProxyHandler github, String githubOrg,
									 String baseBranch, String branch) {
		if (settledCiTrigger == null || branch == null || branch.isEmpty()) return null;
		// The base branch never gets settled CI; when no base branch is given, a branch named
		// master is skipped.
		if (branch.equals(baseBranch != null ? baseBranch : "master")) return null;
		String ownerRepo = GitHubProxyHandler.extractOwnerRepo(repoUrl);
		if (ownerRepo == null) return null;
		// A non-empty explicit org wins; otherwise the org comes from the repo URL, and that org
		// picks the token.
		String org = githubOrg != null && !githubOrg.isEmpty() ? githubOrg
				: GitHubProxyHandler.extractOrgFromRepoUrl(repoUrl);
		String token = github.resolveGithubToken(org);
		if (token == null) {
			warn("Settled CI " + settledCiTrigger.spec() + " for " + ownerRepo + " " +
					branch + " not started: no GitHub token is configured for " + org);
			return null;
		}
		return settledCiTrigger.start(github, ownerRepo, branch, token);
	}
}
