/*
 * Joins the fixed cap-reached text from RemediationBudgetGuard with details of the branch's open
 * PR, found through an injected Lookup. compose and pullRequest share that lookup. Because
 * pullRequest maps null to NONE, compose can append without a null check.
 */
package io.flowtree.controller;

import io.flowtree.github.PullRequestEscalation;

/**
 * Composes the cap-reached notice for a workstream, appending what is known about the
 * PR open on its branch to the fixed notice.
 */
public final class RemediationEscalation {

	/**
	 * Finds the PR open on a branch.
	 */
	@FunctionalInterface
	public interface Lookup {
		/** Finds the PR the workstream's branch has open, or null when there is none. */
		PullRequestEscalation lookup(String repoUrl, String branch);
	}

	private final Lookup lookup;

	/**
	 * @param lookup Finds the PR open on a branch
	 */
	public RemediationEscalation(Lookup lookup) {
		this.lookup = lookup;
	}

	/**
	 * Builds the notice for one workstream.
	 *
	 * @param repoUrl       The workstream's repository
	 * @param branch        The branch whose reviews are run
	 * @param budget        The cap that was reached
	 * @return The full notice; never empty
	 */
	public String compose(String repoUrl, String branch, int budget) {
		// Starting from capReachedMessage keeps the fixed wording as a prefix, with the PR details
		// appended after it.
		StringBuilder message = new StringBuilder(RemediationBudgetGuard.capReachedMessage(budget));
		pullRequest(repoUrl, branch).appendTo(message);
		return message.toString();
	}

	/**
	 * Finds the PR the workstream's branch has open.
	 * {@link PullRequestEscalation#NONE} when the lookup returns none.
	 *
	 * @param repoUrl The workstream's repository
	 * @param branch  The branch whose reviews are run
	 * @return The PR; never null
	 */
	public PullRequestEscalation pullRequest(String repoUrl, String branch) {
		PullRequestEscalation pr = lookup.lookup(repoUrl, branch);
		// Mapping null to NONE lets every caller, including compose here and the guard's
		// reviewActivity call, use the result directly.
		return pr == null ? PullRequestEscalation.NONE : pr;
	}
}
