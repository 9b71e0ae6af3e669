/*
 * Keeps a CheckTreeView in step with one world's node graph. A map from each scene Node to its
 * tree item lets world change events add and remove items, and lets clicks on shapes in the 3D
 * scene select their entries. setSceneTree must run before buildTree, which fills the map from the
 * world root. Selecting an item forwards its node to the object editor and moves the highlight.
 */
package com.galbenia.scenetree;

import com.galbenia.presentation.objecteditor.ObjectEditorModel;
import com.galbenia.viewer.RingsViewerModel;
import com.galbenia.viewer.RingsViewerWorld;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.ListChangeListener;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.shape.Shape3D;

import org.controlsfx.control.CheckTreeView;

public class SceneTree {
	private RingsViewerWorld ringsViewerModel;
	private ObjectEditorModel objectEditorModel;

	private CheckTreeView<String> tree;
	/**
	 * Holds each node currently shown in the tree; updateTree, removeNode and the shape click
	 * handlers look items up here.
	 */
	private Map<Node, NodeCheckBoxTreeItem> mapping;

	public SceneTree(String world, RingsViewerModel ringsViewerModel,
					 ObjectEditorModel objectEditorModel) {
		this.mapping = new HashMap<>();

		this.ringsViewerModel = ringsViewerModel.getWorld(world);
		this.objectEditorModel = objectEditorModel;

		// Registered at construction, before any tree exists; the listener relies on buildTree
		// having filled the map.
		this.ringsViewerModel.addWorldListener(this::updateTree);
	}

	public CheckTreeView<String> getSceneTree() {
		return tree;
	}

	void setSceneTree(CheckTreeView<String> tree) {
		this.tree = tree;
		tree.setContextMenu(new SceneTreeContextMenu(this, tree));
		tree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// A cleared selection reports null, and then there is nothing to forward.
			if (newValue == null) {
				return;
			}
			// Every item in this tree is built by buildNode, so the cast holds.
			NodeCheckBoxTreeItem newSelection = (NodeCheckBoxTreeItem) newValue;
			newSelection.onListItemClicked((NodeCheckBoxTreeItem) oldValue);
			objectEditorModel.newObjectSelected(newSelection.getNode());
		});
	}

	void buildTree() {
		// Clearing first leaves only the entries of the new root in the map.
		mapping.clear();
		tree.setRoot(buildNode(ringsViewerModel.getWorld()));
	}

	private NodeCheckBoxTreeItem buildNode(Node node) {
		NodeCheckBoxTreeItem treeGroup = new NodeCheckBoxTreeItem(node);

		treeGroup.selectedProperty().addListener((observable, oldValue, newValue) -> {
			treeGroup.onCheckboxClicked();
		});
		// Independent mode stops a parent's checkbox from checking or unchecking its children, so
		// each node's visibility follows only its own box.
		treeGroup.setIndependent(true);

		treeGroup.setExpanded(true);

		mapping.put(node, treeGroup);

		if (node instanceof Group) {
			// Recurses into groups; any other node becomes a leaf.
			for (Node child : ((Group) node).getChildren()) {
				treeGroup.getChildren().add(buildNode(child));
			}
		}

		// Clicking a shape in the scene selects its entry in the tree
		if (node instanceof Shape3D) {
			node.setOnMouseClicked(e -> {
				// The item is looked up at click time, so the handler finds the current entry even
				// after the tree is rebuilt.
				tree.getSelectionModel().select(mapping.get(node));
			});
		}

		return treeGroup;
	}

	private void updateTree(ListChangeListener.Change<? extends Node> c) {
		while (c.next()) {
			if (c.wasPermutated()) {
				for (int i = c.getFrom(); i < c.getTo(); ++i) {
					System.out.println(c + " was permutated.");
				}
			} else if (c.wasUpdated()) {
				System.out.println(c + " was updated.");
			} else {
				// Within each change, removals are handled before additions, so a replaced node
				// leaves the tree before its successor is built.
				for (Node remitem : c.getRemoved()) {
					removeNode(remitem);
				}

				for (Node additem : c.getAddedSubList()) {
					// The added node is already attached to its scene parent, and that parent's
					// item is found through the map; this needs the parent to have been built into
					// the tree earlier.
					Node parent = additem.getParent();
					NodeCheckBoxTreeItem parentInTree = mapping.get(parent);
					parentInTree.getChildren().add(buildNode(additem));
				}
			}
		}
	}

	private void removeNode(Node node) {
		// Children are removed depth first, then the node itself, so every descendant also leaves
		// the map.
		if (node instanceof Group) {
			for (Node child : ((Group) node).getChildren()) {
				removeNode(child);
			}
		}

		NodeCheckBoxTreeItem itemInTree = mapping.get(node);
		TreeItem parentInTree = itemInTree.getParent();
		parentInTree.getChildren().remove(itemInTree);
		mapping.remove(node);
	}

	public NodeCheckBoxTreeItem getSelected() {
		return (NodeCheckBoxTreeItem) tree.getSelectionModel().getSelectedItem();
	}

	/**
	 * Adds into the selected node if it is a Group, otherwise into its parent, so a selection must
	 * exist; for example, with a Sphere inside group G selected, the new node goes into G.
	 */
	void add(Node node) {
		Node selected = getSelected().getNode();
		Group parent = (Group) (selected instanceof Group ? selected : selected.getParent());
		ringsViewerModel.addSceneNode(node, parent);
	}

	void deleteSelected() {
		ringsViewerModel.removeSceneNode(getSelected().getNode());
	}
}
