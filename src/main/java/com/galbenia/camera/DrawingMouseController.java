/*
 * Turns mouse input on a JavaFX SubScene into either TrackballCamera moves or drawing events. The
 * constructor installs all five handlers, and they share the position and stroke fields below:
 * press seeds positions and may start a stroke, each drag measures its delta from the previous
 * event, release ends the stroke, and click is swallowed after a drag. While drawing is enabled,
 * primary-button drags report points on the plane z = drawingPlaneZ instead of rotating the
 * camera.
 */
package com.galbenia.camera;

import com.galbenia.javafx3d.SpatialElementProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.scene.SubScene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import org.galbenia.algebra.Vector;

public class DrawingMouseController {
	private static final double ZOOM_SENSITIVITY = 0.5;
	private static final double ROTATE_SENSITIVITY = 0.5;
	private static final double PAN_SENSITIVITY = 0.5;

	private final SubScene scene;
	private final TrackballCamera camera;

	/**
	 * Scene coordinates of the latest and previous mouse event; their difference drives rotation
	 * and panning.
	 */
	private double mousePosX;
	private double mousePosY;
	private double mouseOldX;
	private double mouseOldY;
	private double mouseDeltaX;
	private double mouseDeltaY;

	/**
	 * Set by a drag that moved more than one pixel, so the click JavaFX delivers after the release
	 * is ignored.
	 */
	private boolean skipNextClick;

	private boolean drawingEnabled;
	private long lastDragTime;
	/**
	 * True from a press that hit the drawing plane until the next release; lastStrokePosition
	 * holds the last plane point seen during it.
	 */
	private boolean stroking;
	private Vector lastStrokePosition;
	private double drawingPlaneZ;

	private List<Consumer<Vector>> mouseListeners;
	private List<BiConsumer<Vector, Double>> drawListeners;
	private List<DrawStrokeListener> strokeListeners;

	public DrawingMouseController(SubScene scene, TrackballCamera camera) {
		this.scene = scene;
		this.camera = camera;

		this.mouseListeners = new ArrayList<>();
		this.drawListeners = new ArrayList<>();
		this.strokeListeners = new ArrayList<>();

		configure();
	}

	public void setDrawingEnabled(boolean enabled) {
		this.drawingEnabled = enabled;
	}

	public void setDrawingPlaneZ(double z) {
		this.drawingPlaneZ = z;
	}

	public double getDrawingPlaneZ() { return drawingPlaneZ; }

	public boolean isDrawingEnabled() { return drawingEnabled; }

	public void addMouseListener(Consumer<Vector> listener) {
		mouseListeners.add(listener);
	}

	public void addDrawListener(BiConsumer<Vector, Double> listener) {
		drawListeners.add(listener);
	}

	public void addStrokeListener(DrawStrokeListener listener) {
		strokeListeners.add(listener);
	}

	private void configure() {
		scene.setOnMousePressed(this::handleMousePressed);
		scene.setOnMouseDragged(this::handleMouseDragged);
		scene.setOnMouseReleased(this::handleMouseReleased);
		scene.setOnScroll(this::handleScroll);
		scene.setOnMouseClicked(this::handleMouseClicked);
	}

	private void handleMousePressed(MouseEvent me) {
		mousePosX = me.getSceneX();
		mousePosY = me.getSceneY();
		// Both old and current positions start at the press point, so the first drag delta is
		// measured from here.
		mouseOldX = me.getSceneX();
		mouseOldY = me.getSceneY();

		if (drawingEnabled && me.isPrimaryButtonDown()) {
			lastDragTime = System.nanoTime();
			Vector start = intersectDrawingPlane(me);
			if (start != null) {
				stroking = true;
				lastStrokePosition = start;
				strokeListeners.forEach(l -> l.strokeStarted(start));
			}
			// A press has no earlier event, so a fixed duration of 0.016 seconds is reported.
			notifyDrawListeners(me, 0.016);
		}
	}

	private void handleMouseReleased(MouseEvent me) {
		if (!stroking) return;
		stroking = false;
		Vector end = intersectDrawingPlane(me);
		// If the release ray misses the plane, the stroke ends at the last point that
		// notifyDrawListeners recorded.
		Vector position = end != null ? end : lastStrokePosition;
		strokeListeners.forEach(l -> l.strokeEnded(position));
	}

	private void handleMouseDragged(MouseEvent me) {
		mouseOldX = mousePosX;
		mouseOldY = mousePosY;
		mousePosX = me.getSceneX();
		mousePosY = me.getSceneY();
		mouseDeltaX = mousePosX - mouseOldX;
		mouseDeltaY = mousePosY - mouseOldY;

		if (drawingEnabled && me.isPrimaryButtonDown()) {
			long now = System.nanoTime();
			// Seconds since the previous press or drag; 8,000,000 ns gives 0.008.
			double duration = (now - lastDragTime) / 1e9;
			lastDragTime = now;
			notifyDrawListeners(me, duration);
		} else if (me.isPrimaryButtonDown()) {
			double keyModifier = getKeyModifier(me.isControlDown(), me.isShiftDown());
			// With Shift held, a 4 pixel horizontal move turns the camera 4 * 0.5 * 10 = 20
			// degrees.
			camera.setViewingDirection(camera.getViewingDirection() + mouseDeltaX * ROTATE_SENSITIVITY * keyModifier);
			camera.setVerticalViewingAngle(camera.getVerticalViewingAngle() - mouseDeltaY * ROTATE_SENSITIVITY * keyModifier);
		} else if (me.isSecondaryButtonDown()) {
			double keyModifier = getKeyModifier(me.isControlDown(), me.isShiftDown());
			camera.setLocationX(camera.getLocationX() - mouseDeltaX * PAN_SENSITIVITY * keyModifier);
			camera.setLocationY(camera.getLocationY() - mouseDeltaY * PAN_SENSITIVITY * keyModifier);
		}

		// Tests only this event's step, as the sum of absolute x and y deltas.
		if (Math.abs(mouseDeltaY) + Math.abs(mouseDeltaX) > 1) {
			skipNextClick = true;
		}
	}

	private void handleScroll(ScrollEvent se) {
		double keyModifier = getKeyModifier(se.isControlDown(), se.isShiftDown());
		// From -450, a scroll deltaY of 40 gives -430; setViewingDistance caps the result at -10.
		double newZ = camera.getViewingDistance() + se.getDeltaY() * ZOOM_SENSITIVITY * keyModifier;
		camera.setViewingDistance(newZ);
	}

	private void handleMouseClicked(MouseEvent event) {
		if (skipNextClick) {
			skipNextClick = false;
			return;
		}

		// Mouse listeners always get the hit on the z = 0 plane, whatever drawingPlaneZ is.
		Vector intersection = intersect(event, 0.0);
		if (intersection != null) {
			mouseListeners.forEach(l -> l.accept(intersection));
		}

		// A primary-button press already reported this point to the draw listeners.
		Vector drawn = drawingEnabled && event.getButton() != MouseButton.PRIMARY ? intersectDrawingPlane(event) : null;
		if (drawn != null) {
			drawListeners.forEach(l -> l.accept(drawn, 0.016));
		}
	}

	/**
	 * Keeps lastStrokePosition current only during a stroke, then calls draw listeners in
	 * registration order.
	 */
	private void notifyDrawListeners(MouseEvent me, double duration) {
		Vector intersection = intersectDrawingPlane(me);
		if (intersection != null) {
			if (stroking) {
				lastStrokePosition = intersection;
			}
			drawListeners.forEach(l -> l.accept(intersection, duration));
		}
	}

	private Vector intersectDrawingPlane(MouseEvent me) {
		return intersect(me, drawingPlaneZ);
	}

	private Vector intersect(MouseEvent me, double planeZ) {
		return SpatialElementProcessor.vector(
				camera.getPlaneIntersection(me, scene, planeZ));
	}

	/**
	 * Control divides speed by 10 and takes precedence over Shift, which multiplies it by 10.
	 */
	private double getKeyModifier(boolean isControlDown, boolean isShiftDown) {
		return isControlDown ? 0.1 : isShiftDown ? 10.0 : 1.0;
	}
}
