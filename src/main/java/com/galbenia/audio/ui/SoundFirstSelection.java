/*
 * Publishes one selection through its ticket: the sound goes out on the UI thread while
 * source-specific details are fetched in parallel. The details follow later only if the ticket is
 * still current. Subclasses supply requestDetails and may hook the settle and failure
 * notifications. The returned future reflects only the sound publication.
 */
package com.galbenia.audio.ui;

import com.galbenia.ui.FXFeatures;

import java.util.concurrent.CompletableFuture;

import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SpatialDataHub;
import org.galbenia.spatial.SpatialTimeseries;

/**
 * Publishes a sound immediately and optional details when they arrive.
 */
abstract class SoundFirstSelection implements FXFeatures {
	private final SelectionSequencer.Ticket ticket;
	private final SoundData sound;

	protected SoundFirstSelection(SelectionSequencer.Ticket ticket, SoundData sound) {
		this.ticket = ticket;
		this.sound = sound;
	}

	protected SoundData getSound() {
		return sound;
	}

	/**
	 * Start detail acquisition and publish the sound on the interaction thread.
	 *
	 * @return Whether the sound was published while its request remained current
	 */
	public CompletableFuture<Boolean> publish() {
		// Publishing goes through the ticket, so a request already superseded when the UI task
		// runs completes false without touching the hub.
		onUiThread(() -> ticket.publish(this::publishSound));

		details().whenComplete((details, failure) -> {
			// A failure is reported and then treated as no details, so detailsSettled still runs
			// exactly once.
			if (failure != null) detailsFailed(failure);
			detailsResolved(failure == null ? details : null);
		});

		return ticket.result();
	}

	private CompletableFuture<? extends SpatialTimeseries> details() {
		try {
			CompletableFuture<? extends SpatialTimeseries> details = requestDetails();
			// Turning null and synchronous throws into futures lets publish handle every outcome
			// in one whenComplete.
			return details == null ? CompletableFuture.completedFuture(null) : details;
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	private void detailsResolved(SpatialTimeseries details) {
		// This runs on whichever thread completed the details future, before the currency check on
		// the UI thread.
		detailsSettled();
		onUiThread(() -> {
			// Currency is checked on the UI thread at publish time, so details that arrive after a
			// newer selection began are dropped. Empty details are skipped too.
			if (ticket.isCurrent() && details != null && !details.isEmpty()) {
				publishDetails(details);
			}
		});
	}

	/**
	 * Execute work on the component's interaction thread.
	 *
	 * @param task Work to run
	 */
	protected void onUiThread(Runnable task) {
		runOnFxThread(task);
	}

	/**
	 * Start source-specific detail acquisition.
	 *
	 * @return Future completing with details or null when there are no details
	 */
	protected abstract CompletableFuture<? extends SpatialTimeseries> requestDetails();

	/**
	 * Publish the current sound.
	 */
	protected void publishSound() {
		SoundDataHub.getCurrent().selected(sound);
	}

	/**
	 * Publish current-selection details supplied by the current request.
	 *
	 * @param details Spatial details for the current sound
	 */
	protected void publishDetails(SpatialTimeseries details) {
		SpatialDataHub.getCurrent().selected(details);
	}

	/**
	 * Notify that detail acquisition reached a terminal result.
	 */
	protected void detailsSettled() {
	}

	/**
	 * Notify that details could not be acquired. Sound publication is unaffected.
	 *
	 * @param failure Failure that prevented detail publication
	 */
	protected void detailsFailed(Throwable failure) {
	}
}
