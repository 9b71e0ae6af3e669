/*
 * Shows the selection path of a HierarchicalMultiList as a row of buttons, one per path depth,
 * with separator labels between them, or a single hint label when the path is empty. It rebuilds
 * itself from scratch each time the list finishes a refresh pass, and each button selects its own
 * depth in the list again.
 */
package com.galbenia.audio.pattern.ui;

import io.galbenia.relation.Tree;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Breadcrumb navigation bar showing the current selection path as clickable
 * chips. Clicking a chip navigates to that depth level.
 */
public class PathTrail<T extends Tree<T>> extends HBox {

    private final HierarchicalMultiList<T> list;
    private final String hint;

    /**
     * Creates a PathTrail bound to the given HierarchicalMultiList.
     *
     * @param list  The list to navigate
     * @param hint  Text to show when nothing is selected (e.g. "Select a project to begin")
     */
    public PathTrail(HierarchicalMultiList<T> list, String hint) {
        super(4);
        this.list = list;
        this.hint = hint;
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("path-trail");
        // The list runs this at the end of every refresh pass, including the second pass that
        // follows a selection.
        list.addRefreshListener(this::update);
        update();
    }

    /**
     * Rebuilds the trail from the current selection path.
     * Called automatically via {@link HierarchicalMultiList#addRefreshListener}.
     */
    public void update() {
        getChildren().clear();
        if (list.getPath().isEmpty()) {
            Label lbl = new Label(hint);
            lbl.getStyleClass().add("text-secondary");
            getChildren().add(lbl);
            return;
        }
        for (int d = 0; d < list.getPath().size(); d++) {
            if (d > 0) {
                Label sep = new Label("\u203a");
                sep.getStyleClass().add("text-secondary");
                getChildren().add(sep);
            }
            final int depth = d;
            // getPathName adds the detail suffix when a sibling shares the name, matching the text
            // shown in the column.
            Button btn = new Button(list.getPathName(d));
            btn.getStyleClass().add("chip");
            // select trims the path to this depth and requests focus on the column at that depth.
            btn.setOnAction(e -> list.select(depth));
            getChildren().add(btn);
        }
    }

    /** Returns the number of chip Buttons in this trail. */
    public int getChipCount() {
        return (int) getChildren().stream()
                .filter(node -> node instanceof Button)
                .count();
    }
}
