/*
 * Starts the 3D modelling dashboard on its own: loads ModelingDashboardView (main menu on top, the
 * scene viewer in the centre), starts the scene viewer and the scene tree of the dashboard's panes
 * on the "default" world (the one RingsViewerModel's shortcuts act on), and makes each item of the
 * Views menu open its pane of ModelingDashboardPanes in a window of its own.
 * Run with: xvfb-run -a mvn -q compile exec:java
 *     -Dexec.mainClass=com.galbenia.presentation.dashboard.ModelingDashboardApp
 * (exec:java calls main by reflection, so JavaFX runs from the class path). Under Xvfb with Mesa,
 * add -Dprism.forceGPU=true and a 24-bit screen (xvfb-run -s '-screen 0 1400x900x24') for the 3D
 * viewer to draw; otherwise JavaFX falls back to its software pipeline, which draws no 3D.
 */
package com.galbenia.presentation.dashboard;

import com.airhacks.afterburner.injection.Injector;
import com.galbenia.scenetree.SceneTreePresenter;
import com.galbenia.viewer.RingsViewerPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * The dashboard's application: a main window with the dashboard, and one window per pane opened
 * from the Views menu.
 */
public class ModelingDashboardApp extends Application {
    /** The world the dashboard shows; RingsViewerModel's add, remove and reset act on it. */
    public static final String WORLD = "default";

    /** Windows opened for the panes (a HashMap, so the panes are not built before start). */
    private final Map<ModelingDashboardPanes, Stage> paneWindows = new HashMap<>();
    private Stage dashboard;
    private double nextPaneY = -1;

    /**
     * Shows the dashboard on the given stage. The dashboard's panes are built once per JVM (by
     * ModelingDashboardPanes), so this runs once per JVM.
     */
    @Override
    public void start(Stage stage) {
        // The panes' views are built inside ModelingDashboardPanes (when the dashboard's menu and
        // model first use it), which keeps no presenter; the viewer and the scene tree need their
        // presenter's start, so their presenters are caught as the injector makes them.
        List<Object> toStart = new ArrayList<>();
        Injector.setInstanceSupplier(type -> {
            Object instance = newInstance(type);
            if (instance instanceof SceneTreePresenter || instance instanceof RingsViewerPresenter) {
                toStart.add(instance);
            }
            return instance;
        });

        Parent root;
        try {
            root = new ModelingDashboardView().getView();
        } finally {
            Injector.resetInstanceSupplier();
        }

        // As ScenePresentation does: the tree first, then the viewer of the same world.
        toStart.stream().filter(p -> p instanceof SceneTreePresenter)
                .forEach(p -> ((SceneTreePresenter) p).start(WORLD));
        toStart.stream().filter(p -> p instanceof RingsViewerPresenter)
                .forEach(p -> ((RingsViewerPresenter) p).start(WORLD));

        connectViewsMenu((MenuBar) ((BorderPane) root).getTop());

        dashboard = stage;
        stage.setTitle("Modeling Dashboard");
        stage.setScene(new Scene(root, 1000, 700));
        stage.show();
    }

    /**
     * Makes an instance with the type's no-argument constructor, as the injector does by default.
     */
    private static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + type, e);
        }
    }

    /**
     * Each item of the Views menu opens the pane whose title it shows.
     */
    private void connectViewsMenu(MenuBar menuBar) {
        for (Menu menu : menuBar.getMenus()) {
            if (!"Views".equals(menu.getText())) continue;

            for (MenuItem item : menu.getItems()) {
                for (ModelingDashboardPanes pane : ModelingDashboardPanes.values()) {
                    if (pane.getViewTitle().equals(item.getText())) {
                        item.setOnAction(event -> openPane(pane));
                    }
                }
            }
        }
    }

    /**
     * Brings forward the window that shows the pane (the dashboard for the scene viewer), or opens
     * a window for it beside the dashboard.
     *
     * @return the window that shows the pane
     */
    public Window openPane(ModelingDashboardPanes pane) {
        Parent view = pane.getView();
        Stage window = paneWindows.get(pane);

        if (window == null && view.getScene() != null) {
            Window shownIn = view.getScene().getWindow();
            if (shownIn instanceof Stage) window = (Stage) shownIn;
        }

        boolean opened = window == null;
        if (opened) {
            window = new Stage(StageStyle.UTILITY);
            window.initOwner(dashboard);
            window.setTitle(pane.getViewTitle());
            window.setScene(new Scene(view));
            paneWindows.put(pane, window);
        }

        window.show();
        if (opened) place(window);
        window.toFront();
        return window;
    }

    /**
     * Puts a new pane window at the dashboard's right edge (inside the screen), below the pane
     * opened before it, starting again at the top when the screen is full.
     */
    private void place(Stage window) {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        if (nextPaneY < 0 || nextPaneY + window.getHeight() > screen.getMaxY()) {
            nextPaneY = Math.max(screen.getMinY(), dashboard.getY());
        }

        double right = dashboard.getX() + dashboard.getWidth();
        window.setX(Math.max(screen.getMinX(), Math.min(right, screen.getMaxX() - window.getWidth())));
        window.setY(nextPaneY);
        nextPaneY += window.getHeight();
    }

    /**
     * Starts the toolkit and shows the dashboard.
     */
    public static void main(String[] args) {
        launch(ModelingDashboardApp.class, args);
    }
}
