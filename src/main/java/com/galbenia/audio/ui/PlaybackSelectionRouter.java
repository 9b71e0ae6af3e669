/*
 * Tracks which source owns playback, the item it last published, and at most one load in flight.
 * Every Source call goes through route, which reads the source's current item and does one of
 * three things: merges into the pending request for that item, plays the item already published,
 * or starts a new Request that becomes pending. A load's completion counts only while its Request
 * is still pending, so a newer request or a cleared selection voids older loads.
 */
package com.galbenia.audio.ui;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

import org.galbenia.spatial.SoundDataHub;

/**
 * Routes selected items from content sources to the mediator that drives playback.
 *
 * <p>A request for the item already routed (or in flight) is not repeated, a change of
 * item during an in-flight publication replaces it, and a play request made while the
 * current publication is still in place fires immediately. A play request made for an
 * item that is still loading is carried by that load and fires once it is accepted.</p>
 */
public class PlaybackSelectionRouter {
	/**
	 * A selection-producing component: it names the item it would route and publishes
	 * that item by loading and selecting it asynchronously. Completing the load with
	 * {@code false} means the publication did not take effect.
	 *
	 * @param <T>  the item identity type
	 */
	public abstract static class Source<T> {
		private final PlaybackSelectionRouter router;

		protected Source(PlaybackSelectionRouter router) {
			this.router = Objects.requireNonNull(router);
		}

		/** The current selection, or null when there is none. */
		protected abstract T current();

		/**
		 * Load and select the given item as the single publication.
		 *
		 * @return completion that is true when the publication took effect
		 */
		protected abstract CompletionStage<Boolean> load(T item);

		/** Route the current selection for playback unless it is already routed. */
		public boolean activate() { return router.route(this, false, false); }

		/** Re-route the current selection even when it is already routed or published. */
		public boolean reselect() { return router.route(this, true, false); }

		/** Route the current selection for playback; play immediately when it is already current. */
		public void play() {
			router.route(this, false, true);
		}

		/** Whether this source is the one routed for playback. */
		public boolean isActive() { return router.isActive(this); }
	}

	/**
	 * Inner class, so start and completed work directly on the router's pending, active and
	 * published fields. play is mutable so that a later call for the same item can add a play
	 * request.
	 */
	private final class Request<T> {
		private final Source<T> source;
		private final T item;
		private boolean play;

		private Request(Source<T> source, T item, boolean play) {
			this.source = source;
			this.item = item;
			this.play = play;
		}

		private boolean isFrom(Source<?> source) { return this.source == source; }

		private boolean isFor(Source<?> source, Object item) {
			return isFrom(source) && Objects.equals(this.item, item);
		}

		private void alsoPlay(boolean play) { this.play = this.play || play; }

		private void start() {
			pending = this;
			// A load that completes false, null or exceptionally counts as not loaded. The
			// callback runs on the thread that completes the stage, or right here if the stage is
			// already complete.
			source.load(item).whenComplete((loaded, error) -> completed(error == null && Boolean.TRUE.equals(loaded)));
		}

		private void completed(boolean loaded) {
			// Stale completions are dropped because a newer request or a cleared selection has
			// replaced pending. A rejected load leaves the previous active source and published
			// item untouched.
			if (this != pending) return;
			pending = null;
			if (!loaded) return;
			active = source;
			published = item;
			// Play fires once, as the accepted publication settles
			if (play) startPlayback();
		}
	}

	private Source<?> active;
	private Object published;
	private Request<?> pending;

	private <T> boolean route(Source<T> source, boolean force, boolean play) {
		T item = source.current();
		// With no selection, clearing published makes the next activate of this source load again.
		// Dropping its pending request voids that load's completion.
		if (item == null) {
			if (isActive(source)) published = null;
			if (pending != null && pending.isFrom(source)) pending = null;
			return false;
		}

		if (!force) {
			if (pending != null && pending.isFor(source, item)) {
				pending.alsoPlay(play);
				return true;
			}

			// This requires no load in flight. For example, if A is active with x and B is loading
			// y, A.play() starts a fresh load of x that replaces B's request.
			if (pending == null && isActive(source) && Objects.equals(item, published)) {
				if (play) startPlayback();
				return true;
			}
		}

		// This replaces any pending request, even another source's. With force it happens even
		// when the item is already published or loading.
		new Request<>(source, item, play).start();
		return true;
	}

	private boolean isActive(Source<?> source) { return active == source; }

	protected void startPlayback() {
		SoundDataHub.getCurrent().play();
	}
}
