/*
 * Hands out one SceneTree per world name, creating it with the injected viewer and editor models
 * on first request. It records the most recently constructed instance in a static field, which
 * getCurrent returns.
 */
package com.galbenia.scenetree;

import com.galbenia.presentation.objecteditor.ObjectEditorModel;
import com.galbenia.viewer.RingsViewerModel;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class SceneTreeModel {
    private static SceneTreeModel current;

    @Inject private RingsViewerModel ringsViewerModel;
    @Inject private ObjectEditorModel objectEditorModel;

    private Map<String, SceneTree> trees;

    public SceneTreeModel() {
        this.current = this;
        this.trees = new HashMap<>();
    }

    public SceneTree getSceneTree(String world) {
        if (!trees.containsKey(world)) {
            // Later calls with the same name return this instance, so the presenter's setSceneTree
            // and buildTree both act on one tree.
            trees.put(world, new SceneTree(world, ringsViewerModel, objectEditorModel));
        }

        return trees.get(world);
    }

    public static SceneTreeModel getCurrent() {
        return current;
    }
}
