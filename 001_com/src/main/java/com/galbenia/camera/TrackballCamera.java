/*
 * A perspective camera held by a yaw rotation, a pitch rotation and a translation, all kept as
 * fields. The transform list applies t first, then rx, then ry to the camera's own points. As a
 * result, x and y move the camera within its tilted frame, z sets how far back it sits, and
 * changing the angles swings it around the scene origin. Setters clamp pitch and distance, and
 * getXYPlaneIntersection maps a mouse position to where its line of sight meets z = 0.
 */
package com.galbenia.camera;

import javafx.beans.property.DoubleProperty;
import javafx.geometry.Point3D;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SubScene;
import javafx.scene.input.MouseEvent;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

import org.galbenia.io.ConsoleFeatures;

public class TrackballCamera extends PerspectiveCamera implements ConsoleFeatures {
    private static final double NEAR_CLIP = 0.1;
    private static final double FAR_CLIP = 10000.0;
    /**
     * Upper bound that setViewingDistance applies to t's z.
     */
    private static final int MIN_VIEWING_DISTANCE = -10;
    private static final int X_ROTATE_LIMIT = 90;
    private final Translate t = new Translate();
    private final Rotate ry = new Rotate();
    private final Rotate rx;

    public TrackballCamera() {
        // Passing true fixes the eye at the camera's local origin, which is the point
        // getXYPlaneIntersection maps with localToScene as the start of its line.
        super(true);
        this.ry.setAxis(Rotate.Y_AXIS);
        this.rx = new Rotate();
        this.rx.setAxis(Rotate.X_AXIS);

        configure();
        setDefaultTransform();
    }

    private void configure() {
        this.setNearClip(NEAR_CLIP);
        this.setFarClip(FAR_CLIP);
        this.getTransforms().addAll(this.ry, this.rx, this.t);
    }

    private void setDefaultTransform() {
        // The camera starts 450 units back, tilted -30 degrees about X and turned 45 degrees about
        // Y.
        t.setZ(-450);
        rx.setAngle(-30);
        ry.setAngle(45);
    }

    public double getLocationX() {
        return t.getX();
    }

    public void setLocationX(double locationX) {
        t.setX(locationX);
    }

    public double getLocationY() {
        return t.getY();
    }

    public void setLocationY(double locationY) {
        t.setY(locationY);
    }

    public double getViewingDistance() {
        return t.getZ();
    }

    /**
     * Exposes t's z itself, so binding or setting it goes around the clamp in setViewingDistance.
     */
    public DoubleProperty viewingDistanceProperty() {
        return t.zProperty();
    }

    public void setViewingDistance(double distance) {
        // Don't let camera dolly onto or behind the origin
        distance = distance > MIN_VIEWING_DISTANCE ? MIN_VIEWING_DISTANCE : distance;
        t.setZ(distance);
    }

    public double getVerticalViewingAngle() {
        return rx.getAngle();
    }

    public void setVerticalViewingAngle(double angle) {
        // Don't let camera tilt past vertical
        angle = angle > X_ROTATE_LIMIT ? X_ROTATE_LIMIT : angle;
        angle = angle < -X_ROTATE_LIMIT ? -X_ROTATE_LIMIT : angle;
        rx.setAngle(angle);
    }

    public double getViewingDirection() {
        return ry.getAngle();
    }

    public void setViewingDirection(double angle) {
        // Yaw is not clamped, so repeated drags can push it past 360.
        ry.setAngle(angle);
    }

    public Point3D getXYPlaneIntersection(MouseEvent event, SubScene subScene) {
        double width = subScene.getWidth();
        double height = subScene.getHeight();
        double near = getNearClip();
        // The field of view is used as the vertical angle: at 30 degrees halfHeight is 0.1 *
        // tan(15°), about 0.027, and an 800 by 600 view gives a halfWidth of about 0.036.
        double fov = getFieldOfView();

        // Calculate the frustum dimensions at the near clipping plane
        double halfHeight = near * Math.tan(Math.toRadians(fov / 2));
        double halfWidth = halfHeight * (width / height);

        // Convert mouse coordinates to normalized device coordinates (NDC)
        double ndcX = -(event.getX() - width / 2) / (width / 2);
        double ndcY = (height / 2 - event.getY()) / (height / 2);

        // Convert NDC to camera space
        double cameraX = ndcX * halfWidth;
        double cameraY = ndcY * halfHeight;
        double cameraZ = -near;

        Point3D cameraSpacePoint = new Point3D(cameraX, cameraY, cameraZ);

        // Transform from camera space to world space
        Point3D worldOrigin = localToScene(Point3D.ZERO);
        Transform localToScene = getLocalToSceneTransform();
        // deltaTransform ignores translation, so only the two rotations turn the near-plane offset
        // into a scene direction.
        Point3D worldDirection = localToScene.deltaTransform(cameraX, cameraY, cameraZ).normalize();

        // Handle case where ray is parallel to XY plane
        if (Math.abs(worldDirection.getZ()) < 1e-6) {
            return null;
        }

        // Calculate intersection with XY plane (Z=0)
        double t = -worldOrigin.getZ() / worldDirection.getZ();
        return worldOrigin.add(worldDirection.multiply(t));
    }
}
