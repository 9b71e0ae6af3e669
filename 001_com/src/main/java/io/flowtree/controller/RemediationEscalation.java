package io.flowtree.controller;

import io.flowtree.github.PullRequestEscalation;

/**
 * Composes the text handed to the human slot once a remediation budget is
 * spent.
 *
 * <p>The numeric part of the text is the {@link RemediationBudgetGuard cap
 * message}, verbatim, followed by whatever the pull request lookup contributes.</p>
 */
public final class RemediationEscalation {

	/**
	 * Resolves the pull request for a workstream, if one exists. A null return
	 * is treated as {@link PullRequestEscalation#NONE}.
	 */
	@FunctionalInterface
	public interface Lookup {
		PullRequestEscalation lookup(String repoUrl, String branch);
	}

	/** The pull request resolver. */
	private final Lookup lookup;

	/**
	 * Creates an escalation composer.
	 *
	 * @param lookup the PR resolver
	 */
	public RemediationEscalation(Lookup lookup) {
		this.lookup = lookup;
	}

	/**
	 * Composes the escalation text for a workstream whose budget is spent.
	 *
	 * @param repoUrl the workstream's repository, or null when it has no branch
	 * @param branch the workstream's branch, or null when it has none
	 * @param budget the configured budget, for the cap message
	 * @return the escalation text
	 */
	public String compose(String repoUrl, String branch, int budget) {
		// The cap message always leads the text, so the numeric part reads the same whether or not
		// a pull request is found.
		StringBuilder message = new StringBuilder(RemediationBudgetGuard.capReachedMessage(budget));
		PullRequestEscalation pr = lookup.lookup(repoUrl, branch);
		(pr != null ? pr : PullRequestEscalation.NONE).appendTo(message);
		return message.toString();
	}
}
