/*
 * Shows, in the editor panel, the edit pane that fits the type of the selected scene node. Each
 * selection clears the panel, hands the node to the pane model for its type (Shape3D, Group or
 * LightBase) and adds that pane's view. The three views are built once with this model and reused
 * on every selection. The panel arrives through setObjectEditorPanel, and while it is null only
 * the pane models are updated.
 */
package com.galbenia.presentation.objecteditor;

import com.galbenia.presentation.objecteditor.grouppane.GroupPaneModel;
import com.galbenia.presentation.objecteditor.grouppane.GroupPaneView;
import com.galbenia.presentation.objecteditor.lightbasepane.LightBasePaneModel;
import com.galbenia.presentation.objecteditor.lightbasepane.LightBasePaneView;
import com.galbenia.presentation.objecteditor.shape3dpane.Shape3DPaneModel;
import com.galbenia.presentation.objecteditor.shape3dpane.Shape3DPaneView;

import javafx.scene.Group;
import javafx.scene.LightBase;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Shape3D;

import javax.inject.Inject;

public class ObjectEditorModel {
  @Inject
  private GroupPaneModel groupPaneModel;
  @Inject
  private LightBasePaneModel lightBasePaneModel;
  @Inject
  private Shape3DPaneModel shape3DPaneModel;

  private final Parent groupPaneView = new GroupPaneView().getView();
  private final Parent lightBasePaneView = new LightBasePaneView().getView();
  private final Parent shape3DPaneView = new Shape3DPaneView().getView();

  private AnchorPane objectEditorPanel;

  void setObjectEditorPanel(AnchorPane objectEditorPanel) {
    this.objectEditorPanel = objectEditorPanel;
  }

  /**
   * A node of any other type leaves the panel empty, and each pane model keeps the object it was
   * last given.
   */
  public void newObjectSelected(Node node) {
    removeCurrentPanel();

    if (node instanceof Shape3D) {
      shape3DPaneModel.setActiveObject((Shape3D) node);
      if (objectEditorPanel != null) {
        objectEditorPanel.getChildren().add(shape3DPaneView);
      }
    } else if (node instanceof Group) {
      groupPaneModel.setActiveObject((Group) node);
      if (objectEditorPanel != null) {
        objectEditorPanel.getChildren().add(groupPaneView);
      }
    } else if (node instanceof LightBase) {
      lightBasePaneModel.setActiveObject((LightBase) node);
      if (objectEditorPanel != null) {
        objectEditorPanel.getChildren().add(lightBasePaneView);
      }
    }
  }

  private void removeCurrentPanel() {
    if (objectEditorPanel != null) {
      objectEditorPanel.getChildren().clear();
    }
  }
}
