/*
 * Shows one narrow button for each path depth whose column has scrolled out of a
 * HierarchicalMultiList's viewport, rebuilding the buttons on every list refresh. update counts
 * the hidden columns as the viewport offset capped at the path length. Each button selects its own
 * depth when pressed.
 */
package com.galbenia.audio.pattern.ui;

import io.galbenia.relation.Tree;

import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Slim vertical tabs in front of the visible {@link HierarchicalMultiList}
 * columns: the name of each path entry whose column has scrolled out of the
 * viewport, rotated to read bottom-to-top.
 *
 * A spine is a Button carrying the depth's select action, so a click
 * navigates to that depth.
 */
public class ColumnSpines<T extends Tree<T>> extends HBox {
	/** Fixed width of each spine. */
	public static final double SPINE_WIDTH = 34.0;

	/**
	 * The list this reads path names and the viewport offset from, and forwards selections to.
	 */
	private final HierarchicalMultiList<T> list;

	public ColumnSpines(HierarchicalMultiList<T> list) {
		this.list = list;

		getStyleClass().add("column-spines");
		setFillHeight(true);

		// The listener keeps the spines in step with every later refresh, and the direct call
		// covers the state at construction.
		list.addRefreshListener(this::update);
		update();
	}

	/** Rebuilds the tabs to match the current viewport; hidden when there are none. */
	public void update() {
		getChildren().clear();

		// Capping at the path size keeps getPathName within the path, so an offset of 5 with a
		// 3-entry path gives 3 spines.
		int hidden = Math.min(list.getViewportOffset(), list.getPath().size());

		for (int depth = 0; depth < hidden; depth++) {
			getChildren().add(spine(depth, list.getPathName(depth)));
		}

		setVisible(hidden > 0);
		// Unmanaged as well as invisible, so the empty box takes no width in the layout.
		setManaged(hidden > 0);
	}

	/** The number of tabs currently showing -- the scrolled-out column count. */
	public int getSpineCount() {
		return getChildren().size();
	}

	private Button spine(int depth, String name) {
		Label label = new Label(name);
		label.setRotate(-90);

		Button spine = new Button();
		// Wrapping the rotated label in a Group makes layout use its rotated bounds, so the
		// spine's height follows the length of the text.
		spine.setGraphic(new VBox(new Group(label)));
		spine.getStyleClass().add("column-spine");
		spine.setTooltip(new Tooltip(name));
		spine.setMinWidth(SPINE_WIDTH);
		spine.setPrefWidth(SPINE_WIDTH);
		spine.setMaxWidth(SPINE_WIDTH);
		// An unbounded max height lets the fill-height HBox stretch the spine to full height,
		// while the fixed widths hold it at SPINE_WIDTH.
		spine.setMaxHeight(Double.MAX_VALUE);
		HBox.setHgrow(spine, Priority.NEVER);
		// Each button captures its own depth, so pressing it calls select for that depth.
		spine.setOnAction(e -> list.select(depth));
		return spine;
	}
}
