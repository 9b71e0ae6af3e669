package com.galbenia.presentation.dashboard;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.BorderPane;

import javax.inject.Inject;

/**
 * Control the view of the modeling dashboard.
 */
public class ModelingDashboardPresenter implements Initializable {

    /**
     * The conceptual model representing the dashboard.
     */
    @Inject
    private ModelingDashboardModel dashboardModel;

    /**
     * Main interface container.
     */
    @FXML
    private BorderPane main;

    /**
     * Setup the dashboard.
     *
     * @param url            Configuration location.  Not used.
     * @param resourceBundle Internationalization information.  Not used.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // This runs after FXML injection, so main is already set when the dashboard is configured.
        dashboardModel.configureDashboard(main);
    }
}
