/*
 * Shows a node only while an AudioLibraryUI reports pending details, starting hidden. Every change
 * is applied on the JavaFX application thread, even when the update arrives from another thread.
 */
package com.galbenia.audio.ui;

import javafx.application.Platform;
import javafx.scene.Node;

public class SpatialAnalysisIndicator {
	private final Node indicator;

	public SpatialAnalysisIndicator(Node indicator) {
		this.indicator = indicator;
		setVisible(false);
	}

	public void observe(AudioLibraryUI library) {
		if (library == null) return;
		library.addDetailsPendingListener(this::setVisible);
		setVisible(library.isDetailsPending());
	}

	private void setVisible(boolean visible) {
		if (indicator == null) return;
		if (Platform.isFxApplicationThread()) {
			applyVisible(visible);
		} else {
			Platform.runLater(() -> applyVisible(visible));
		}
	}

	private void applyVisible(boolean visible) {
		indicator.setVisible(visible);
		// Clearing managed along with visible means a hidden indicator takes no layout space.
		indicator.setManaged(visible);
	}
}
