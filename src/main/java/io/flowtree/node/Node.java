/*
 * A compute node of a node group: it takes jobs whose required labels it advertises, up to its job
 * limit, and launches each on its own thread. The host-native node runs the job in this process
 * and waits for its future; DockerNode and ColimaNode override launch to run it in a container.
 * A kill order marks the task cancelled and is passed on to peers while the relay count lasts.
 */
package io.flowtree.node;

import io.flowtree.job.Job;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.galbenia.io.ConsoleFeatures;

/**
 * A node that runs jobs.
 */
public class Node implements ConsoleFeatures {
	private final NodeGroup group;
	private final int index;
	private final int maxJobs;
	private final int maxPeers;
	private final Map<String, String> labels = new ConcurrentHashMap<>();
	private final Set<String> killedTasks = ConcurrentHashMap.newKeySet();
	private final AtomicInteger running = new AtomicInteger();

	/**
	 * @param group the group the node belongs to, or null
	 * @param index the node's index in its group's configuration
	 * @param maxJobs how many jobs may run at once
	 * @param maxPeers how many peers the node keeps
	 */
	public Node(NodeGroup group, int index, int maxJobs, int maxPeers) {
		this.group = group;
		this.index = index;
		this.maxJobs = maxJobs;
		this.maxPeers = maxPeers;
		if (group != null) group.addNode(this);
	}

	/** @return the node's group, or null */
	public NodeGroup getGroup() { return group; }

	/** @return the node's index */
	public int getIndex() { return index; }

	/** @return the job limit */
	public int getMaxJobs() { return maxJobs; }

	/** @return the peer limit */
	public int getMaxPeers() { return maxPeers; }

	/**
	 * Sets a label the node advertises; a null value removes it.
	 *
	 * @param key the label key
	 * @param value the value
	 */
	public void setLabel(String key, String value) {
		if (value == null) {
			labels.remove(key);
		} else {
			labels.put(key, value);
		}
	}

	/** @return the advertised labels */
	public Map<String, String> getLabels() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(labels));
	}

	/** @return whether the node runs as many jobs as it may */
	public boolean isBusy() { return running.get() >= maxJobs; }

	/** @return the node's status report */
	public NodeStatusReport statusReport() {
		return new NodeStatusReport(isBusy(), getLabels());
	}

	/**
	 * @param job a job
	 * @return whether the node advertises every label the job requires and has room for it
	 */
	public boolean accepts(Job job) {
		if (isBusy()) return false;
		for (Map.Entry<String, String> e : job.getRequiredLabels().entrySet()) {
			if (!e.getValue().equals(labels.get(e.getKey()))) return false;
		}
		return true;
	}

	/**
	 * Starts a job on its own thread.
	 *
	 * @param job the job
	 * @return the thread, or null when the node does not accept the job
	 */
	public Thread addJob(Job job) {
		if (!accepts(job)) return null;
		if (running.incrementAndGet() > maxJobs) {
			running.decrementAndGet();
			return null;
		}
		Thread t = new Thread(() -> {
			try {
				launch(job);
			} catch (Exception e) {
				warn("Job " + job.getTaskId() + " failed on node " + index, e);
				job.getCompletableFuture().completeExceptionally(e);
			} finally {
				running.decrementAndGet();
			}
		}, "Node " + index + " " + job.getTaskId());
		t.start();
		return t;
	}

	/**
	 * Runs a job in this process and waits for its future.
	 *
	 * @param j the job
	 * @throws Exception when the job fails
	 */
	protected void launch(Job j) throws Exception {
		if (killedTasks.contains(j.getTaskId())) {
			displayMessage("Task " + j.getTaskId() + " was cancelled before it started");
			j.getCompletableFuture().complete(null);
			return;
		}
		j.run();
		j.getCompletableFuture().get();
	}

	/**
	 * Orders a task killed: records it, and passes the order to the group while relays remain.
	 *
	 * @param task the task id
	 * @param relay how many more hops the order may travel
	 */
	public void sendKill(String task, int relay) {
		killedTasks.add(task);
		if (relay > 0 && group != null) group.relayKill(this, task, relay - 1);
	}

	/**
	 * @param task a task id
	 * @return whether the task was ordered killed
	 */
	public boolean isKilled(String task) { return killedTasks.contains(task); }

	/**
	 * Shows a message about the node's work.
	 *
	 * @param message the message
	 */
	public void displayMessage(String message) {
		log("[node " + index + "] " + message);
	}
}
