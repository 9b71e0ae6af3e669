/*
 * Shows the timeline's keyframes in a table and opens a confirmation dialog for adding one. The
 * table is given the timeline's live keyframe list, so frames added by the model appear without a
 * refresh.
 */
package com.galbenia.presentation.sceneanimation;

import com.galbenia.presentation.sceneanimation.addkeyframe.AddKeyFrameView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import javax.inject.Inject;

public class SceneAnimationPresenter implements Initializable {
	@FXML private TableView keyframeTable;
	@FXML private TableColumn keyframeColumn;

	@Inject private SceneAnimationModel sceneAnimationModel;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// PropertyValueFactory reads each KeyFrame's getName(), which is the UUID string the model
		// assigns.
		keyframeColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

		keyframeTable.setItems(sceneAnimationModel.getTimeline().getKeyFrames());
	}

	public void onAddButtonClicked() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Enter keyframe information");
		alert.getDialogPane().setContent(new AddKeyFrameView().getView());
		// Only an OK response adds a frame; cancelling or closing the dialog gives another or an
		// empty result, and nothing is added.
		alert.showAndWait().filter(response -> response == ButtonType.OK)
				.ifPresent(response -> sceneAnimationModel.addAnimation());
	}

	public void onPlayButtonClicked() {
		sceneAnimationModel.play();
	}
}
