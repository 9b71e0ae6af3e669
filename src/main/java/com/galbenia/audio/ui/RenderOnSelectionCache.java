package com.galbenia.audio.ui;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

/**
 * Per-sample render cache that hydrates a sample's render off the FX thread as soon as
 * the sample is selected, so that a subsequent drag drop can have a finished render to
 * hand off to the DAW.
 *
 * <p>The cache is keyed by an opaque per-sample identifier chosen by the caller. The
 * {@link #noteSelected(Object, Supplier)} entry point is fire-and-forget — it
 * submits the renderer to the cache's executor and returns immediately, so
 * it is safe to call on the FX thread. The {@link #renderedForDrag(Object)} entry point
 * is the "synchronous" accessor used by the drag-begin handler: it returns the render
 * synchronously when the prefetch has already finished and, otherwise, blocks for at
 * most {@link #DRAG_WAIT_MS} milliseconds before timing out.
 *
 * <p>When the timeout elapses the cache shows a non-modal {@link Notifications}
 * information toast ("Still rendering") and returns {@code null}; the caller is
 * expected to fall back to other feedback so the user can try again once the
 * prefetch lands.</p>
 *
 * <p>This class has no JavaFX scene-graph dependency beyond the {@link Notifications}
 * call in the timeout path; it is unit-testable in headless mode.</p>
 *
 * @param <K> the cache key type. Must implement a sensible {@link Object#equals(Object)}
 *            and {@link Object#hashCode()}.
 */
public final class RenderOnSelectionCache<K> {

	/**
	 * Maximum time the drag-begin handler is willing to wait for an in-flight render
	 * to land before giving up and returning {@code null}.
	 */
	public static final long DRAG_WAIT_MS = 500;

	/**
	 * Entries are never evicted on success; a key stays until invalidate, invalidateAll or a
	 * failed render removes it, so memory grows with the number of distinct samples selected.
	 */
	private final ConcurrentHashMap<K, Entry> entries = new ConcurrentHashMap<>();
	private final ExecutorService renderExecutor;

	/** One-shot gate so a single in-flight stall does not fan-out repeated toasts. */
	private final AtomicBoolean toastShown = new AtomicBoolean(false);

	/**
	 * Per-key state: a future for the scheduled render and, once it has completed, the
	 * resulting {@link File}. The result is kept on the entry so that later calls can
	 * re-read a completed result without re-awaiting the future.
	 */
	private static final class Entry {
		/**
		 * Both fields are volatile because the worker thread writes them while FX and drag threads
		 * read them without a lock.
		 */
		volatile Future<File> future;
		volatile File result;
	}

	/**
	 * Construct a {@code RenderOnSelectionCache} that drains requests on a single
	 * daemon worker thread named {@code render-on-selection-N}. Daemon threads keep
	 * the cache from preventing JVM shutdown.
	 */
	public RenderOnSelectionCache() {
		// A single worker means renders run one at a time in submission order, so selecting many
		// samples quickly queues them behind each other.
		this(Executors.newSingleThreadExecutor(daemonFactory("render-on-selection-")));
	}

	/**
	 * Construct a {@code RenderOnSelectionCache} backed by the supplied executor.
	 * Useful for tests that want a fully-controlled scheduling environment.
	 *
	 * @param renderExecutor executor used to schedule {@link #noteSelected} renders;
	 *                       must not be {@code null}
	 */
	public RenderOnSelectionCache(ExecutorService renderExecutor) {
		this.renderExecutor = Objects.requireNonNull(renderExecutor, "renderExecutor");
	}

	/**
	 * Indicate that the user has just selected {@code key}'s sample. If no render has
	 * been scheduled yet, the supplied {@code renderer} is dispatched onto the cache's
	 * executor; the result is stored against {@code key} for later retrieval by the
	 * drag-begin handler. If a render is already in-flight or has completed for the
	 * given key, this method is a no-op so re-selecting the same sample does not
	 * thrash.
	 *
	 * @param key      opaque per-sample identifier (must satisfy the usual
	 *                 {@code hashCode} / {@code equals} contract); must not be {@code null}
	 * @param renderer supplier that produces the rendered {@link File}; must not be
	 *                 {@code null}
	 */
	public void noteSelected(K key, Supplier<File> renderer) {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(renderer, "renderer");
		// computeIfAbsent makes the check-and-submit atomic per key, so two concurrent selections
		// of the same key submit only one render.
		entries.computeIfAbsent(key, k -> {
			Entry entry = new Entry();
			// The render is submitted inside the mapping function, so the future is set before the
			// entry becomes visible to other readers of the map.
			entry.future = renderExecutor.submit(() -> {
				try {
					File f = renderer.get();
					// Storing the result from the worker lets rendered() see it without ever calling
					// the future.
					entry.result = f;
					return f;
				} finally {
					// A finished render ends the current stall, so a later stall may toast again.
					toastShown.set(false);
				}
			});
			return entry;
		});
	}

	/**
	 * Peek at the cached render for {@code key} without blocking. Returns {@code null}
	 * if no render has been requested or if the in-flight render has not yet landed.
	 * The drag-begin handler should prefer {@link #renderedForDrag(Object)} so a
	 * pending prefetch is given a chance to finish.
	 *
	 * @param key sample identifier; {@code null} returns {@code null}
	 * @return the cached {@link File}, or {@code null} if no completed render is held
	 */
	public File rendered(K key) {
		if (key == null) return null;
		Entry entry = entries.get(key);
		// A render that returned null is indistinguishable here from one still in flight.
		return entry == null ? null : entry.result;
	}

	/**
	 * Drag-begin accessor: returns the cached render synchronously if the prefetch has
	 * already completed, or blocks for up to {@link #DRAG_WAIT_MS} milliseconds for an
	 * in-flight render. Returns {@code null} on timeout (and shows a single
	 * "Still rendering" toast) or if no render was ever requested for
	 * {@code key}.
	 *
	 * @param key sample identifier; {@code null} returns {@code null}
	 * @return the rendered {@link File}, or {@code null} if no render is available
	 *         within {@link #DRAG_WAIT_MS}
	 */
	public File renderedForDrag(K key) {
		if (key == null) return null;
		Entry entry = entries.get(key);
		if (entry == null) return null;

		// Fast path: result already landed.
		if (entry.result != null) return entry.result;

		Future<File> future = entry.future;
		// Guards against an entry observed before its future was assigned; with computeIfAbsent
		// this should not occur, but returning null is harmless.
		if (future == null) return null;

		try {
			File f = future.get(DRAG_WAIT_MS, TimeUnit.MILLISECONDS);
			// Recording the result here covers the case where the worker's own write is not yet
			// visible to this thread.
			entry.result = f;
			return f;
		} catch (TimeoutException te) {
			// The toast gate is global across keys, so after the first timeout no later stall on
			// any key shows a toast until a render finishes or resetToastForTests runs.
			notifyStillRenderingOnce();
			return null;
		} catch (InterruptedException ie) {
			// Restores the interrupt flag so callers further up can still observe the
			// interruption.
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException ee) {
			// Drop the failed entry so a future retry can re-issue the render rather
			// than forever rethrowing the same exception.
			entries.remove(key);
			return null;
		}
	}

	/**
	 * Forget any cached render for {@code key}, cancelling a pending render.
	 *
	 * @param key sample identifier; {@code null} is a no-op
	 */
	public void invalidate(K key) {
		if (key == null) return;
		Entry removed = entries.remove(key);
		if (removed != null && removed.future != null) {
			// cancel(false) does not interrupt a render already running; it only prevents a queued
			// one from starting, so the worker may still finish and write to the orphaned entry.
			removed.future.cancel(false);
		}
	}

	/**
	 * Forget every cached render. Pending futures are cancelled (idempotent for
	 * already-completed futures); the backing executor keeps running and is reused
	 * for subsequent {@link #noteSelected} calls.
	 */
	public void invalidateAll() {
		for (Entry entry : entries.values()) {
			if (entry.future != null) {
				entry.future.cancel(false);
			}
		}
		// A noteSelected racing between the loop and clear can lose its entry without being
		// cancelled; its render still runs on the executor.
		entries.clear();
	}

	/** @return the number of tracked keys (in-flight + completed); for tests */
	int size() {
		return entries.size();
	}

	/** Reset the toast one-shot so a fresh in-flight stall can show a fresh toast. Test-only. */
	void resetToastForTests() {
		toastShown.set(false);
	}

	private void notifyStillRenderingOnce() {
		// compareAndSet ensures only one thread wins the gate even when several drags time out
		// concurrently.
		if (!toastShown.compareAndSet(false, true)) return;

		Runnable show = () -> {
			try {
				Notifications.create()
								.title("Still rendering")
								.text("This sample is still being prepared. " +
										"Wait for the render to finish, then try the drag again.")
								.hideAfter(Duration.seconds(6))
								.showInformation();
			} catch (Throwable ignored) {
				// Never fail the user's interaction due to a toast hiccup.
			}
		};

		try {
			if (Platform.isFxApplicationThread()) {
				show.run();
			} else {
				Platform.runLater(show);
			}
		} catch (IllegalStateException ise) {
			// No FX runtime initialized (headless test). Silently drop.
		}
	}

	private static ThreadFactory daemonFactory(String prefix) {
		AtomicInteger counter = new AtomicInteger(0);
		return r -> {
			// Threads are numbered from 1, e.g. render-on-selection-1; the counter is per factory,
			// so each cache restarts at 1.
			Thread t = new Thread(r, prefix + counter.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}
}
