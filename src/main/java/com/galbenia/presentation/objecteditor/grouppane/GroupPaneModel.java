/*
 * Ties the group pane's name field and transform controller to whichever group is active.
 * setActiveObject unbinds the previous group before binding the new one, so the shared fields
 * follow only one group. The name field and controller must be set before the first group arrives.
 */
package com.galbenia.presentation.objecteditor.grouppane;

import com.galbenia.presentation.objecteditor.TransformPaneController;
import com.galbenia.util.NodeProperties;

import javafx.scene.Group;
import javafx.scene.control.TextField;

public class GroupPaneModel {
  private Group group;

  private TextField name;

  private TransformPaneController transformPaneController;

  void setNameField(TextField name) {
    this.name = name;
  }

  void setTransformPaneController(TransformPaneController transformPaneController) {
    this.transformPaneController = transformPaneController;
  }

  public void setActiveObject(Group group) {
    unbind();
    this.group = group;
    bind();
  }

  private void bind() {
    name.textProperty().bindBidirectional(NodeProperties.getName(group));
    transformPaneController.bind(group);
  }

  private void unbind() {
    if (group != null) {
      name.textProperty().unbindBidirectional(NodeProperties.getName(group));
      transformPaneController.unbind(group);
    }
  }
}
