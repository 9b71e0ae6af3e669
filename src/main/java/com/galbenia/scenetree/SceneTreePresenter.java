/*
 * Attaches the FXML tree control to the world's SceneTree and then builds it; this order is needed
 * because buildTree fills the control set in the first call.
 */
package com.galbenia.scenetree;

import javafx.fxml.FXML;

import javax.inject.Inject;

import org.controlsfx.control.CheckTreeView;

public class SceneTreePresenter {
	@Inject private SceneTreeModel sceneTreeModel;

	@FXML private CheckTreeView<String> tree;

	public void start(String world) {
		sceneTreeModel.getSceneTree(world).setSceneTree(tree);
		sceneTreeModel.getSceneTree(world).buildTree();
	}
}
