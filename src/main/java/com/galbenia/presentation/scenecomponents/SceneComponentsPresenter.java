/*
 * Fills the FXML grid with one button per BasicObjects entry; each press asks the model to build
 * that object and add it.
 */
package com.galbenia.presentation.scenecomponents;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

import javax.inject.Inject;

public class SceneComponentsPresenter implements Initializable {
	@Inject private SceneComponentsModel sceneComponentsModel;
	@FXML private GridPane gridPane;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		addComponentButtons();
	}

	private void addComponentButtons() {
		int buttonCount = 0;

		// Lay the buttons out in two columns
		for (BasicObjects object : BasicObjects.values()) {
			// With five entries, indices 0 to 4 map to (row, col) (0,0), (0,1), (1,0), (1,1),
			// (2,0), filling each row left to right.
			int row = buttonCount / 2;
			int col = buttonCount % 2;

			gridPane.add(createComponentButton(object), col, row);

			buttonCount++;
		}
	}

	private Button createComponentButton(BasicObjects object) {
		Button button = new Button(object.getFriendlyName());
		// The lambda captures the enum constant, so every press builds a new node.
		button.setOnAction(event -> sceneComponentsModel.addBasicObject(object));
		return button;
	}
}
