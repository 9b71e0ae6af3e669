/*
 * Once FXML loading ends, places the group pane's fields into a new transform controller. It then
 * passes that controller, together with the name field, to the injected group model. The
 * controller is created per presenter and holds no node until the model binds one.
 */
package com.galbenia.presentation.objecteditor.grouppane;

import com.galbenia.presentation.objecteditor.TransformPaneController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

import javax.inject.Inject;

public class GroupPanePresenter implements Initializable {
  @Inject
  private GroupPaneModel groupPaneModel;

  @FXML
  private TextField name;
  @FXML
  private TextField xTranslate;
  @FXML
  private TextField yTranslate;
  @FXML
  private TextField zTranslate;
  @FXML
  private TextField xScale;
  @FXML
  private TextField yScale;
  @FXML
  private TextField zScale;
  @FXML
  private TextField degRotate;
  @FXML
  private TextField xRotate;
  @FXML
  private TextField yRotate;
  @FXML
  private TextField zRotate;

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // All three field setters must run before the model binds a group, since the controller's bind
    // uses every field.
    final TransformPaneController transformPaneController = new TransformPaneController();
    transformPaneController.setTranslationFields(xTranslate, yTranslate, zTranslate);
    transformPaneController.setScaleFields(xScale, yScale, zScale);
    transformPaneController.setRotationFields(degRotate, xRotate, yRotate, zRotate);

    groupPaneModel.setNameField(name);
    groupPaneModel.setTransformPaneController(transformPaneController);
  }
}
