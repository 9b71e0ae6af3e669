/*
 * A tree item tied to one scene Node. Its label follows the node's name property, its checkbox
 * sets the node's visibility and, for lights, whether the light is on. A click moves the selection
 * highlight from the previous shape to this one.
 */
package com.galbenia.scenetree;

import com.galbenia.javafx3d.Shape3DHelper;
import com.galbenia.util.NodeProperties;

import javafx.beans.property.StringProperty;
import javafx.scene.LightBase;
import javafx.scene.Node;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.shape.Shape3D;

public class NodeCheckBoxTreeItem extends CheckBoxTreeItem<String> {
	private final Node node;

	NodeCheckBoxTreeItem(Node node) {
		this.node = node;
		// The value is bound, not copied, so renaming the node elsewhere relabels the item.
		valueProperty().bind(getName());
		// The initial check state mirrors the node's current visibility.
		setSelected(node.isVisible());
	}

	private StringProperty getName() {
		StringProperty name = NodeProperties.getName(node);

		// A node without a name is given one from its toString() through NodeProperties.setName,
		// and the returned property is used for the label.
		if (name == null)
			name = NodeProperties.setName(node, node.toString());

		return name;
	}

	public Node getNode() {
		return node;
	}

	void onCheckboxClicked() {
		node.setVisible(isSelected());

		// For lights, the check state also switches the light itself on or off.
		if (node instanceof LightBase) {
			((LightBase) node).setLightOn(isSelected());
		}
	}

	void onListItemClicked(NodeCheckBoxTreeItem previous) {
		// Only Shape3D nodes get the highlight; previous is null on the first selection.
		if (previous != null && previous.node instanceof Shape3D) {
			Shape3DHelper.toggleSelectedEffect((Shape3D) previous.node, false);
		}

		if (node instanceof Shape3D) {
			Shape3DHelper.toggleSelectedEffect((Shape3D) node, true);
		}
	}
}
