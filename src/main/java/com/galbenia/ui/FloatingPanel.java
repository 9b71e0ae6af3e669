/*
 * Keeps a floating panel's shown state only in the panel's own visible property, so toggle,
 * setShown and any binding on shownProperty all act on the same value; closeOnPressOutside
 * attaches the hiding behavior to a root pane.
 */
package com.galbenia.ui;

import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

/**
 * A panel opened in response to an opener Node (e.g. a button that sits outside the
 * panel) that hides again when the user presses outside both the panel and the opener.
 * The panel's shown state ({@link Node#visibleProperty}) is accessible via
 * {@link #shownProperty()} and {@link #getPanel()} for layout or binding.
 */
public class FloatingPanel {
	private final Node panel;
	private final Node opener;

	public FloatingPanel(Node panel, Node opener) {
		this.panel = Objects.requireNonNull(panel);
		this.opener = Objects.requireNonNull(opener);
		// The panel starts hidden until it is opened.
		panel.setVisible(false);
	}

	public Node getPanel() { return panel; }

	public boolean isShown() { return panel.isVisible(); }
	public void setShown(boolean v) { panel.setVisible(v); }
	public void toggle() { setShown(!isShown()); }
	public BooleanProperty shownProperty() { return panel.visibleProperty(); }

	/**
	 * True when {@code node} is the panel, the opener, or a descendant of either.
	 */
	public boolean contains(Node node) {
		// Walks up the parent chain from the node; a null node, such as a press target that is not
		// a Node, counts as outside.
		for (Node n = node; n != null; n = n.getParent()) {
			if (n == panel || n == opener) return true;
		}
		return false;
	}

	/**
	 * Hides the panel whenever a mouse press lands outside both the panel and its opener.
	 * The filter only hides; events are not consumed.
	 */
	public void closeOnPressOutside(Pane root) {
		// A filter sees the press in the capture phase, before child handlers. Presses on the
		// opener are ignored here, so an opener that toggles the panel does not see it hidden
		// first and then reopened.
		root.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			if (!isShown()) return;

			Node target = e.getTarget() instanceof Node ? (Node) e.getTarget() : null;
			if (!contains(target)) {
				setShown(false);
			}
		});
	}
}
