/*
 * Holds the focused mode and the list of mode listeners for every implementation; subclasses
 * perform the visible switch in select and then call shown, which updates the mode and notifies
 * listeners only when the mode actually changes. show is the public entry, so callers never set
 * the mode directly.
 */
package com.galbenia.audio.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.scene.Node;

/**
 * The interface between a displayed arrangement of workspaces and the logic
 * that selects among them. This allows logic regarding the Explore, Combine,
 * Synthesize, Record, and Arrange workspaces to be written regardless of how
 * they are displayed.
 * <p>
 * Implementations determine how the workspaces are displayed.
 * {@link StackedWorkspace} is the implementation that displays the workspaces
 * in a stack, one at a time.
 * <p>
 * The workspace's mode is its focus, switched by {@link #show}, and
 * notification can be given when the focus changes.
 */
public abstract class Workspace {
	private final List<Consumer<WorkspaceMode>> listeners = new ArrayList<>();
	private WorkspaceMode mode;

	/**
	 * @return the workspace currently in focus, or null if no workspace has
	 * 			been in focus
	 */
	public WorkspaceMode getMode() {
		return mode;
	}

	/** Bring the given workspace into focus. */
	public void show(WorkspaceMode mode) {
		select(Objects.requireNonNull(mode));
	}

	/** @return whether the given mode is displayed by this workspace. */
	public abstract boolean isShowing(WorkspaceMode mode);

	/**
	 * @return the root node of the content that the given mode shows in this
	 * 			workspace
	 */
	public abstract Node getContent(WorkspaceMode mode);

	/**
	 * @return the node presenting the given mode's active state
	 */
	public abstract Node getSwitcher(WorkspaceMode mode);

	/**
	 * @return the node of the area in which the given mode is shown
	 */
	public abstract Node getArea(WorkspaceMode mode);

	/** Transition to the given mode. */
	protected abstract void select(WorkspaceMode mode);

	/** Register a listener for focus changes of the workspace. */
	public void addModeListener(Consumer<WorkspaceMode> listener) {
		listeners.add(Objects.requireNonNull(listener));
	}

	/** Notify the listener whenever the given mode starts or stops showing. */
	public void onShowingChanged(WorkspaceMode mode, Consumer<Boolean> listener) {
		// The one-element array lets the lambda keep the last reported state; the state at
		// registration is never reported, and a switch from EXPLORE to COMBINE tells a SYNTHESIZE
		// listener nothing.
		boolean[] showing = {isShowing(mode)};
		addModeListener(current -> {
			boolean now = isShowing(mode);
			if (now == showing[0]) return;
			showing[0] = now;
			listener.accept(now);
		});
	}

	/** Notify that the mode has become the focused mode. */
	protected void shown(WorkspaceMode mode) {
		if (mode == null || mode == this.mode) return;
		this.mode = mode;
		// Iterating a copy lets a listener register others during notification without a
		// ConcurrentModificationException; the new ones first hear the next change.
		for (Consumer<WorkspaceMode> listener : List.copyOf(listeners)) {
			listener.accept(mode);
		}
	}
}
