/*
 * Runs the Materials view alone in a utility window, so the pane can be tried outside the full
 * application. On stop, Injector.forgetAll clears the afterburner injector's held instances, such
 * as the MaterialsModel given to the presenter.
 */
package com.galbenia.presentation.materials;

import com.airhacks.afterburner.injection.Injector;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MaterialsPaneLoaderTest extends Application {

    @Override
    public void start(final Stage primaryStage) {
        Scene scene = new Scene(new MaterialsView().getView());
        primaryStage.initStyle(StageStyle.UTILITY);
        primaryStage.setTitle("Materials");
        primaryStage.setScene(scene);
        primaryStage.show();
        Application.setUserAgentStylesheet("MODENA");
    }

    @Override
    public void stop() {
        Injector.forgetAll();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
