/*
 * Starts the modelling dashboard once per JVM for the dashboard tests (its panes are built once
 * per JVM) and runs test steps on the JavaFX thread. Tolerates a toolkit that another test has
 * already started.
 */
package com.galbenia.presentation.dashboard;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import com.galbenia.ui.FxTestSupport;

import javafx.application.Platform;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * The dashboard shared by the tests, and helpers to reach its menus on the JavaFX thread.
 */
public final class DashboardFixture {
	private static ModelingDashboardApp app;
	private static Stage stage;

	private DashboardFixture() { }

	/** Starts the dashboard on a new stage the first time; later calls return the same one. */
	public static synchronized ModelingDashboardApp app() throws Exception {
		if (app == null) {
			if (System.getProperty("AR_LOCAL_DESTINATION") == null) {
				System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("rings-local").toString());
			}
			try {
				Platform.startup(() -> { });
			} catch (IllegalStateException alreadyRunning) {
				// Another test started the toolkit.
			}
			Platform.setImplicitExit(false);
			app = onFx(() -> {
				ModelingDashboardApp a = new ModelingDashboardApp();
				stage = new Stage();
				a.start(stage);
				return a;
			});
		}
		return app;
	}

	/** The dashboard's window. */
	public static Stage stage() throws Exception {
		app();
		return stage;
	}

	/** The item of the dashboard's main menu with the given menu and item texts. */
	public static MenuItem menuItem(String menu, String item) throws Exception {
		MenuBar bar = (MenuBar) ((BorderPane) stage().getScene().getRoot()).getTop();
		for (Menu m : bar.getMenus()) {
			if (!m.getText().equals(menu)) continue;
			for (MenuItem i : m.getItems()) {
				if (i.getText().equals(item)) return i;
			}
		}
		throw new AssertionError("no menu item " + menu + " > " + item);
	}

	/** Runs the task on the JavaFX thread and returns its result. */
	public static <T> T onFx(Callable<T> task) throws Exception {
		return FxTestSupport.onFx(task);
	}
}
