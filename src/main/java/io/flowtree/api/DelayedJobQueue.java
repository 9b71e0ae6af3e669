package io.flowtree.api;

import io.flowtree.Server;
import io.flowtree.job.JobFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * In-memory scheduling for jobs submitted with {@code delaySeconds > 0}.
 * A delayed job is held only by an in-memory timer until the delay elapses,
 * then handed to the server's queue; it does not survive a restart of this
 * process.
 */
final class DelayedJobQueue {
	/** The server whose queue delayed jobs are submitted to. */
	private final Server server;

	/** Single daemon thread that submits delayed jobs once their delay elapses. */
	private final ScheduledExecutorService executor =
			Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "flowtree-delay");
				// Daemon thread, so pending timers do not keep the JVM alive. Jobs still waiting
				// at exit are lost.
				t.setDaemon(true);
				return t;
			});

	/** Scheduled-but-not-yet-submitted jobs, keyed by task id. */
	private final Map<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();

	/**
	 * @param server the server whose queue delayed dispatches schedule into
	 */
	DelayedJobQueue(Server server) {
		this.server = server;
	}

	/**
	 * Routes {@code factory} either straight to the server's queue
	 * ({@code delaySeconds <= 0}), or into this queue to be submitted once the
	 * delay elapses.
	 *
	 * @param factory the job to dispatch
	 * @param delaySeconds how long to delay; {@code <= 0} submits immediately
	 * @return {@code true} if the job is now pending in this queue rather
	 * than already submitted
	 */
	boolean submit(JobFactory factory, int delaySeconds) {
		// A zero or negative delay bypasses the timer, so isPending is never true for such a job.
		if (delaySeconds <= 0) {
			server.addTask(factory);
			return false;
		}
		String taskId = factory.getTaskId();
		pending.put(taskId, executor.schedule(() -> {
			try {
				server.addTask(factory);
			} finally {
				// Removed in finally, so isPending turns false even if addTask throws.
				pending.remove(taskId);
			}
		}, delaySeconds, TimeUnit.SECONDS));
		return true;
	}

	/** True if {@code taskId} is scheduled here but not yet submitted to the server. */
	boolean isPending(String taskId) {
		return pending.containsKey(taskId);
	}
}
