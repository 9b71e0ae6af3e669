/*
 * The controller's table of workstreams and the Slack notifier each one posts through: routes a
 * branch and repository to its workstream, posts workstream notices, gives each new workstream a
 * channel named after its branch, and archives a removed workstream's channel a few seconds after
 * its farewell notice.
 */
package io.flowtree.slack;

import io.flowtree.PrivateLinkDetector;
import io.flowtree.PrivateLinkIncident;
import io.flowtree.workstream.Workstream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galbenia.io.ConsoleFeatures;

/**
 * Workstreams by id, with their notifiers.
 */
public class NotifierRegistry implements ConsoleFeatures {
	/**
	 * The outcome of routing a branch: the one workstream that carries it, or an error when the
	 * routing is ambiguous.
	 *
	 * @param match the workstream, or null with an error
	 * @param error why the branch cannot be routed, or null
	 */
	public record BranchResolution(Workstream match, String error) { }

	private final Map<String, Workstream> workstreams = new LinkedHashMap<>();
	private final Map<String, SlackNotifier> notifiers = new LinkedHashMap<>();
	private final SlackNotifier defaultNotifier;
	private final ChannelArchiveScheduler archiver;

	/**
	 * @param defaultNotifier the notifier for workstreams without their own, or null
	 */
	public NotifierRegistry(SlackNotifier defaultNotifier) {
		this.defaultNotifier = defaultNotifier;
		this.archiver = new ChannelArchiveScheduler(channelId ->
				defaultNotifier == null ? "no Slack notifier is configured" : defaultNotifier.archiveChannel(channelId));
	}

	/**
	 * Adds or replaces a workstream. A workstream without a channel gets one named after its
	 * branch ({@link WorkstreamChannelName}), unique among the other workstreams' channels.
	 *
	 * @param workstream the workstream; it must have an id
	 */
	public synchronized void register(Workstream workstream) {
		workstreams.put(workstream.getWorkstreamId(), workstream);
		if (workstream.getChannelId() != null) return;
		SlackNotifier notifier = notifierFor(workstream.getWorkstreamId());
		WorkstreamChannelName name = WorkstreamChannelName.fromBranch(workstream.getDefaultBranch());
		if (name == null || notifier == null) return;
		List<Workstream> others = new ArrayList<>(workstreams.values());
		others.remove(workstream);
		name = name.uniqueAmong(others);
		if (name == null) {
			warn("No free channel name for workstream " + workstream.getWorkstreamId());
			return;
		}
		String channelId = notifier.createChannel(name.toString());
		if (channelId != null) {
			workstream.setChannelName(name.toString());
			workstream.setChannelId(channelId);
			log("Created channel #" + name + " for workstream " + workstream.getWorkstreamId());
		}
	}

	/**
	 * Uses a notifier for one workstream instead of the default.
	 */
	public synchronized void setNotifier(String workstreamId, SlackNotifier notifier) {
		notifiers.put(workstreamId, notifier);
	}

	/**
	 * Removes a workstream and archives its channel after
	 * {@link ChannelArchiveScheduler#CHANNEL_ARCHIVE_DELAY_MILLIS}.
	 *
	 * @param workstreamId the workstream
	 * @return the removed workstream, or null when unknown
	 */
	public synchronized Workstream remove(String workstreamId) {
		Workstream ws = workstreams.remove(workstreamId);
		notifiers.remove(workstreamId);
		if (ws != null && ws.getChannelId() != null) {
			String channelId = ws.getChannelId();
			archiver.schedule(channelId, error -> warn("Could not archive channel " + channelId
					+ " of workstream " + workstreamId + ": " + error));
		}
		return ws;
	}

	/** Replaces how archiving is deferred (tests use an immediate executor). */
	void setArchiveExecutor(ChannelArchiveScheduler.DeferredExecutor executor) {
		archiver.setDeferredExecutor(executor);
	}

	/** @return the workstreams, in registration order */
	public synchronized Collection<Workstream> getWorkstreams() {
		return new ArrayList<>(workstreams.values());
	}

	/**
	 * @param workstreamId the id
	 * @return the workstream, or null when unknown
	 */
	public synchronized Workstream workstreamFor(String workstreamId) {
		return workstreamId == null ? null : workstreams.get(workstreamId);
	}

	/**
	 * @param workstreamId the id
	 * @return the workstream's own notifier, else the default; null when neither exists
	 */
	public synchronized SlackNotifier notifierFor(String workstreamId) {
		SlackNotifier own = workstreamId == null ? null : notifiers.get(workstreamId);
		return own != null ? own : defaultNotifier;
	}

	/**
	 * Routes a branch to its workstream. Of the workstreams on the branch, those naming the
	 * repository are preferred; exactly one must remain.
	 *
	 * @param branch  the head branch
	 * @param repoUrl the head repository URL, or null
	 * @return null when no workstream is on the branch; a match; or an error when several
	 *         workstreams of the repository share the branch
	 */
	public synchronized BranchResolution resolveBranch(String branch, String repoUrl) {
		if (branch == null) return null;
		List<Workstream> onBranch = new ArrayList<>();
		for (Workstream ws : workstreams.values()) {
			if (branch.equals(ws.getDefaultBranch())) onBranch.add(ws);
		}
		if (onBranch.isEmpty()) return null;
		List<Workstream> sameRepo = new ArrayList<>();
		for (Workstream ws : onBranch) if (repoUrl != null && ws.matchesRepo(repoUrl)) sameRepo.add(ws);
		List<Workstream> candidates = sameRepo.isEmpty() ? onBranch : sameRepo;
		if (candidates.size() > 1) {
			return new BranchResolution(null, "branch " + branch + " is carried by " + candidates.size()
					+ " workstreams" + (sameRepo.isEmpty() ? "" : " of " + repoUrl));
		}
		return new BranchResolution(candidates.get(0), null);
	}

	/**
	 * Posts a notice to a workstream's channel. A private session link in the notice is
	 * redacted first and the incident is recorded in the private-link incident log.
	 *
	 * @return true when Slack accepted it; false for an unknown workstream, one without a channel
	 *         or notifier, or a refused post
	 */
	public boolean postWorkstreamNotice(String workstreamId, String message) {
		Workstream ws = workstreamFor(workstreamId);
		SlackNotifier notifier = notifierFor(workstreamId);
		if (ws == null || ws.getChannelId() == null || notifier == null) return false;
		String text = message;
		if (PrivateLinkDetector.containsPrivateLink(text)) {
			new PrivateLinkIncident("slack", ws.getChannelId(), PrivateLinkDetector.scan(text)).record();
			text = PrivateLinkDetector.redact(text);
		}
		return notifier.postMessage(ws.getChannelId(), text) != null;
	}
}
