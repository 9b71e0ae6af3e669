/*
 * Lists the dashboard panes, each pairing an afterburner FXMLView class with a display title. Each
 * constant builds its view once, when the enum is first initialized, and keeps that Parent, so
 * every getView call returns the same node.
 */
package com.galbenia.presentation.dashboard;

import com.airhacks.afterburner.views.FXMLView;
import com.galbenia.presentation.objecteditor.ObjectEditorView;
import com.galbenia.presentation.sceneanimation.SceneAnimationView;
import com.galbenia.presentation.scenecomponents.SceneComponentsView;
import com.galbenia.scenetree.SceneTreeView;
import com.galbenia.viewer.RingsViewerView;

import javafx.scene.Parent;

public enum ModelingDashboardPanes {

    SCENE_VIEWER(RingsViewerView.class, "Scene Viewer"),
    SCENE_COMPONENTS(SceneComponentsView.class, "Scene Components"),
    SCENE_TREE(SceneTreeView.class, "Scene Tree"),
    TIMELINE(SceneAnimationView.class, "Timeline"),
    OBJECT_EDITOR(ObjectEditorView.class, "Object Editor"),
    ;

    /** Title of this view.  */
    private final String viewTitle;

    /** The visual representation of the underlying model. */
    private Parent view;

    ModelingDashboardPanes(Class c, String viewTitle) {
        this.viewTitle = viewTitle;
        try {
            // The class is created through its no-argument constructor; if that or getView throws,
            // the error is printed and view stays null, so getView then returns null.
            this.view = ((FXMLView) c.newInstance()).getView();
        } catch (Exception e) {
            System.err.println("Error creating view enumeration:");
            e.printStackTrace();
        }
    }

    public String getViewTitle() {
        return viewTitle;
    }

    public Parent getView() {
        return view;
    }
}
