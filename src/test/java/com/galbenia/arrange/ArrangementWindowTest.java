/*
 * Tests the main window as RingsJavaFX joins it: the mixer view, then ArrangementView.fxml, are
 * loaded, prepared, put on the hubs and started, and the window is shown. On the 3D viewport a
 * primary drag orbits the camera, a secondary drag pans it, scrolling zooms and the pan slider
 * raises it; a click seeks playback to the time under the pointer, where the playhead then stands,
 * while the click that ends a drag seeks nothing. In Arrange mode, Add Section appends sections end
 * to end, a clicked section shows its details, Remove Section takes the last one; Add Break adds a
 * break once and only at a positive bar, and Remove Break takes the clicked one.
 */
package com.galbenia.arrange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbenia.audio.ui.AudioMixerController;
import com.galbenia.camera.TrackballCamera;
import com.galbenia.ui.FxTestSupport;
import com.galbenia.viewer.RingsViewerModel;
import com.galbenia.viewer.RingsViewerWorld;

import java.nio.file.Files;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Box;
import javafx.stage.Stage;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.collect.PackedCollection;
import org.galbenia.color.ShadableSurface;
import org.galbenia.persist.assets.CombinedAssetInfoProvider;
import org.galbenia.space.Animation;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SpatialDataHub;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.StreamingAudioPlayer;
import org.galbenia.studio.stream.AudioStreamManager;
import org.junit.BeforeClass;
import org.junit.Test;

public class ArrangementWindowTest {
	private static final int RATE = 44100;

	private static AudioScene<ShadableSurface> scene;
	private static AudioStreamManager manager;
	private static ArrangementController arrange;

	@BeforeClass
	public static void startWindow() throws Exception {
		System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("arrange-local").toString());
		System.setProperty("AR_SHARED_DESTINATION", Files.createTempDirectory("arrange-shared").toString());
		FxTestSupport.startFx();

		scene = new AudioScene<>(new Animation<>(), 120.0, 2, 0, RATE);
		manager = new AudioStreamManager(0, RATE);
		AudioMixerController mixer = load("AudioMixerView");
		mixer.prepare(scene, manager, "arrange-test", 9);
		SoundDataHub.getCurrent().addListener(mixer.getAudioView());
		arrange = load("ArrangementView");
		FxTestSupport.onFx(() -> {
			arrange.prepare(scene, mixer, 9, new CombinedAssetInfoProvider());
			mixer.start(arrange.getLibrary());
			SpatialDataHub.getCurrent().addDataListener(arrange);
			SpatialDataHub.getCurrent().addSelectionListener(arrange);
			SpatialDataHub.getCurrent().addSelectionListener(arrange.getPopulationControls());

			Stage s = new Stage();
			Scene main = new Scene(arrange.getTop(), 1225, 860);
			main.getStylesheets().add("stylesheet.css");
			s.setScene(main);
			s.setTitle("Rings");
			s.show();
			arrange.start(9, () -> { }, mode -> { });
			return null;
		});
	}

	/** Loads a view as FXApp.loadPane does, and returns its controller. */
	private static <T> T load(String name) throws Exception {
		return FxTestSupport.load(name).getController();
	}

	/** A mouse event at (x, y) in the sub-scene, given to it as the window would. */
	private static void mouse(SubScene view, EventType<MouseEvent> type, MouseButton button, double x, double y) {
		Point2D p = view.localToScene(x, y);
		boolean down = type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_DRAGGED;
		Event.fireEvent(view, new MouseEvent(null, view, type, p.getX(), p.getY(), p.getX(), p.getY(), button, 1,
				false, false, false, false, down && button == MouseButton.PRIMARY, false,
				down && button == MouseButton.SECONDARY, false, false, false,
				new PickResult(view, p.getX(), p.getY())));
	}

	private static void drag(SubScene view, MouseButton button, double x0, double y0, double x1, double y1) {
		mouse(view, MouseEvent.MOUSE_PRESSED, button, x0, y0);
		mouse(view, MouseEvent.MOUSE_DRAGGED, button, x1, y1);
		mouse(view, MouseEvent.MOUSE_RELEASED, button, x1, y1);
		mouse(view, MouseEvent.MOUSE_CLICKED, button, x1, y1);
	}

	private static void click(SubScene view, double x, double y) {
		mouse(view, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x, y);
		mouse(view, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, x, y);
		mouse(view, MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, x, y);
	}

	/** The playhead: the world's group holding the plain 2-wide bar that start adds. */
	private static Group playhead(RingsViewerWorld world) {
		return world.getWorld().getChildren().stream()
				.filter(n -> n instanceof Group g && g.getChildren().size() == 1
						&& g.getChildren().get(0) instanceof Box b && b.getWidth() == 2 && b.getMaterial() == null)
				.map(n -> (Group) n).findFirst().orElseThrow();
	}

	/** The camera's viewing direction, vertical angle, location x and y, and viewing distance. */
	private static double[] pose(TrackballCamera c) throws Exception {
		return FxTestSupport.onFx(() -> new double[] { c.getViewingDirection(), c.getVerticalViewingAngle(),
				c.getLocationX(), c.getLocationY(), c.getViewingDistance() });
	}

	private static double[] change(double[] from, double[] to) {
		double[] d = new double[from.length];
		for (int i = 0; i < d.length; i++) d[i] = to[i] - from[i];
		return d;
	}

	private static WaveData ramp(int frames) {
		PackedCollection data = new PackedCollection(1, frames);
		for (int i = 0; i < frames; i++) data.setMem(i, i / (double) frames);
		return new WaveData(data, RATE);
	}

	@Test
	public void viewportOrbitsPansZoomsAndSeeks() throws Exception {
		RingsViewerWorld world = RingsViewerModel.getCurrent().getWorld("arrange");
		TrackballCamera camera = (TrackballCamera) world.getActiveCamera();
		// The viewer initialize puts first in the scene pane holds the sub-scene.
		SubScene view = FxTestSupport.onFx(() -> (SubScene) ((Parent) ((StackPane) lookup("#scenePane"))
				.getChildren().get(0)).getChildrenUnmodifiable().get(0));
		assertTrue(FxTestSupport.onFx(() -> view.getWidth() > 100 && view.getHeight() > 100));

		// 0.5 degree and 0.5 unit per pixel: (direction, angle, x, y, distance) change by these.
		double[] before = pose(camera);
		FxTestSupport.onFx(() -> { drag(view, MouseButton.PRIMARY, 100, 100, 120, 110); return null; });
		assertArrayEquals(new double[] { 10, -5, 0, 0, 0 }, change(before, pose(camera)), 1e-9);
		before = pose(camera);
		FxTestSupport.onFx(() -> { drag(view, MouseButton.SECONDARY, 100, 100, 120, 110); return null; });
		assertArrayEquals(new double[] { 0, 0, -10, -5, 0 }, change(before, pose(camera)), 1e-9);
		before = pose(camera);
		FxTestSupport.onFx(() -> {
			Event.fireEvent(view, new ScrollEvent(ScrollEvent.SCROLL, 100, 100, 100, 100, false, false, false, false,
					false, false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
					ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, new PickResult(view, 100, 100)));
			return null;
		});
		assertArrayEquals(new double[] { 0, 0, 0, 0, 20 }, change(before, pose(camera)), 1e-9);
		// The slider spans 500 units above the preset height of 10.
		FxTestSupport.onFx(() -> { ((Slider) lookup("#verticalPanSlider")).setValue(0.5); return null; });
		assertEquals(260.0, pose(camera)[3], 1e-9);

		// A 30 s sound to play; a click seeks it, and the next block played puts the playhead where
		// the click met the timeline, give or take the block (0.023 s, about one unit).
		StreamingAudioPlayer stream = manager.getStream("arrange-test");
		stream.setDirectOutput(new OutputLine() {
			@Override public int getBufferSize() { return 4096; }
			@Override public void write(PackedCollection sample) { }
		});
		SoundDataHub.getCurrent().selected(new SoundData("ramp", ramp(30 * RATE)));
		SoundDataHub.getCurrent().play();

		double[] seconds = new double[2];
		for (int i = 0; i < 2; i++) {
			double x = view.getWidth() * (i == 0 ? 0.4 : 0.45);
			double worldX = FxTestSupport.onFx(() -> {
				click(view, x, 100);
				return camera.getXYPlaneIntersection(new MouseEvent(MouseEvent.MOUSE_CLICKED, x, 100, x, 100,
						MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, false,
						null), view).getX();
			});
			seconds[i] = stream.getPlayer().getCurrentTime();
			assertTrue(stream.pump());
			FxTestSupport.await(() -> Math.abs(playhead(world).getTranslateX() - worldX) < 2);
		}
		assertTrue(seconds[1] > seconds[0] && seconds[0] > 0);

		// The click that ends an orbit leaves the position alone.
		double position = stream.getPlayer().getCurrentTime();
		FxTestSupport.onFx(() -> { drag(view, MouseButton.PRIMARY, 100, 100, 140, 100); return null; });
		assertEquals(position, stream.getPlayer().getCurrentTime(), 0.0);
		SoundDataHub.getCurrent().pause();
	}

	@Test
	public void arrangeModeAddsAndRemovesSectionsAndBreaks() throws Exception {
		ArrangementTimeline timeline = FxTestSupport.onFx(() -> {
			arrange.getTop().lookupAll("#modeSwitcher *").stream()
					.filter(n -> n instanceof ButtonBase && "Arrange".equals(((ButtonBase) n).getText()))
					.forEach(n -> ((ButtonBase) n).fire());
			return (ArrangementTimeline) arrange.getTop().lookup("#timeline");
		});
		assertTrue(FxTestSupport.onFx(() -> lookup("#arrangeBox").isVisible()));
		TextField measures = (TextField) lookup("#newMeasuresField");
		TextField breakAt = (TextField) lookup("#newBreakField");

		type(measures, "4", "#addSectionButton");
		FxTestSupport.await(() -> timeline.getSections().size() == 1);
		type(measures, "2", "#addSectionButton");
		FxTestSupport.await(() -> timeline.getSections().size() == 2);
		assertEquals("4 \u2013 6", ArrangementTimeline.barRange(timeline.getSections().get(1)));
		assertEquals(6, scene.getTotalMeasures());

		// A click on the second block shows its details.
		List<String> details = FxTestSupport.onFx(() -> {
			SectionBlock block = timeline.getBlocks().get(1);
			Event.fireEvent(block, new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
					false, false, false, false, false, false, false, false, false, false, null));
			return List.of(text("#selectedSectionName"), text("#selectedSectionBars"), text("#selectedSectionLength"));
		});
		assertEquals(List.of("Section 2", "4 \u2013 6", "2 bars"), details);

		fire("#removeSectionButton");
		FxTestSupport.await(() -> timeline.getSections().size() == 1);
		assertEquals(4, scene.getTotalMeasures());
		assertTrue(FxTestSupport.onFx(() -> lookup("#nothingSelectedLabel").isVisible()));

		// A break at bar 3, once; bar 0 is refused.
		type(breakAt, "3", "#addBreakButton");
		FxTestSupport.await(() -> timeline.getBreaks().equals(List.of(3)));
		type(breakAt, "3", "#addBreakButton");
		type(breakAt, "0", "#addBreakButton");
		type(breakAt, "5", "#addBreakButton");
		FxTestSupport.await(() -> timeline.getBreaks().equals(List.of(3, 5)));
		assertEquals(List.of(3, 5), scene.getTimeManager().getResets());

		String shown = FxTestSupport.onFx(() -> {
			Node marker = timeline.getChildren().get(timeline.getChildren().size() - 2);
			Event.fireEvent(marker, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, false, false, false, false, false, false, null));
			return text("#selectedBreakLabel");
		});
		assertEquals("Break at bar 3", shown);
		fire("#removeBreakButton");
		FxTestSupport.await(() -> timeline.getBreaks().equals(List.of(5)));
		assertEquals(List.of(5), scene.getTimeManager().getResets());
		assertFalse(FxTestSupport.onFx(() -> lookup("#selectedBreakDetails").isVisible()));
	}

	private static Node lookup(String id) {
		return arrange.getTop().lookup(id);
	}

	private static String text(String id) {
		return ((Label) lookup(id)).getText();
	}

	private static void fire(String id) throws Exception {
		FxTestSupport.onFx(() -> { ((Button) lookup(id)).fire(); return null; });
	}

	private static void type(TextField field, String text, String button) throws Exception {
		FxTestSupport.onFx(() -> { field.setText(text); ((Button) lookup(button)).fire(); return null; });
	}
}
