package io.flowtree.tracker;

import io.flowtree.github.GitHubProxyHandler;
import io.flowtree.github.PullRequest;
import io.flowtree.workstream.Workstream;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.galbenia.io.ConsoleFeatures;

/**
 * Closes out claimed tracker tasks once their work has merged or closed.
 *
 * <p>Each pass asks the tracker which workstreams await close-out, looks up
 * the pull requests for each feature workstream's default branch, and, when
 * the branch's pull request has been merged or closed without merging,
 * reports the {@link TrackerService.CloseOutOutcome} to the tracker.</p>
 *
 * <p>An orchestrator creates this reconciler with a {@link TrackerService},
 * a workstream lookup (id → {@link Workstream}) and a pull-request lookup,
 * then calls {@link #start()} or runs {@link #reconcileOnce()} directly.</p>
 *
 * @see TrackerService#closeOut
 * @see PullRequest
 */
public class TaskCloseOutReconciler implements ConsoleFeatures {

	/** Default interval between close-out passes. */
	public static final Duration DEFAULT_SCAN_INTERVAL = Duration.ofMinutes(10);

	/** Tracker close-out client. */
	private final TrackerService tracker;

	/** Workstream lookup by id; null when the workstream is unknown. */
	private final Function<String, Workstream> workstreams;

	/**
	 * Pull-request lookup for an {@code owner/repo} and head branch; a null
	 * result leaves the workstream for the next pass.
	 */
	private final BiFunction<String, String, List<PullRequest>> pullRequests;

	/** Schedules the periodic pass; null until {@link #start()}. */
	private ScheduledExecutorService executor;

	/**
	 * Creates a reconciler over the given tracker client and lookups.
	 *
	 * @param tracker       the tracker service client to post close-outs to
	 * @param workstreams   workstream lookup by id; may return null for
	 *                      unknown workstreams
	 * @param pullRequests  pull-request lookup by {@code owner/repo} and head
	 *                      branch
	 */
	public TaskCloseOutReconciler(TrackerService tracker,
								  Function<String, Workstream> workstreams,
								  BiFunction<String, String, List<PullRequest>> pullRequests) {
		this.tracker = tracker;
		this.workstreams = workstreams;
		this.pullRequests = pullRequests;
	}

	/**
	 * Runs one close-out pass, reconciling every workstream the tracker still
	 * lists as awaiting close-out.
	 *
	 * <p>Per workstream: resolve the workstream, skip anything that is not a
	 * feature workstream on a branch other than its base (default
	 * {@code master}), resolve its repo, consult the pull requests, and — when
	 * an outcome is reached — post it to the tracker. A workstream whose pull
	 * requests are still pending stays open for the next pass.</p>
	 *
	 * <p>A failed close-out for a single workstream is logged and the pass
	 * continues; a failure of the initial tracker query propagates.</p>
	 *
	 * @return closed workstream ids mapped to the tracker task ids closed, in scan order
	 * @throws IOException if the tracker close-out query fails
	 */
	public synchronized Map<String, List<String>> reconcileOnce() throws IOException {
		Map<String, List<String>> changed = new LinkedHashMap<>();
		// A failure of this query throws out of the pass before any workstream is touched; the
		// per-workstream catch below does not cover it.
		for (String workstreamId : tracker.workstreamsAwaitingCloseOut()) {
			Workstream ws = workstreams.apply(workstreamId);
			// Unknown workstreams and kinds other than "feature" are skipped, not closed out, so
			// the tracker keeps listing them on every pass.
			if (ws == null || !"feature".equals(ws.getKind())) continue;

			String branch = ws.getDefaultBranch();
			// A null base branch is taken as "master"; a workstream working directly on its base
			// has no feature pull request to judge by.
			String base = ws.getBaseBranch() != null ? ws.getBaseBranch() : "master";
			if (branch == null || branch.equals(base)) continue;
			String ownerRepo = GitHubProxyHandler.extractOwnerRepo(ws.getRepoUrl());
			if (ownerRepo == null) continue;

			// A null result from the lookup makes of() return null, leaving the workstream for the
			// next pass.
			List<PullRequest> prs = pullRequests.apply(ownerRepo, branch);
			TrackerService.CloseOutOutcome outcome = TrackerService.CloseOutOutcome.of(prs);
			if (outcome == null) continue;

			try {
				List<String> ids = tracker.closeOut(workstreamId, outcome);
				// An empty id list means the tracker closed nothing, so the workstream is neither
				// recorded nor logged.
				if (ids.isEmpty()) continue;
				changed.put(workstreamId, ids);
				log((outcome == TrackerService.CloseOutOutcome.MERGED ? "Closed" : "Declined")
						+ " tracker tasks " + ids + " linked to workstream " + workstreamId
						+ ": the pull request for " + branch + " was "
						+ (outcome == TrackerService.CloseOutOutcome.MERGED ? "merged" : "closed without merging"));
			} catch (IOException e) {
				warn("Could not close out tracker tasks for workstream "
						+ workstreamId + ": " + e.getMessage());
			}
		}
		return changed;
	}

	/**
	 * Starts the periodic pass on a daemon thread with {@link #DEFAULT_SCAN_INTERVAL}.
	 *
	 * <p>Idempotent: calling while already started is a no-op. Failures of a
	 * single pass are logged and do not stop the schedule.</p>
	 */
	public synchronized void start() {
		// Checking and assigning under the object lock keeps two concurrent start() calls from
		// creating two executors.
		if (executor != null) return;
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "task-close-out");
			t.setDaemon(true);
			return t;
		});
		// The first pass also waits a full interval (600 s by default), not zero; call
		// reconcileOnce() directly for an immediate pass.
		long seconds = DEFAULT_SCAN_INTERVAL.getSeconds();
		executor.scheduleAtFixedRate(() -> {
			try {
				reconcileOnce();
			} catch (IOException | RuntimeException e) {
				warn("Task close-out pass failed: " + e.getMessage());
			}
		}, seconds, seconds, TimeUnit.SECONDS);
		log("Task close-out started: checking claimed tasks' branches every "
				+ seconds + "s");
	}

	/**
	 * Stops the periodic pass, interrupting an in-flight check.
	 */
	public synchronized void stop() {
		if (executor == null) return;
		// shutdownNow interrupts a pass in progress; a later start() then creates a fresh executor
		// because the field is reset to null.
		executor.shutdownNow();
		executor = null;
	}
}
