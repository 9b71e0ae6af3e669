package com.galbenia.audio.ui;

import javafx.application.Platform;
import javafx.scene.Node;

/**
 * Light-weight visual indicator that reports whether an {@link AudioLibraryUI}'s
 * details are currently pending.
 *
 * <p>The indicator is driven via the {@link AudioLibraryUI#setDetailsPendingListener}
 * callback so it has no polling loop. This class marshals each update onto the
 * JavaFX Application Thread via {@link Platform#runLater} so external (non-FX)
 * callers are safe.</p>
 *
 * <p>The indicator is hidden by default. Hidden state is implemented via
 * {@link Node#setVisible} and {@link Node#setManaged} so the space is fully
 * reclaimed when not in use.</p>
 */
public class SpatialAnalysisIndicator {
	private final Node indicator;

	/**
	 * Construct a new indicator wrapping the supplied node.
	 *
	 * <p>The node is hidden immediately so the indicator does not flash on
	 * screen before {@link #observe(AudioLibraryUI)} runs. The caller is
	 * responsible for parenting {@code indicator} into a scene graph and
	 * positioning it.</p>
	 *
	 * @param indicator any {@link Node} that should be shown while details
	 *                  are pending, such as a
	 *                  {@link javafx.scene.control.ProgressIndicator} or a
	 *                  small {@link javafx.scene.control.Label}. May be
	 *                  {@code null}, in which case visibility updates are ignored.
	 */
	public SpatialAnalysisIndicator(Node indicator) {
		this.indicator = indicator;
		// Hiding in the constructor also runs through runLater when built off the FX thread, so
		// the node may appear briefly until that runs.
		setVisible(false);
	}

	/**
	 * Register this indicator as the details-pending listener for the supplied
	 * library and apply the library's current pending state.
	 *
	 * @param library the library whose {@link AudioLibraryUI#setDetailsPendingListener}
	 *                hook will receive this indicator. May be {@code null},
	 *                in which case the call is a no-op.
	 */
	public void observe(AudioLibraryUI library) {
		if (library == null) return;
		// The listener is registered before the current state is read so a change between the two
		// calls is not missed.
		library.setDetailsPendingListener(this::setVisible);
		setVisible(library.isDetailsPending());
	}

	/**
	 * Update visibility on the JavaFX Application Thread, wrapping the change in
	 * {@link Platform#runLater} when not already on the FX thread.
	 *
	 * @param visible {@code true} to reveal the indicator, {@code false} to
	 *                hide it
	 */
	private void setVisible(boolean visible) {
		if (indicator == null) return;
		if (Platform.isFxApplicationThread()) {
			applyVisible(visible);
		} else {
			// Updates from other threads are queued in order, so the last published state wins on
			// the FX thread.
			Platform.runLater(() -> applyVisible(visible));
		}
	}

	private void applyVisible(boolean visible) {
		indicator.setVisible(visible);
		// setManaged(false) removes the node from layout, so the parent no longer reserves its
		// space.
		indicator.setManaged(visible);
	}
}
