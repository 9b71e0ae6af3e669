/*
 * Wires the FXML-injected fields of the 3D shape pane into its model. The ten translate, scale and
 * rotate fields go to a new TransformPaneController, which is handed to Shape3DPaneModel together
 * with the name field. The materials button is routed to the model.
 */
package com.galbenia.presentation.objecteditor.shape3dpane;

import com.galbenia.presentation.objecteditor.TransformPaneController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

import javax.inject.Inject;

public class Shape3DPanePresenter implements Initializable {
	@Inject private Shape3DPaneModel shape3DPaneModel;

	@FXML private TextField name;

	@FXML private TextField xTranslate;
	@FXML private TextField yTranslate;
	@FXML private TextField zTranslate;

	@FXML private TextField xScale;
	@FXML private TextField yScale;
	@FXML private TextField zScale;

	@FXML private TextField degRotate;
	@FXML private TextField xRotate;
	@FXML private TextField yRotate;
	@FXML private TextField zRotate;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// A fresh controller is made on each initialize; the model keeps only the last one it is
		// given, and that one binds every shape selected later.
		TransformPaneController transformPaneController = new TransformPaneController();
		transformPaneController.setTranslationFields(xTranslate, yTranslate, zTranslate);
		transformPaneController.setScaleFields(xScale, yScale, zScale);
		transformPaneController.setRotationFields(degRotate, xRotate, yRotate, zRotate);
		shape3DPaneModel.setNameField(name);
		shape3DPaneModel.setTransformPaneController(transformPaneController);
	}

	@FXML
	private void onMaterialsButtonPress() {
		shape3DPaneModel.onMaterialsButtonPress();
	}
}
