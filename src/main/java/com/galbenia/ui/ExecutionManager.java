/*
 * Sends ordinary tasks to one shared backlog executor, and sends preemptive tasks to a separate
 * executor per kind name, created on first use.
 */
package com.galbenia.ui;

import java.util.HashMap;
import java.util.Map;

public class ExecutionManager {
	private QueuedExecutor backlog;
	private Map<String, QueuedExecutor> immediate;

	public ExecutionManager() {
		backlog = new QueuedExecutor();
		immediate = new HashMap<>();
	}

	public QueuedExecutor getExecutor(String name) {
		// The HashMap is unsynchronized, so concurrent first calls for new kinds are not
		// coordinated.
		return immediate.computeIfAbsent(name, key -> new QueuedExecutor());
	}

	public void submit(Runnable task) {
		backlog.submit(task);
	}

	public void submitImmediate(String kind, Runnable task) {
		getExecutor(kind).submitPreemptive(task);
	}
}
