/*
 * Tests sculpting as the arrangement joins it: the brush toolbar (BrushToolbar.fxml) drives a
 * SpatialDrawingController over the 3D viewer; turning drawing mode on makes the canvas, a click
 * on the viewer paints with each brush of the toolbar, a press-and-release stroke places a region
 * with the Region brush, and Clear empties the canvas; two drags with the Spherical brush show and
 * make a drawing that counts.
 */
package com.galbenia.arrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.SubScene;
import javafx.scene.layout.Region;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;

import org.galbenia.color.ShadableSurface;
import org.galbenia.space.Animation;
import org.galbenia.spatial.TemporalSpatialContext;
import org.galbenia.studio.AudioScene;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galbenia.audio.sculpting.DrawingCanvas;
import com.galbenia.audio.ui.AudioSceneUserExperience;
import com.galbenia.ui.FxTestSupport;
import com.galbenia.scenetree.ScenePresentation;
import com.galbenia.viewer.RingsViewerModel;
import com.galbenia.viewer.RingsViewerWorld;

public class SculptingDrawTest {
	private static String previousLocal;

	@BeforeClass
	public static void startFx() throws Exception {
		previousLocal = System.getProperty("AR_LOCAL_DESTINATION");
		System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("sculpting-local").toString());
		FxTestSupport.startFx();
	}

	@AfterClass
	public static void restoreLocal() {
		if (previousLocal == null) System.clearProperty("AR_LOCAL_DESTINATION");
		else System.setProperty("AR_LOCAL_DESTINATION", previousLocal);
	}

	private static void mouse(SubScene s, EventType<MouseEvent> type, double x, double y) {
		boolean down = type != MouseEvent.MOUSE_RELEASED && type != MouseEvent.MOUSE_CLICKED;
		Event.fireEvent(s, new MouseEvent(s, s, type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false,
				false, down, false, false, false, false, false, new PickResult(s, x, y)));
	}

	private static double sum(DrawingCanvas canvas) {
		return canvas.getWave().getFreqData().doubleStream().sum();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachBrushPaintsAndClearEmptiesTheCanvas() throws Exception {
		FxTestSupport.onFx(() -> {
			AudioScene<ShadableSurface> scene = new AudioScene<>(new Animation<>(), 120.0, 2, 0, 44100);
			// The viewer as ArrangementController.initialize makes it, laid out at 500 x 500.
			Region viewer = (Region) new ScenePresentation("sculpting-test").getViewer().getView();
			new Scene(viewer, 500, 500);
			viewer.resize(500, 500);
			viewer.layout();
			RingsViewerWorld world = RingsViewerModel.getCurrent().getWorld("sculpting-test");
			SubScene view = (SubScene) viewer.getChildrenUnmodifiable().get(0);
			world.setScene(scene.getScene());
			TemporalSpatialContext context = new TemporalSpatialContext(() -> 1.0 / scene.getMeasureDuration(), true);
			SpatialDrawingController drawing = new SpatialDrawingController();
			drawing.initialize(world, new AudioSceneUserExperience(scene, context), context);

			FXMLLoader loader = new FXMLLoader(BrushToolbarController.class.getResource("BrushToolbar.fxml"));
			loader.load();
			BrushToolbarController toolbar = loader.getController();
			toolbar.setDrawingController(drawing);
			toolbar.setDrawingModeEnabled(true);
			DrawingCanvas canvas = drawing.getEditableTimeseries();
			assertNotNull(canvas);
			assertFalse(canvas.isModified());

			// With the world's default camera, (70, 220) on the 500 x 500 view meets the drawing
			// plane about 5 s into the canvas, in its middle bins.
			double x = 70, y = 220;
			ComboBox<String> brushes = (ComboBox<String>) loader.getNamespace().get("brushTypeCombo");
			double before = 0;
			for (String brush : brushes.getItems()) {
				brushes.setValue(brush);
				if (brush.equals("Sample")) continue; // needs a selected sound
				if (brush.equals("Region")) {
					mouse(view, MouseEvent.MOUSE_PRESSED, x - 40, y);
					mouse(view, MouseEvent.MOUSE_RELEASED, x + 40, y);
				} else {
					mouse(view, MouseEvent.MOUSE_PRESSED, x, y);
					mouse(view, MouseEvent.MOUSE_RELEASED, x, y);
					mouse(view, MouseEvent.MOUSE_CLICKED, x, y);
				}
				double after = sum(canvas);
				assertTrue(brush + " paints", after > before);
				before = after;
			}
			assertTrue(canvas.isModified());

			((Button) loader.getNamespace().get("clearButton")).fire();
			assertEquals(0.0, sum(canvas), 0.0);

			// Two drags with the Spherical brush, Draw's first, show on the canvas and count as a
			// drawing to generate from.
			brushes.setValue("Spherical");
			for (double dy : new double[] { 0, 4 }) {
				mouse(view, MouseEvent.MOUSE_PRESSED, x - 40, y + dy);
				for (int i = 1; i <= 8; i++) mouse(view, MouseEvent.MOUSE_DRAGGED, x - 40 + 10 * i, y + dy);
				mouse(view, MouseEvent.MOUSE_RELEASED, x + 40, y + dy);
			}
			assertFalse(canvas.elements(context).isEmpty());
			assertTrue(canvas.isUsableAsCondition());
			return null;
		});
	}
}
