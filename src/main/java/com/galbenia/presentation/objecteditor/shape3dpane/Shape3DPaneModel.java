/*
 * Keeps the object editor's name field, the transform fields and a separate materials window bound
 * to whichever Shape3D is active. The presenter must hand over the name field and the transform
 * controller before setActiveObject is first called, because bind uses both. Each switch unbinds
 * the previous shape, binds the new one, then forwards it to the materials model.
 */
package com.galbenia.presentation.objecteditor.shape3dpane;

import com.galbenia.presentation.materials.MaterialsModel;
import com.galbenia.presentation.materials.MaterialsView;
import com.galbenia.presentation.objecteditor.TransformPaneController;
import com.galbenia.util.NodeProperties;

import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.shape.Shape3D;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class Shape3DPaneModel {
	@Inject private MaterialsModel materialsModel;

	private Stage materialsWindow;
	private Shape3D shape3D;
	private TextField name;
	private TransformPaneController transformPaneController;

	@PostConstruct
	public void init() {
		// The materials window is built once, after injection, and reused; pressing the button
		// only shows it again.
		materialsWindow = new Stage();
		materialsWindow.setScene(new Scene(new MaterialsView().getView()));
		materialsWindow.initStyle(StageStyle.UTILITY);
	}

	void setNameField(TextField name) {
		this.name = name;
	}

	void setTransformPaneController(TransformPaneController transformPaneController) {
		this.transformPaneController = transformPaneController;
	}

	public void setActiveObject(Shape3D shape3D) {
		// Unbinding before the field is replaced matters, because bidirectional bindings left on
		// the old shape's name property would keep both shapes' names linked to the same text
		// field and window title.
		unbind();
		this.shape3D = shape3D;
		bind();
		materialsModel.setActiveObject(shape3D);
	}

	private void bind() {
		name.textProperty().bindBidirectional(NodeProperties.getName(shape3D));
		materialsWindow.titleProperty().bindBidirectional(NodeProperties.getName(shape3D));
		transformPaneController.bind(shape3D);
	}

	private void unbind() {
		// Null on the first selection, when nothing has been bound yet.
		if (shape3D != null) {
			name.textProperty().unbindBidirectional(NodeProperties.getName(shape3D));
			materialsWindow.titleProperty().unbindBidirectional(NodeProperties.getName(shape3D));
			transformPaneController.unbind(shape3D);
		}
	}

	void onMaterialsButtonPress() {
		materialsWindow.show();
	}
}
