/*
 * Installs mouse and scroll handlers on a sub-scene that drive a TrackballCamera. Primary drags
 * orbit, secondary drags pan and scrolling changes the viewing distance, with Control slowing and
 * Shift speeding each move. The handlers share the position fields, so a press must seed them
 * before drags measure deltas. Clicks are reported to listeners as their z = 0 plane point, except
 * the first click after any drag step larger than one pixel.
 */
package com.galbenia.camera;

import com.galbenia.javafx3d.SpatialElementProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.SubScene;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import org.galbenia.algebra.Vector;

public class TrackballMouseController {
    private static final double ZOOM_SENSITIVITY = 0.5;
    private static final double ROTATE_SENSITIVITY = 0.5;
    private static final double PAN_SENSITIVITY = 0.5;

    private double mousePosX, mousePosY, mouseOldX, mouseOldY;
    private double mouseDeltaX, mouseDeltaY;
    private boolean skipNextClick;
    private List<Consumer<Vector>> mouseListeners;

    /**
     * The scene and camera are captured only by the handler lambdas; no field keeps them.
     */
    public TrackballMouseController(SubScene scene, TrackballCamera camera) {
        this.mouseListeners = new ArrayList<>();
        configure(scene, camera);
    }

    public void addMouseListener(Consumer<Vector> listener) {
        this.mouseListeners.add(listener);
    }

    private void configure(SubScene scene, TrackballCamera camera) {
        scene.setOnMousePressed((MouseEvent me) -> {
            // Seeding both positions makes the first drag delta measure from the press point.
            mousePosX = me.getSceneX();
            mousePosY = me.getSceneY();
            mouseOldX = me.getSceneX();
            mouseOldY = me.getSceneY();
        });

        scene.setOnMouseDragged((MouseEvent me) -> {
            mouseOldX = mousePosX;
            mouseOldY = mousePosY;
            mousePosX = me.getSceneX();
            mousePosY = me.getSceneY();
            mouseDeltaX = (mousePosX - mouseOldX);
            mouseDeltaY = (mousePosY - mouseOldY);

            // Control gives 0.1, Shift gives 10 and neither gives 1; Control wins when both are
            // held.
            double keyModifier = getKeyModifier(me.isControlDown(), me.isShiftDown());

            if (me.isPrimaryButtonDown()) {
                // A primary drag of deltaX 4 turns the yaw by 4 * 0.5 = 2 degrees; pitch follows
                // -deltaY and is clamped by the camera.
                camera.setViewingDirection(camera.getViewingDirection() + mouseDeltaX * ROTATE_SENSITIVITY * keyModifier);
                camera.setVerticalViewingAngle(camera.getVerticalViewingAngle() - mouseDeltaY * ROTATE_SENSITIVITY * keyModifier);
            } else if (me.isSecondaryButtonDown()) {
                camera.setLocationX(camera.getLocationX() - mouseDeltaX * PAN_SENSITIVITY * keyModifier);
                camera.setLocationY(camera.getLocationY() - mouseDeltaY * PAN_SENSITIVITY * keyModifier);
            }

            // A step of (1, 0) leaves clicks live, while (1, 1) makes the next click be dropped.
            if (Math.abs(mouseDeltaY) + Math.abs(mouseDeltaX) > 1) {
                skipNextClick = true;
            }
        });

        scene.setOnScroll((se) -> {
            double keyModifier = getKeyModifier(se.isControlDown(), se.isShiftDown());
            double newZ = camera.getViewingDistance() + se.getDeltaY() * ZOOM_SENSITIVITY * keyModifier;
            // setViewingDistance caps the result at -10.
            camera.setViewingDistance(newZ);
        });

        scene.setOnMouseClicked(event -> {
            if (skipNextClick) {
                skipNextClick = false;
                return;
            }

            // A click whose line of sight finds no plane point reaches no listener.
            Vector intersection = SpatialElementProcessor.vector(camera.getXYPlaneIntersection(event, scene));
            if (intersection != null) {
                mouseListeners.forEach(l -> l.accept(intersection));
            }
        });
    }

    private double getKeyModifier(boolean isControlDown, boolean isShiftDown) {
        return isControlDown ? 0.1 : isShiftDown ? 10.0 : 1.0;
    }
}
