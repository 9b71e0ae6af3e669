/*
 * Carries out main menu actions on the shared rings viewer model: loading a demo through
 * DemoFunctions, adding an imported OBJ model to the scene, and resetting the scene.
 */
package com.galbenia.presentation.dashboard.mainmenu;

import com.galbenia.demos.Demo;
import com.galbenia.demos.DemoFunctions;
import com.galbenia.javafx3d.io.ModelLoader;
import com.galbenia.viewer.RingsViewerModel;

import java.io.File;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * The model behind the application's main menu.
 */
public class MainMenuModel {

    /** Used for visualizing the scene. */
    @Inject
    private RingsViewerModel ringsViewerModel;

    @PostConstruct
    public void init() {
    }

    void loadDemo(Demo demo) {
        DemoFunctions.loadDemo(demo, ringsViewerModel);
    }

    void importModel(File file) {
        // Any exception from loading the file or adding the node is printed and swallowed, so a
        // failed import never reaches the caller.
        try {
            ringsViewerModel.addSceneNode(ModelLoader.loadObjFromFile(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void resetScene() {
        ringsViewerModel.reset();
    }
}
