/*
 * Perspective camera that orbits the scene origin: the transform list applies translation t first,
 * then pitch rx, then yaw ry, so t's z acts as distance from the pivot and the angles swing the
 * camera around it. getPlaneIntersection casts a ray from a pixel through the camera onto a plane
 * of constant scene z.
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
	private static final int MIN_VIEWING_DISTANCE = -10;
	private static final int X_ROTATE_LIMIT = 90;

	private final Translate t = new Translate();
	private final Rotate ry = new Rotate();
	private final Rotate rx;

	public TrackballCamera() {
		// True fixes the eye at the camera's local origin, which getPlaneIntersection uses as the
		// ray start.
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
		this.getTransforms().addAll(ry, rx, t);
	}

	private void setDefaultTransform() {
		// Starts 450 units back from the pivot, pitched -30 degrees and turned 45 degrees.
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

	public DoubleProperty viewingDistanceProperty() {
		return t.zProperty();
	}

	public void setViewingDistance(double distance) {
		// Keeps z at most -10; requesting 5 yields -10.
		distance = distance > MIN_VIEWING_DISTANCE ? MIN_VIEWING_DISTANCE : distance;
		t.setZ(distance);
	}

	public double getVerticalViewingAngle() {
		return rx.getAngle();
	}

	public void setVerticalViewingAngle(double angle) {
		angle = angle > X_ROTATE_LIMIT ? X_ROTATE_LIMIT : angle;
		// Pitch is held within [-90, 90]; 120 becomes 90.
		angle = angle < -X_ROTATE_LIMIT ? -X_ROTATE_LIMIT : angle;
		rx.setAngle(angle);
	}

	public double getViewingDirection() {
		return ry.getAngle();
	}

	public void setViewingDirection(double angle) {
		ry.setAngle(angle);
	}

	public Point3D getXYPlaneIntersection(MouseEvent event, SubScene subScene) {
		return getPlaneIntersection(event, subScene, 0);
	}

	public Point3D getPlaneIntersection(MouseEvent event, SubScene subScene, double planeZ) {
		return getPlaneIntersection(event.getX(), event.getY(), subScene.getWidth(), subScene.getHeight(), planeZ);
	}

	public Point3D getPlaneIntersection(double x, double y, double width, double height, double planeZ) {
		double tanHalfFov = Math.tan(Math.toRadians(getFieldOfView() / 2));
		double halfSpan = isVerticalFieldOfView() ? height / 2 : width / 2;
		// Pixel to camera space at unit depth: 800x600 scene, 30 degree vertical field, x = 800
		// gives (400 / 300) * tan(15) ≈ 0.357.
		double cameraX = ((x - width / 2) / halfSpan) * tanHalfFov;
		double cameraY = ((y - height / 2) / halfSpan) * tanHalfFov;

		Point3D rayOrigin = localToScene(Point3D.ZERO);
		Transform localToScene = getLocalToSceneTransform();
		// deltaTransform applies only the rotation, turning the camera-space direction into scene
		// space.
		Point3D rayDirection = localToScene.deltaTransform(cameraX, cameraY, 1).normalize();

		// Ray parallel to the plane has no intersection
		if (Math.abs(rayDirection.getZ()) < 1e-6) return null;

		// Ray parameter where z reaches planeZ.
		double t = (planeZ - rayOrigin.getZ()) / rayDirection.getZ();
		return rayOrigin.add(rayDirection.multiply(t));
	}
}
