/*
 * Holds optional scene callbacks and runs an edit in two stages. On the background executor,
 * runEdit checks whether confirmation is required and given. It then sends either the fallback, or
 * the edit followed by changesApplied, to the UI executor.
 */
package com.galbenia.audio.ui;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

public class AudioSceneChangeHandler {
	private Supplier<Boolean> confirmChanges;
	private Runnable changesApplied;
	private Runnable sceneUpdated;
	private Runnable audioChoicesUpdated;

	public Supplier<Boolean> getConfirmChanges() {
		return confirmChanges;
	}

	public void setConfirmChanges(Supplier<Boolean> confirmChanges) {
		this.confirmChanges = confirmChanges;
	}

	public Runnable getChangesApplied() {
		return changesApplied;
	}

	public void setChangesApplied(Runnable changesApplied) {
		this.changesApplied = changesApplied;
	}

	public Runnable getSceneUpdated() {
		return sceneUpdated;
	}

	public void setSceneUpdated(Runnable sceneUpdated) {
		this.sceneUpdated = sceneUpdated;
	}

	public Runnable getAudioChoicesUpdated() {
		return audioChoicesUpdated;
	}

	public void setAudioChoicesUpdated(Runnable audioChoicesUpdated) {
		this.audioChoicesUpdated = audioChoicesUpdated;
	}

	public void runEdit(Executor background, Executor ui, Supplier<Boolean> confirmation, Runnable edit, Runnable fallback) {
		// confirmChanges is read on the caller's thread. Only an explicit TRUE makes confirmation
		// required; null or anything else skips it.
		boolean confirmRequired = confirmChanges != null && Boolean.TRUE.equals(confirmChanges.get());
		background.execute(() -> {
			// The confirmation runs on the background executor, so a blocking confirmation does
			// not hold the caller. A null confirmation lets the edit proceed even when
			// confirmation is required.
			if (confirmRequired && confirmation != null && !Boolean.TRUE.equals(confirmation.get())) {
				if (fallback != null) {
					ui.execute(fallback);
				}
			} else {
				// Both steps run in this order on the UI executor. changesApplied runs even when
				// edit is null.
				ui.execute(() -> {
					if (edit != null) {
						edit.run();
					}
					if (changesApplied != null) {
						changesApplied.run();
					}
				});
			}
		});
	}
}
