/*
 * Puts the scene viewer pane into the center of the dashboard's BorderPane when the presenter
 * calls configureDashboard.
 */
package com.galbenia.presentation.dashboard;

import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;

public class ModelingDashboardModel {

    public static final boolean enableMenuBar = false;

    @PostConstruct
    public void init() {
    }

    void configureDashboard(BorderPane main) {
        main.setCenter(ModelingDashboardPanes.SCENE_VIEWER.getView());
    }
}
