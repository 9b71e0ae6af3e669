/*
 * Context menu for the scene tree. An Add submenu has one item per BasicObjects entry, and a
 * Delete submenu has a Confirm item; both act on the selected tree item through SceneTree.
 */
package com.galbenia.scenetree;

import com.galbenia.presentation.scenecomponents.BasicObjects;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import org.controlsfx.control.CheckTreeView;

class SceneTreeContextMenu extends ContextMenu {
	private final SceneTree sceneTreeModel;

	SceneTreeContextMenu(SceneTree sceneTreeModel, CheckTreeView<String> tree) {
		this.sceneTreeModel = sceneTreeModel;
		construct();
	}

	private void construct() {
		createAddMenu();
		createDeleteMenu();
	}

	private void createAddMenu() {
		Menu add = new Menu("Add");

		for (BasicObjects object : BasicObjects.values()) {
			MenuItem addObject = new MenuItem(object.getFriendlyName());
			add.getItems().add(addObject);

			// build() runs on each click, so every addition gets its own new node.
			addObject.setOnAction(event -> sceneTreeModel.add(object.build()));
		}

		getItems().add(add);
	}

	private void createDeleteMenu() {
		Menu delete = new Menu("Delete");

		MenuItem deleteConfirm = new MenuItem("Confirm");
		delete.getItems().addAll(deleteConfirm);
		// Deletion runs only from the nested Confirm item, so opening Delete alone removes
		// nothing.
		deleteConfirm.setOnAction(event -> sceneTreeModel.deleteSelected());

		getItems().add(delete);
	}

	@Override
	public void show(Node anchor, double screenX, double screenY) {
		// The menu is not shown without a selection, because add and deleteSelected both read the
		// selected item.
		if (sceneTreeModel.getSelected() == null)
			return;
		super.show(anchor, screenX, screenY);
	}
}
