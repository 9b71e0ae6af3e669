package com.galbenia.audio.ui;

import java.util.function.Supplier;

/** Callback registry for audio scene change events. */
public class AudioSceneChangeHandler {
	/**
	 * Every callback starts out null; callers must check before invoking one.
	 */
	private Supplier<Boolean> confirmChanges;
	private Runnable changesApplied;
	private Runnable sceneUpdated;
	private Runnable audioChoicesUpdated;

	/** Returns the supplier that asks the user to confirm destructive scene changes. */
	public Supplier<Boolean> getConfirmChanges() { return confirmChanges; }
	/** Sets the supplier that asks the user to confirm destructive scene changes. */
	public void setConfirmChanges(Supplier<Boolean> confirmChanges) { this.confirmChanges = confirmChanges; }

	/** Returns the callback invoked after scene changes are applied. */
	public Runnable getChangesApplied() { return changesApplied; }
	/** Sets the callback invoked after scene changes are applied. */
	public void setChangesApplied(Runnable changesApplied) { this.changesApplied = changesApplied; }

	/** Returns the callback invoked when the scene data is updated. */
	public Runnable getSceneUpdated() { return sceneUpdated; }
	/** Sets the callback invoked when the scene data is updated. */
	public void setSceneUpdated(Runnable sceneUpdated) { this.sceneUpdated = sceneUpdated; }

	/** Returns the callback invoked when available audio choices change. */
	public Runnable getAudioChoicesUpdated() { return audioChoicesUpdated; }
	/** Sets the callback invoked when available audio choices change. */
	public void setAudioChoicesUpdated(Runnable audioChoicesUpdated) { this.audioChoicesUpdated = audioChoicesUpdated; }
}
