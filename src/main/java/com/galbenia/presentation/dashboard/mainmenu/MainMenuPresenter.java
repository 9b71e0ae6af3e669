/*
 * Fills the main menu's Views and Demos menus from the dashboard pane enum and the demo list when
 * the FXML is loaded, and handles the Import, About and Reset Scene actions. Scene changes are
 * passed on to MainMenuModel, which applies them to the rings viewer; the presenter itself only
 * builds menu items and dialogs.
 */
package com.galbenia.presentation.dashboard.mainmenu;

import com.galbenia.demos.Demo;
import com.galbenia.demos.DemoFunctions;
import com.galbenia.presentation.dashboard.ModelingDashboardPanes;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.FileChooser;

import javax.inject.Inject;

public class MainMenuPresenter implements Initializable {

    @Inject
    private MainMenuModel mainMenuModel;

    @FXML
    private MenuBar menuBar;

    @FXML
    private Menu viewsMenu;

    @FXML
    private Menu demosMenu;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        createViewsMenu();

        createDemosMenu();
    }

    private void createViewsMenu() {
        // Adds one item per pane, titled with the pane's view title; these items have no action
        // handler set.
        for (ModelingDashboardPanes dashboardView : ModelingDashboardPanes.values()) {
            try {
                // Create new menu item
                MenuItem menuItem = new MenuItem(dashboardView.getViewTitle());

                // TODO: Add handler for the underlying model

                viewsMenu.getItems().add(menuItem);
            } catch (FileSystemNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void createDemosMenu() {
        for (Demo demo : DemoFunctions.getModelDemos()) {
            MenuItem menuItem = new MenuItem(demo.getName());
            demosMenu.getItems().add(menuItem);
            // The lambda captures the loop's demo, so each item loads its own demo when chosen.
            menuItem.setOnAction(event -> mainMenuModel.loadDemo(demo));
        }
    }

    public void onImportClicked() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Model File");
        FileChooser.ExtensionFilter objFilter = new FileChooser.ExtensionFilter("Wavefront (*.obj)", "*.obj");
        fileChooser.getExtensionFilters().add(objFilter);
        // The dialog is owned by the menu bar's window, so this needs the menu bar to be in a
        // scene; a cancelled dialog returns null and nothing is imported.
        File file = fileChooser.showOpenDialog(menuBar.getScene().getWindow());
        if (file != null) {
            mainMenuModel.importModel(file);
        }
    }

    public void onAboutClicked() {
        String url = "http://www.modelstudio.example";

        // Both checks are needed, since Desktop can be supported while its BROWSE action is not.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(new URI(url));
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            // Fall back to xdg-open where the Desktop API is unavailable
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec("xdg-open " + url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onResetSceneClicked() {
        // Delegates to the model, which resets the rings viewer model.
        mainMenuModel.resetScene();
    }
}
