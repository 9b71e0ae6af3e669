/*
 * Turns mouse input on a 3D sub-scene into either camera movement or drawing on the z = 0 plane,
 * chosen by the drawing flag and the mouse button. Press, drag and release share the position
 * fields and the stroke state. In drawing mode a primary press starts a stroke where it hits the
 * plane, each primary drag sends a draw event with the seconds since the last one, and the release
 * ends the stroke. Outside drawing mode, or with another button, drags orbit or pan the camera and
 * scrolling changes its distance. Clicks reach the mouse listeners unless a drag came just before.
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
    /**
     * Each sensitivity scales a pixel or scroll delta before the key modifier; a 4 pixel drag at
     * the default modifier turns the camera 2 degrees.
     */
    private static final double ZOOM_SENSITIVITY = 0.5;
    private static final double ROTATE_SENSITIVITY = 0.5;
    private static final double PAN_SENSITIVITY = 0.5;

    private final SubScene scene;
    private final TrackballCamera camera;

    private double mousePosX, mousePosY, mouseOldX, mouseOldY;
    private double mouseDeltaX, mouseDeltaY;
    /**
     * Set by any drag step that moves more than one pixel in total, and cleared only by the next
     * click event, which it swallows.
     */
    private boolean skipNextClick;
    private boolean drawingEnabled;
    private long lastDragTime;
    /**
     * True from a press that hit the plane in drawing mode until the release; lastStrokePosition
     * holds the latest plane point seen during that stroke and is used when the release point
     * misses the plane.
     */
    private boolean stroking;
    private Vector lastStrokePosition;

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

    public boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    public void addMouseListener(Consumer<Vector> listener) {
        this.mouseListeners.add(listener);
    }

    public void addDrawListener(BiConsumer<Vector, Double> listener) {
        this.drawListeners.add(listener);
    }

    public void addStrokeListener(DrawStrokeListener listener) {
        this.strokeListeners.add(listener);
    }

    /**
     * Each setOn call replaces whatever single handler the scene had for that event type, so this
     * controller takes over all five events.
     */
    private void configure() {
        scene.setOnMousePressed(this::handleMousePressed);
        scene.setOnMouseDragged(this::handleMouseDragged);
        scene.setOnMouseReleased(this::handleMouseReleased);
        scene.setOnScroll(this::handleScroll);
        scene.setOnMouseClicked(this::handleMouseClicked);
    }

    private void handleMousePressed(MouseEvent me) {
        // Current and old positions both start at the press point, so the first drag measures its
        // delta from here.
        mousePosX = me.getSceneX();
        mousePosY = me.getSceneY();
        mouseOldX = me.getSceneX();
        mouseOldY = me.getSceneY();

        if (drawingEnabled && me.isPrimaryButtonDown()) {
            // Starting the drag clock here makes the first drag's duration the time since the
            // press.
            lastDragTime = System.nanoTime();

            // A press that misses the plane starts no stroke, and notifyDrawListeners then sends
            // nothing either.
            Vector start = intersect(me);
            if (start != null) {
                stroking = true;
                lastStrokePosition = start;
                strokeListeners.forEach(l -> l.strokeStarted(start));
            }

            // The press itself counts as one draw event with a nominal 0.016 second duration.
            notifyDrawListeners(me, 0.016);
        }
    }

    private void handleMouseReleased(MouseEvent me) {
        // Only stroking is checked, so a stroke begun in drawing mode still ends here even if
        // drawing was switched off meanwhile.
        if (!stroking) return;

        stroking = false;

        Vector end = intersect(me);
        Vector position = end == null ? lastStrokePosition : end;
        strokeListeners.forEach(l -> l.strokeEnded(position));
    }

    private void handleMouseDragged(MouseEvent me) {
        mouseOldX = mousePosX;
        mouseOldY = mousePosY;
        mousePosX = me.getSceneX();
        mousePosY = me.getSceneY();
        // Deltas are per drag event, not since the press: moving from x 100 to x 104 gives deltaX
        // 4.
        mouseDeltaX = (mousePosX - mouseOldX);
        mouseDeltaY = (mousePosY - mouseOldY);

        if (drawingEnabled && me.isPrimaryButtonDown()) {
            long now = System.nanoTime();
            // Nanoseconds become seconds, so 16,000,000 ns gives 0.016, the same unit as the
            // nominal press duration.
            double duration = (now - lastDragTime) / 1e9;
            lastDragTime = now;
            notifyDrawListeners(me, duration);
        } else if (me.isPrimaryButtonDown()) {
            double keyModifier = getKeyModifier(me.isControlDown(), me.isShiftDown());
            camera.setViewingDirection(camera.getViewingDirection() + mouseDeltaX * ROTATE_SENSITIVITY * keyModifier);
            camera.setVerticalViewingAngle(camera.getVerticalViewingAngle() - mouseDeltaY * ROTATE_SENSITIVITY * keyModifier);
        } else if (me.isSecondaryButtonDown()) {
            double keyModifier = getKeyModifier(me.isControlDown(), me.isShiftDown());
            camera.setLocationX(camera.getLocationX() - mouseDeltaX * PAN_SENSITIVITY * keyModifier);
            camera.setLocationY(camera.getLocationY() - mouseDeltaY * PAN_SENSITIVITY * keyModifier);
        }

        // Sums the absolute x and y steps, so a step of (1, 0) is not treated as a drag but (1, 1)
        // is.
        if (Math.abs(mouseDeltaY) + Math.abs(mouseDeltaX) > 1) {
            skipNextClick = true;
        }
    }

    private void handleScroll(ScrollEvent se) {
        double keyModifier = getKeyModifier(se.isControlDown(), se.isShiftDown());
        // Scrolling adds to the translate z: from -450, a deltaY of 40 gives -430, and the camera
        // caps the result at -10.
        double newZ = camera.getViewingDistance() + se.getDeltaY() * ZOOM_SENSITIVITY * keyModifier;
        camera.setViewingDistance(newZ);
    }

    private void handleMouseClicked(MouseEvent event) {
        if (skipNextClick) {
            skipNextClick = false;
            return;
        }

        // Mouse listeners hear every click that lands on the plane, whether or not drawing is
        // enabled.
        Vector intersection = intersect(event);
        if (intersection != null) {
            mouseListeners.forEach(l -> l.accept(intersection));
            if (drawingEnabled && event.getButton() != MouseButton.PRIMARY) {
                // A plain non-primary click while drawing yields one draw event with the nominal
                // 0.016 second duration; a primary press has already sent its draw event.
                drawListeners.forEach(l -> l.accept(intersection, 0.016));
            }
        }
    }

    private void notifyDrawListeners(MouseEvent me, double duration) {
        Vector intersection = intersect(me);
        if (intersection != null) {
            if (stroking) lastStrokePosition = intersection;
            drawListeners.forEach(l -> l.accept(intersection, duration));
        }
    }

    /**
     * Callers treat a null result as a miss of the z = 0 plane.
     */
    private Vector intersect(MouseEvent me) {
        return SpatialElementProcessor.vector(camera.getXYPlaneIntersection(me, scene));
    }

    /**
     * Control takes precedence over Shift: Control slows input to a tenth, Shift alone multiplies
     * it by ten, and neither leaves it at 1.
     */
    private double getKeyModifier(boolean isControlDown, boolean isShiftDown) {
        return isControlDown ? 0.1 : isShiftDown ? 10.0 : 1.0;
    }
}
