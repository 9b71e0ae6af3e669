/*
 * A job that keeps time moving: it ticks a TemporalList over and over on the thread that runs it,
 * until it is stopped or one of its temporals fails. Its future completes when it ends, normally
 * or with the failure.
 */
package io.flowtree.jobs;

import io.flowtree.job.Job;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.galbenia.time.TemporalList;

/**
 * Runs the ticks of a {@link TemporalList} until stopped.
 */
public class TemporalJob implements Job {
	private final TemporalList temporals;
	private final CompletableFuture<Void> future = new CompletableFuture<>();
	private final Map<String, String> properties = new HashMap<>();
	private volatile boolean stopped;

	/**
	 * @param temporals the temporals ticked, each once per round
	 */
	public TemporalJob(TemporalList temporals) {
		this.temporals = temporals;
	}

	/** The temporals ticked. */
	public TemporalList getTemporals() { return temporals; }

	/** Asks the job to end after the round it is in. */
	public void stop() { stopped = true; }

	/** Whether the job was asked to end. */
	public boolean isStopped() { return stopped; }

	/**
	 * Ticks the temporals round after round until {@link #stop()}; a failing temporal ends the job
	 * and completes its future with the failure.
	 */
	@Override
	public void run() {
		try {
			while (!stopped) {
				temporals.tick();
			}

			future.complete(null);
		} catch (RuntimeException e) {
			future.completeExceptionally(e);
			throw e;
		}
	}

	/** An identifier made from this job's identity. */
	@Override
	public String getTaskId() { return "temporal-" + Integer.toHexString(System.identityHashCode(this)); }

	/** A description naming the number of temporals. */
	@Override
	public String getTaskString() { return "TemporalJob (" + temporals.size() + " temporals)"; }

	/** Completes when the job ends. */
	@Override
	public CompletableFuture<Void> getCompletableFuture() { return future; }

	/** Stores a property of the job. */
	@Override
	public void set(String key, String value) { properties.put(key, value); }

	/** A stored property of the job, or null. */
	@Override
	public String get(String key) { return properties.get(key); }
}
