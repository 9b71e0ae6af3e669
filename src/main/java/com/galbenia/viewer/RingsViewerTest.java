/*
 * Abstract JavaFX launcher: start() shows the FXML viewer in a 1000x1000 window, and fetches the
 * current RingsViewerModel before calling the subclass's load() so that load can fill it.
 */
package com.galbenia.viewer;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

public abstract class RingsViewerTest extends Application  {
	RingsViewerModel ringsViewerModel;

	@Override
	public void start(Stage primaryStage) throws Exception {
		Scene scene = new Scene(new RingsViewerView().getView());
		primaryStage.setScene(scene);
		primaryStage.setTitle("Viewer Test");
		primaryStage.setWidth(1000);
		primaryStage.setHeight(1000);
		ringsViewerModel = RingsViewerModel.getCurrent();
		load();
		primaryStage.show();
	}

	public abstract void load();
}
