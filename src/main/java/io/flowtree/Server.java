/*
 * The controller's node server: the queue of job factories waiting for a worker, and the node
 * group it hosts. Factories are handed to a dispatcher (a connected worker) when one is attached,
 * and otherwise wait on the queue.
 */
package io.flowtree;

import io.flowtree.job.JobFactory;
import io.flowtree.node.NodeGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.galbenia.io.ConsoleFeatures;

/**
 * Holds submitted tasks until a worker takes them.
 */
public class Server implements ConsoleFeatures {
	private final NodeGroup nodeGroup;
	private final Map<String, JobFactory> queue = new LinkedHashMap<>();
	private Predicate<JobFactory> dispatcher;

	/**
	 * @param nodeGroup the node group this server hosts, or null for none
	 */
	public Server(NodeGroup nodeGroup) {
		this.nodeGroup = nodeGroup;
	}

	/** @return the node group this server hosts, or null */
	public NodeGroup getNodeGroup() {
		return nodeGroup;
	}

	/**
	 * Submits a task: the dispatcher takes it at once if it accepts it, else it waits on the
	 * queue (a task with the same id replaces the waiting one).
	 *
	 * @param factory the task
	 */
	public synchronized void addTask(JobFactory factory) {
		if (factory == null) return;
		if (dispatcher != null && dispatcher.test(factory)) {
			log("Dispatched task " + factory.getTaskId());
			return;
		}
		queue.put(factory.getTaskId(), factory);
		log("Queued task " + factory.getTaskId());
	}

	/**
	 * Attaches the worker side: the dispatcher returns true when it took a task. Waiting tasks
	 * are offered to it at once.
	 *
	 * @param dispatcher the dispatcher, or null to detach
	 */
	public synchronized void setDispatcher(Predicate<JobFactory> dispatcher) {
		this.dispatcher = dispatcher;
		if (dispatcher == null) return;
		queue.values().removeIf(dispatcher);
	}

	/** @return whether the task is waiting on this server's queue */
	public synchronized boolean isQueued(String taskId) {
		return queue.containsKey(taskId);
	}

	/** @return the waiting tasks, oldest first */
	public synchronized List<JobFactory> getQueuedTasks() {
		return new ArrayList<>(queue.values());
	}

	/**
	 * Removes a waiting task.
	 *
	 * @return the removed task, or null when it was not waiting
	 */
	public synchronized JobFactory removeTask(String taskId) {
		return queue.remove(taskId);
	}
}
