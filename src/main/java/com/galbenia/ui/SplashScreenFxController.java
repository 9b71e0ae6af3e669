/*
 * Holds the splash screen's nodes, which FXML injects through the @FXML fields; the getters expose
 * the title, log label and progress bar so callers can update them while loading.
 */
package com.galbenia.ui;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

public class SplashScreenFxController implements FXController {
    @FXML
    private AnchorPane top;

    @FXML
    private BorderPane scenePane;

    @FXML
    private ImageView imageView;

    @FXML
    private Label titleLabel;

    @FXML
    private Label logLabel;

    @FXML
    private ProgressBar progressBar;

    /**
     * The root anchor pane serves as the controller's top-level pane.
     */
    @Override
    public Pane getTop() { return top; }

    public BorderPane getScenePane() { return scenePane; }

    public void setImage(Image image) {
        imageView.setImage(image);
    }

    public Label getTitleLabel() { return titleLabel; }

    public Label getLogLabel() { return logLabel; }

    public ProgressBar getProgressBar() { return progressBar; }
}
