/*
 * Tracks a press-and-release cycle with three fields: pressed, dragged and a single deferred
 * action. The filters installed by attach feed press, drag, release and drag-done events into the
 * package-private handlers. selectionChanged reads that state to run, defer or drop an action, and
 * only the latest deferred action is kept for each press.
 */
package com.galbenia.audio.ui;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;

/**
 * Distinguishes a click on a JavaFX node from the press that begins a drag.
 * <p>
 * An action triggered by a change of selection during a press is deferred
 * until the mouse is released, and abandoned if a drag begins in the
 * meantime. Outside a press, the action runs at once.
 */
public final class ClickToPlayGate {
	private boolean pressed;
	private boolean dragged;
	private Runnable deferred;

	/**
	 * @param node the node whose presses are to be governed
	 * @return a gate governing presses which begin on the node
	 */
	public static ClickToPlayGate install(Node node) {
		return new ClickToPlayGate().attach(node);
	}

	/**
	 * Governs presses which begin on the given node, using event filters so
	 * the gate sees the events before the node's subtree.
	 *
	 * @return this
	 */
	public ClickToPlayGate attach(Node node) {
		Objects.requireNonNull(node, "node");
		// Event filters run in the capturing phase, so the press state is updated before the
		// node's own handlers see the same event.
		node.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> pressed());
		node.addEventFilter(MouseEvent.DRAG_DETECTED, e -> dragDetected());
		node.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> released());
		// Ends the press after a drag-and-drop gesture as well, so later selection changes are not
		// deferred indefinitely.
		node.addEventFilter(DragEvent.DRAG_DONE, e -> gestureEnded());
		return this;
	}

	/**
	 * A change of selection has been made, which drives an action. Outside a
	 * press it runs at once; during a press it is deferred to the release,
	 * unless a drag has already begun, in which case it is dropped.
	 *
	 * @param action the action, to be run on the release if no drag began
	 */
	public void selectionChanged(Runnable action) {
		if (!pressed) {
			action.run();
		} else if (!dragged) {
			// A later change within the same press replaces the earlier deferred action.
			deferred = action;
		}
	}

	/**
	 * A press has begun.
	 */
	void pressed() {
		pressed = true;
		dragged = false;
		deferred = null;
	}

	/**
	 * A drag has begun, and any deferred action is abandoned.
	 */
	void dragDetected() {
		dragged = true;
		deferred = null;
	}

	/**
	 * The press is over; the deferred action runs if no drag began.
	 */
	void released() {
		// The action is taken and the state cleared before it runs, so if it triggers another
		// selection change, that change runs at once instead of being deferred.
		Runnable action = dragged ? null : deferred;
		pressed = false;
		deferred = null;
		if (action != null) action.run();
	}

	/**
	 * A drag gesture has finished; the press is over and any deferred
	 * action is discarded without running.
	 */
	void gestureEnded() {
		// dragged stays set here; the next press clears it.
		pressed = false;
		deferred = null;
	}
}
