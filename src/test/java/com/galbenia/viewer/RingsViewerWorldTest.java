/*
 * Checks the 3D viewer as the splash builds it: RingsViewerWorld.build makes the sub-scene with a
 * trackball camera, spatial points placed through the scene become nodes at their positions
 * (refreshScene replaces them), a point light gets its marker sphere, and mouse input on the
 * sub-scene orbits (primary drag), pans (secondary drag) and zooms (scroll) the camera, with
 * Shift multiplying and Ctrl dividing the speed by ten. Runs on the JavaFX thread (Xvfb here).
 */
package com.galbenia.viewer;

import static com.galbenia.ui.FxTestSupport.onFx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbenia.camera.TrackballCamera;


import com.galbenia.ui.FxTestSupport;

import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PointLight;
import javafx.scene.SubScene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.input.ScrollEvent;
import javafx.scene.shape.Sphere;

import org.galbenia.algebra.Vector;
import org.galbenia.color.ShadableSurface;
import org.galbenia.space.Scene;
import org.galbenia.spatial.SpatialGroup;
import org.galbenia.spatial.SpatialSurface;
import org.galbenia.spatial.SpatialValue;
import org.junit.BeforeClass;
import org.junit.Test;

public class RingsViewerWorldTest {
	@BeforeClass
	public static void startFx() {
		FxTestSupport.startFx();
	}

	private static void mouse(SubScene s, javafx.event.EventType<MouseEvent> type, double x, double y,
							  MouseButton button, boolean shift, boolean ctrl) {
		boolean primary = button == MouseButton.PRIMARY, secondary = button == MouseButton.SECONDARY;
		Event.fireEvent(s, new MouseEvent(s, s, type, x, y, x, y, button, 1, shift, ctrl, false, false,
				primary, false, secondary, false, false, false, new PickResult(s, x, y)));
	}

	private static void drag(SubScene s, MouseButton button, double dx, double dy, boolean shift, boolean ctrl) {
		mouse(s, MouseEvent.MOUSE_PRESSED, 100, 100, button, shift, ctrl);
		mouse(s, MouseEvent.MOUSE_DRAGGED, 100 + dx, 100 + dy, button, shift, ctrl);
		mouse(s, MouseEvent.MOUSE_RELEASED, 100 + dx, 100 + dy, button, shift, ctrl);
	}

	private static void scroll(SubScene s, double deltaY) {
		Event.fireEvent(s, new ScrollEvent(s, s, ScrollEvent.SCROLL, 100, 100, 100, 100, false, false, false,
				false, false, false, 0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
				ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, new PickResult(s, 100, 100)));
	}

	@Test
	public void buildsWorldWithCameraAndPoints() throws Exception {
		onFx(() -> {
			RingsViewerWorld world = new RingsViewerWorld();
			SubScene sub = world.build();
			assertTrue(sub.getCamera() instanceof TrackballCamera);
			assertTrue(world.getActiveCamera() == sub.getCamera());

			SpatialGroup points = new SpatialGroup(new Vector(10, 0, 0));
			points.getElements().add(new SpatialValue<>(new Vector(1, 2, 3), 0.0, 0.5, true));
			points.getElements().add(new SpatialValue<>(new Vector(-4, 5, -6), 1.0, 0.2, true));
			Scene<ShadableSurface> scene = new Scene<>();
			scene.add(new SpatialSurface(points));
			world.setScene(scene);
			world.refreshScene();

			assertEquals(1, world.getWorld().getChildren().size());
			Group group = (Group) world.getWorld().getChildren().get(0);
			assertEquals(10, group.getTranslateX(), 0.0);
			assertEquals(2, group.getChildren().size());
			Node second = group.getChildren().get(1);
			assertEquals(-4, second.getTranslateX(), 0.0);
			assertEquals(-6, second.getTranslateZ(), 0.0);
			// A dot of value 1 has radius 1 * (1 + 1).
			assertEquals(2.0, ((Sphere) second).getRadius(), 0.0);

			// Refreshing replaces the converted nodes instead of adding a second copy.
			world.refreshScene();
			assertEquals(1, world.getWorld().getChildren().size());
			assertEquals(1, world.getObjectMap().size());

			// A point light gets a marker sphere outside the world group that follows it.
			PointLight light = new PointLight();
			world.addSceneNode(light);
			light.setTranslateY(-40);
			Group root = (Group) sub.getRoot();
			Sphere marker = (Sphere) ((Group) root.getChildren().get(1)).getChildren().get(0);
			assertEquals(-40, marker.getTranslateY(), 0.0);
			return null;
		});
	}

	@Test
	public void trackballOrbitsPansAndZooms() throws Exception {
		onFx(() -> {
			RingsViewerWorld world = new RingsViewerWorld();
			SubScene sub = world.build();
			TrackballCamera camera = (TrackballCamera) world.getActiveCamera();
			// The camera starts 450 back, pitched -30 and turned 45 degrees.
			assertEquals(45, camera.getViewingDirection(), 0.0);

			// Orbit: 4 px right and 2 px up turn by 4 * 0.5 and pitch by 2 * 0.5.
			drag(sub, MouseButton.PRIMARY, 4, -2, false, false);
			assertEquals(47, camera.getViewingDirection(), 1e-9);
			assertEquals(-29, camera.getVerticalViewingAngle(), 1e-9);

			// With Shift the same move is ten times faster; with Ctrl ten times slower.
			drag(sub, MouseButton.PRIMARY, 4, 0, true, false);
			assertEquals(67, camera.getViewingDirection(), 1e-9);
			drag(sub, MouseButton.PRIMARY, 4, 0, false, true);
			assertEquals(67.2, camera.getViewingDirection(), 1e-9);

			// Pan: a secondary drag of 10 px right and 6 px down moves the camera by -5 and -3.
			drag(sub, MouseButton.SECONDARY, 10, 6, false, false);
			assertEquals(-5, camera.getLocationX(), 1e-9);
			assertEquals(-3, camera.getLocationY(), 1e-9);

			// Zoom: a scroll of 40 brings it from -450 to -430; it never comes closer than -10.
			scroll(sub, 40);
			assertEquals(-430, camera.getViewingDistance(), 1e-9);
			scroll(sub, 2000);
			assertEquals(-10, camera.getViewingDistance(), 1e-9);
			return null;
		});
	}
}
