/*
 * Gates remediation passes on a workstream and delegates all counting to the store. skipReason is
 * asked before a pass is submitted, and dispatched registers a pass that went out. Between them,
 * evaluate fetches the workstream's open PR and its review activity, and lets the store return a
 * Decision. It posts the cap-reached notice only for BUDGET_SPENT_NOTIFY, then maps the decision
 * to a refusal text. forChannel wires the notifier, message builder and PR lookup to a
 * NotifierRegistry and a RemediationEscalation, each resolving the workstream afresh on every
 * call.
 */
package io.flowtree.controller;

import io.flowtree.github.PullRequestEscalation;
import io.flowtree.github.ReviewActivity;
import io.flowtree.slack.NotifierRegistry;
import io.flowtree.slack.SlackNotifier;
import io.flowtree.workstream.Workstream;

import java.util.function.BiPredicate;
import java.util.function.Function;

import org.galbenia.io.ConsoleFeatures;

/**
 * Controller-side gate that refuses to submit another review/resolve pass on a workstream
 * whose per-PR remediation cap has been reached, or whose last pass of the same kind already
 * ran on the same commit with no new review activity since.
 *
 * <p>It holds no state of its own: the count and related state live in a
 * {@link RemediationStateStore}.</p>
 *
 * <p>When the store reports the cap as newly spent, a cap-reached notice is posted; if it
 * is not delivered, the store is told to release the notification so a later refused
 * submission retries it.</p>
 *
 * @see RemediationStateStore
 * @see ReviewActivity
 */
public final class RemediationBudgetGuard implements ConsoleFeatures {

	/** Environment variable carrying the per-PR remediation budget. */
	public static final String BUDGET_ENV = "FLOWTREE_REMEDIATION_BUDGET";

	/** Default budget when the environment override is absent, non-positive or unparseable. */
	public static final int DEFAULT_BUDGET = 10;

	/** Where the remediation state lives. */
	private final RemediationStateStore store;

	/** The per-PR cap. */
	private final int budget;

	/** Posts a channel message, returning true when it was delivered. May be null. */
	private final BiPredicate<String, String> notifier;

	/** Builds the cap-reached notice for a workstream, at the moment it is posted. */
	private final Function<String, String> escalationMessage;

	/** Looks up the PR open on a workstream's branch right now, for {@link ReviewActivity}. */
	private final Function<String, PullRequestEscalation> pullRequest;

	/**
	 * @param store    Where the state lives. May be null, which disables refusal entirely.
	 * @param budget   The per-PR cap.
	 * @param notifier Posts a channel message and reports whether it was delivered, or null
	 *                 to only record.
	 */
	public RemediationBudgetGuard(RemediationStateStore store,
								  int budget,
								  BiPredicate<String, String> notifier) {
		// The default message builder ignores the workstream and always returns the fixed notice
		// for this budget.
		this(store, budget, notifier, workstreamId -> capReachedMessage(budget));
	}

	/**
	 * @param store             Where the state lives; may be null, which disables refusal.
	 * @param budget            The per-PR cap.
	 * @param notifier          Posts a channel message and reports whether it was delivered;
	 *                          may be null.
	 * @param escalationMessage Builds the cap-reached notice for a workstream. It is called at
	 *                          the moment the notice is posted; a null result falls back to the
	 *                          fixed notice.
	 */
	public RemediationBudgetGuard(RemediationStateStore store,
								  int budget,
								  BiPredicate<String, String> notifier,
								  Function<String, String> escalationMessage) {
		// The default PR lookup returns NONE for every workstream, so every workstream is treated
		// as having no open PR.
		this(store, budget, notifier, escalationMessage, workstreamId -> PullRequestEscalation.NONE);
	}

	/**
	 * @param store             Where the state lives; may be null, which disables refusal.
	 * @param budget            The per-PR cap.
	 * @param notifier          Posts a channel message and reports whether it was delivered;
	 *                          may be null.
	 * @param escalationMessage Builds the cap-reached notice; a null result falls back to the
	 *                          fixed notice.
	 * @param pullRequest       Looks up the PR the workstream's branch has open, for the review
	 *                          activity that separates new feedback from a repeat.
	 */
	public RemediationBudgetGuard(RemediationStateStore store,
								  int budget,
								  BiPredicate<String, String> notifier,
								  Function<String, String> escalationMessage,
								  Function<String, PullRequestEscalation> pullRequest) {
		this.store = store;
		// The budget is stored as given; only forChannel passes it through budgetFromEnv's
		// defaulting.
		this.budget = budget;
		this.notifier = notifier;
		this.escalationMessage = escalationMessage;
		this.pullRequest = pullRequest;
	}

	/**
	 * Builds the production guard: budget from the environment, and the cap-reached
	 * notice delivered to the workstream's channel.
	 *
	 * @param store      The state store; may be null.
	 * @param notifiers  Resolves the workstream and the notifier for it.
	 * @param escalation Composes the notice and looks up the workstream's PR.
	 * @return The guard; never null.
	 */
	public static RemediationBudgetGuard forChannel(RemediationStateStore store,
													NotifierRegistry notifiers,
													RemediationEscalation escalation) {
		// The budget is read once, so the notice text, the refusal reason and the store's check
		// all use the same cap even if the environment changes later.
		int budget = budgetFromEnv();
		// If the workstream, its channel or its notifier is missing, the lambda returns false
		// without calling postMessage. evaluate treats that as an undelivered notice and releases
		// it for retry.
		BiPredicate<String, String> notifier = (workstreamId, text) -> {
			Workstream ws = notifiers.workstreamFor(workstreamId);
			SlackNotifier slack = notifiers.notifierFor(workstreamId);
			return ws != null
					&& ws.getChannelId() != null
					// A refused post returns null; only a delivered one may be counted.
					&& slack != null
					&& slack.postMessage(ws.getChannelId(), text) != null;
		};
		// An unknown workstream still reaches compose, with a null repository and branch, so the
		// fixed notice is still produced.
		Function<String, String> message = workstreamId -> {
			Workstream ws = notifiers.workstreamFor(workstreamId);
			return escalation.compose(ws == null ? null : ws.getRepoUrl(),
					ws == null ? null : ws.getDefaultBranch(), budget);
		};
		// An unknown workstream skips the PR lookup entirely and is treated as having no open PR.
		Function<String, PullRequestEscalation> pullRequest = workstreamId -> {
			Workstream ws = notifiers.workstreamFor(workstreamId);
			return ws == null
					? PullRequestEscalation.NONE
					: escalation.pullRequest(ws.getRepoUrl(), ws.getDefaultBranch());
		};
		return new RemediationBudgetGuard(store, budget, notifier, message, pullRequest);
	}

	/**
	 * Resolves the per-PR budget from {@link #BUDGET_ENV}, defaulting to
	 * {@link #DEFAULT_BUDGET} when it is unset, empty, non-positive or unparseable.
	 *
	 * @return The budget
	 */
	public static int budgetFromEnv() {
		// The environment is read on every call, not cached; forChannel calls this once.
		String raw = System.getenv(BUDGET_ENV);
		if (raw == null || raw.isEmpty()) {
			return DEFAULT_BUDGET;
		}

		try {
			// Surrounding whitespace is tolerated, so " 7 " gives 7. "0", "-3", "ten" and a value
			// too large for an int all give 10.
			int parsed = Integer.parseInt(raw.trim());
			return parsed <= 0 ? DEFAULT_BUDGET : parsed;
		} catch (NumberFormatException e) {
			return DEFAULT_BUDGET;
		}
	}

	/**
	 * Decides whether a job submission should be refused.
	 *
	 * <p>Only remediation passes are governed. A submission is refused when the cap is spent,
	 * when the last pass of this kind already ran on this commit with no new review activity,
	 * or when the remediation state could not be read.</p>
	 *
	 * @param workstreamId    The workstream carried by the job, or null
	 * @param remediationPass true when the payload names a review/resolve pass
	 * @param triggerCommit   The commit the pass starts from, or null
	 * @return A human-readable reason when the submission must be refused, or null when it may proceed
	 */
	public String skipReason(String workstreamId, boolean remediationPass, String triggerCommit) {
		return skipReason(workstreamId, remediationPass, triggerCommit, null);
	}

	/** {@link #skipReason(String, boolean, String)}, with the kind of trigger that is dispatching. */
	public String skipReason(String workstreamId, boolean remediationPass,
							 String triggerCommit, String passLabel) {
		// Ungoverned submissions return before the store or the PR lookup is touched, so ordinary
		// jobs never trigger a remote lookup or a skip log line.
		if (store == null || !remediationPass
				|| workstreamId == null || workstreamId.isEmpty()) {
			return null;
		}

		String reason = evaluate(workstreamId, triggerCommit, passLabel);

		if (reason != null) {
			// Only refusals are logged; an allowed pass is silent.
			log("Skipping job submission for workstream " + workstreamId + ": " + reason);
		}

		return reason;
	}

	/**
	 * Asks the store for a decision, posts the cap-reached notice when the decision calls
	 * for it, and turns the decision into a refusal reason.
	 *
	 * @param workstreamId   The workstream being submitted against
	 * @param triggerCommit  The commit the pass starts from
	 * @param passLabel      The kind of trigger
	 * @return The reason the submission must be refused, or null when it may proceed
	 */
	private String evaluate(String workstreamId, String triggerCommit, String passLabel) {
		// The PR is looked up on every governed submission, before the store is asked, so the
		// review activity the store compares is current at the moment of submission.
		PullRequestEscalation pr = pullRequest.apply(workstreamId);
		// pr is checked because a custom pullRequest function may return null. In that case the
		// store receives null activity.
		ReviewActivity activity = pr == null ? null : pr.reviewActivity(passLabel);

		RemediationStateStore.Decision decision =
				store.evaluateSubmission(workstreamId, budget, triggerCommit, activity);

		// Only the NOTIFY decision posts. The post happens before the reason is built, so a failed
		// post still refuses the submission.
		if (decision == RemediationStateStore.Decision.BUDGET_SPENT_NOTIFY) {
			boolean delivered = notifyCapReached(workstreamId);

			if (!delivered) {
				// Release the notification so a later refused submission posts it again.
				warn("Cap-reached ping for workstream " + workstreamId
						+ " was not delivered; a later refused submission will retry it");
				// A failed delivery is not surfaced to the caller: the reason returned below is
				// the same as when the notice went out.
				store.releaseNotification(workstreamId);
			}
		}

		// Both spent decisions share one text, so the caller sees the same reason whether or not
		// this call posted the notice. Any decision not listed here lets the submission proceed.
		switch (decision) {
			case BUDGET_SPENT_NOTIFY:
			case BUDGET_SPENT_SILENT:
				return "Per-PR remediation cap of " + budget
						+ " passes reached; auto-dispatch paused pending a person";
			case ALREADY_REVIEWED:
				return "The last remediation pass of this kind already ran on commit"
						+ " " + triggerCommit + " and no review thread has opened since";
			case UNAVAILABLE:
				return "Remediation state could not be read; refusing automated submission"
						+ " until it can be read again";
			default:
				return null;
		}
	}

	/**
	 * Posts the cap-reached notice.
	 *
	 * @param workstreamId The workstream whose budget is spent
	 * @return true when the notice was delivered; false when there is no notifier or it failed
	 */
	private boolean notifyCapReached(String workstreamId) {
		// Without a notifier the notice always counts as undelivered, so evaluate releases it
		// every time the store asks for it.
		if (notifier == null) {
			return false;
		}

		String message = escalationMessage.apply(workstreamId);
		if (message == null) {
			message = capReachedMessage(budget);
		}

		// Whatever the predicate returns is taken as delivery; in forChannel that means
		// postMessage returned non-null.
		return notifier.test(workstreamId, message);
	}

	/**
	 * The fixed cap-reached notice.
	 *
	 * @param budget The cap that was reached
	 * @return The notice text
	 */
	public static String capReachedMessage(int budget) {
		// This text is both the fallback notice and the prefix of RemediationEscalation.compose,
		// so editing it changes both.
		return "Per-PR remediation cap reached on this branch: " + budget
				+ " auto-review/auto-resolve passes have run. Auto-dispatch is paused for"
				+ " this PR until a commit lands — someone should look at the open review"
				+ " threads and the TODOs the branch added, and at why it is not converging.";
	}

	/**
	 * Registers a dispatched remediation job against the workstream in the store.
	 *
	 * @param jobId           The dispatched job
	 * @param workstreamId    The workstream it ran against
	 * @param remediationPass true when the payload names a review/resolve pass
	 */
	public void dispatched(String jobId, String workstreamId, boolean remediationPass) {
		// Non-remediation jobs are never registered, matching skipReason, which never governs
		// them. Unlike skipReason, a null or empty workstreamId is passed on to the store.
		if (store == null || !remediationPass) {
			return;
		}

		store.registerJob(jobId, workstreamId);
	}
}
