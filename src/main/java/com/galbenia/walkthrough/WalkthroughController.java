package com.galbenia.walkthrough;

import javafx.application.Platform;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

/**
 * Controller for the walkthrough/tutorial system.
 * Manages the overlay UI and coordinates with WalkthroughManager.
 */
public class WalkthroughController {

	private final WalkthroughManager manager;
	private final WalkthroughOverlay overlay;
	private Pane rootContainer;

	public WalkthroughController() {
		this.manager = WalkthroughManager.getInstance();
		this.overlay = new WalkthroughOverlay();

		// Wire up overlay button actions
		overlay.setOnNext(this::handleNext);
		overlay.setOnBack(this::handleBack);
		overlay.setOnSkip(this::handleSkip);

		// Listen for step changes
		manager.setStepChangeListener(this::showStep);
		// The manager keeps one listener of each kind, so a later registration replaces these.
		manager.setTourCompleteListener(this::handleTourComplete);
		manager.setTourCancelledListener(this::handleTourCancelled);
	}

	/**
	 * Attaches the walkthrough system to the main application container.
	 *
	 * @param rootContainer the root pane of the application
	 */
	public void attach(Pane rootContainer) {
		this.rootContainer = rootContainer;
	}

	/**
	 * Starts a walkthrough tour.
	 *
	 * @param tourId the tour ID
	 */
	public void startTour(String tourId) {
		// The overlay needs a container to be added to, so the tour is not started at all without
		// one.
		if (rootContainer == null) {
			System.err.println("[WalkthroughController] Cannot start tour - not attached to container");
			return;
		}

		if (manager.startTour(tourId)) {
			showOverlay();
		}
	}

	/**
	 * Starts a walkthrough tour from an object.
	 *
	 * @param tour the tour to start
	 */
	public void startTour(WalkthroughTour tour) {
		if (rootContainer == null) {
			System.err.println("[WalkthroughController] Cannot start tour - not attached to container");
			return;
		}

		if (manager.startTour(tour)) {
			showOverlay();
		}
	}

	/**
	 * Returns whether a tour is currently active.
	 */
	public boolean isActive() {
		return manager.isActive();
	}

	/**
	 * Returns the manager instance.
	 */
	public WalkthroughManager getManager() {
		return manager;
	}

	private void showOverlay() {
		// Overlay changes are queued on the FX thread so tours can be started from any thread.
		Platform.runLater(() -> {
			// Add to root container if not already there
			if (!rootContainer.getChildren().contains(overlay)) {
				rootContainer.getChildren().add(overlay);

				// Make overlay fill the container
				if (rootContainer instanceof AnchorPane) {
					// Zero anchors stretch the overlay over the whole container; other pane types
					// keep its own size.
					AnchorPane.setTopAnchor(overlay, 0.0);
					AnchorPane.setBottomAnchor(overlay, 0.0);
					AnchorPane.setLeftAnchor(overlay, 0.0);
					AnchorPane.setRightAnchor(overlay, 0.0);
				}
			}

			overlay.setVisible(true);
			overlay.toFront();
		});
	}

	private void hideOverlay() {
		Platform.runLater(() -> {
			overlay.hide();
			// Remove from the container on a later pulse
			Platform.runLater(() -> rootContainer.getChildren().remove(overlay));
		});
	}

	private void showStep(WalkthroughStep step) {
		// The step is shown with the tour and index read when the queued task runs, not when the
		// step changed.
		if (step == null) return;

		Platform.runLater(() -> {
			WalkthroughTour tour = manager.getCurrentTour();
			int stepIndex = manager.getCurrentStepIndex();

			if (tour != null) {
				overlay.showStep(step, tour, stepIndex);
			}
		});
	}

	private void handleNext() {
		// nextStep returning false means there was no further step, so the tour is over.
		if (!manager.nextStep()) {
			// Tour completed
			hideOverlay();
		}
	}

	private void handleBack() {
		manager.previousStep();
	}

	private void handleSkip() {
		manager.cancelTour();
		hideOverlay();
	}

	private void handleTourComplete() {
		hideOverlay();
		System.out.println("[WalkthroughController] Tour completed");
	}

	private void handleTourCancelled() {
		hideOverlay();
		System.out.println("[WalkthroughController] Tour cancelled");
	}
}
