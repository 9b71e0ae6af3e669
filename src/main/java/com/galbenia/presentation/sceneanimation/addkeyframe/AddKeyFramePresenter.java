/*
 * Presenter for the add-keyframe dialog: it receives the injected AddKeyFrameModel, and its
 * initialize step performs no setup.
 */
package com.galbenia.presentation.sceneanimation.addkeyframe;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

import javax.inject.Inject;

public class AddKeyFramePresenter implements Initializable {
	@Inject private AddKeyFrameModel addKeyFrameModel;

	@Override
	public void initialize(URL location, ResourceBundle resources) {

	}
}
