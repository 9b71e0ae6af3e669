/*
 * Once FXML loading has injected the editor panel, hands it to the shared object editor model,
 * which then fills it with the pane for each selected node.
 */
package com.galbenia.presentation.objecteditor;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;

public class ObjectEditorPresenter implements Initializable {
  @Inject
  private ObjectEditorModel objectEditorModel;

  @FXML
  private AnchorPane objectEditorPanel;

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    objectEditorModel.setObjectEditorPanel(objectEditorPanel);
  }
}
