/*
 * Defers the archiving of a channel by a fixed delay and routes any failure to a caller-supplied
 * callback. On its first call, schedule picks an executor: either one installed through
 * setDeferredExecutor, or a lambda over a process-wide scheduler created once and shared by every
 * instance. The deferred task runs archiveAction on that executor's thread and invokes onFailure
 * there, not on the caller's thread.
 */
package io.flowtree.slack;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Schedules the deferred archive of a Slack workstream channel.
 *
 * <p>Production defers through a shared single-thread daemon scheduler; tests may install their own
 * {@link DeferredExecutor}. A failed archive is reported via the {@code onFailure} callback with the error
 * message; it is never rethrown, because nothing awaits the scheduler thread to receive it.</p>
 */
class ChannelArchiveScheduler
{
	/** Delay before the archive of a channel is attempted, in milliseconds. */
	public static final long CHANNEL_ARCHIVE_DELAY_MILLIS = 4000L;

	/** Shared scheduler reused across production calls, created lazily. */
	private static ScheduledExecutorService sharedScheduler;

	/** Archives the channel by id; the return value is an error message, or {@code null} on success. */
	private final Function<String, String> archiveAction;

	/** Executor used to defer the archive; defaults to the shared scheduler when not set. */
	private DeferredExecutor deferredExecutor;

	/**
	 * Creates an archive scheduler.
	 *
	 * @param archiveAction archives the channel with the given id and returns any error, or
	 *                      {@code null} on success
	 */
	ChannelArchiveScheduler(Function<String, String> archiveAction)
	{
		this.archiveAction = archiveAction;
	}

	/**
	 * Schedules the archive of the channel with the given id, reporting any failure through the
	 * given callback once the deferred attempt fires.
	 *
	 * @param channelId id of the channel to archive
	 * @param onFailure invoked with the error message when the deferred archive fails
	 */
	synchronized void schedule(String channelId, Consumer<String> onFailure)
	{
		if (deferredExecutor == null)
		{
			// The executor is chosen once per instance. A test executor must be set before the
			// first schedule call, and a later setDeferredExecutor call replaces it for subsequent
			// schedules.
			deferredExecutor = defaultDeferredExecutor();
		}
		deferredExecutor.executeAfter(CHANNEL_ARCHIVE_DELAY_MILLIS, () ->
		{
			String error;
			try
			{
				// Runs 4000 ms after scheduling, on the executor's thread; a null return means
				// success and triggers no callback.
				error = archiveAction.apply(channelId);
			}
			catch (RuntimeException e)
			{
				// Some exceptions carry no message, so toString supplies the class name and keeps
				// the callback argument non-null.
				error = (e.getMessage() == null) ? e.toString() : e.getMessage();
			}
			if (error != null)
			{
				onFailure.accept(error);
			}
		});
	}

	/**
	 * Replaces the executor used to defer the archive, for test overrides.
	 *
	 * @param executor runs a task after the given delay in milliseconds
	 */
	void setDeferredExecutor(DeferredExecutor executor)
	{
		this.deferredExecutor = executor;
	}

	/**
	 * Returns the shared production deferral, creating its scheduler once: a single-thread daemon
	 * executor whose scheduled tasks run after the given delay.
	 */
	private static synchronized DeferredExecutor defaultDeferredExecutor()
	{
		// Being static synchronized serializes this lazy creation, so concurrent first calls from
		// different instances still create one scheduler.
		if (sharedScheduler == null)
		{
			sharedScheduler = Executors.newSingleThreadScheduledExecutor(
				r ->
				{
					Thread t = new Thread(r, "slack-channel-archive");
					// A daemon thread does not keep the JVM alive, so archives still pending at
					// shutdown may never run.
					t.setDaemon(true);
					return t;
				});
		}
		ScheduledExecutorService scheduler = sharedScheduler;
		// The lambda captures the local copy, so each returned executor keeps using the scheduler
		// that existed when it was created.
		return (delayMillis, task) ->
			scheduler.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}

	/** Runs a task after a delay. */
	@FunctionalInterface
	public interface DeferredExecutor
	{
		/**
		 * Executes the task after the given delay.
		 *
		 * @param delayMillis delay before execution, in milliseconds
		 * @param task        the task to run
		 */
		void executeAfter(long delayMillis, Runnable task);
	}
}
