/*
 * Checks the start-up splash as RingsJavaFX.displaySplash builds it: FXApp.loadSplashScreen reads
 * SplashScreenFxView.fxml from the classpath root with every field bound, and the splash's scene
 * presentation builds the scene tree and 3D viewer views (and, through injection, the object
 * editor panes); selecting a shape in the scene tree binds its name into the shape pane. Runs on
 * the JavaFX thread (Xvfb here). The accent colour that start-up gives 3D elements is read from
 * stylesheet.css through CssToColorHelper.
 */
package com.galbenia.ui;

import static com.galbenia.ui.FxTestSupport.onFx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galbenia.presentation.objecteditor.shape3dpane.Shape3DPaneView;
import com.galbenia.scenetree.ScenePresentation;
import com.galbenia.scenetree.SceneTreeModel;
import com.galbenia.util.NodeProperties;
import com.galbenia.viewer.RingsViewerModel;


import javafx.scene.Parent;
import javafx.scene.SubScene;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Box;
import javafx.stage.Stage;

import org.junit.BeforeClass;
import org.junit.Test;

public class SplashScreenTest {
	@BeforeClass
	public static void startFx() throws Exception {
		if (System.getProperty("AR_LOCAL_DESTINATION") == null) {
			System.setProperty("AR_LOCAL_DESTINATION", java.nio.file.Files.createTempDirectory("rings-local").toString());
		}
		FxTestSupport.startFx();
	}


	@Test
	public void splashLoadsWithSceneViews() throws Exception {
		onFx(() -> {
			FXApp.setApplicationTitle("Rings Test");
			FXApp app = new FXApp() {
				@Override
				public void start(Stage stage) { }
			};

			SplashScreenFxController splash = app.loadSplashScreen();
			assertNotNull(splash);
			assertEquals("Rings Test", splash.getTitleLabel().getText());
			assertNotNull(splash.getLogLabel());
			assertNotNull(splash.getProgressBar());
			assertTrue(splash.getTop() instanceof AnchorPane);

			ScenePresentation presentation = new ScenePresentation("splash-test");
			AnchorPane view = (AnchorPane) presentation.getViewer().getView();
			splash.getScenePane().setCenter(view);
			assertTrue(view.getChildren().get(0) instanceof SubScene);

			// A shape added to the world appears in the scene tree; selecting it binds its name
			// into the shape editor pane (the pane built last is the one the model drives).
			Parent pane = new Shape3DPaneView().getView();
			Box box = new Box(5, 5, 5);
			NodeProperties.setName(box, "Cube");
			RingsViewerModel.getCurrent().getWorld("splash-test").addSceneNode(box);
			var tree = SceneTreeModel.getCurrent().getSceneTree("splash-test").getSceneTree();
			tree.getSelectionModel().select(tree.getRoot().getChildren().get(0));
			assertEquals("Cube", ((TextField) pane.lookup("#name")).getText());
			return null;
		});
	}

	@Test
	public void accentColourReadFromStylesheet() throws Exception {
		onFx(() -> {
			CssToColorHelper helper = new CssToColorHelper();
			javafx.scene.layout.StackPane root = new javafx.scene.layout.StackPane(helper);
			javafx.scene.Scene scene = new javafx.scene.Scene(root, 100, 100);
			scene.getStylesheets().add("stylesheet.css");

			assertEquals(javafx.scene.paint.Color.web("#4d9de0"), helper.getNamedColor("-fx-accent"));
			assertEquals(javafx.scene.paint.Color.RED, helper.getNamedColor("red"));
			// A name the stylesheet does not define gives the fallback.
			assertEquals(CssToColorHelper.DEFAULT_COLOR, helper.getNamedColor("-no-such-colour"));
			return null;
		});
	}

	@Test(timeout = 60_000)
	public void viewThatFailsToLoadGivesNullOffTheFxThread() {
		// Start-up loads its views from a worker thread, which waits for the FX thread's result.
		FXApp app = new FXApp() {
			@Override
			public void start(Stage stage) { }
		};
		assertNull(app.loadPane("NoSuchView"));
	}
}
