/*
 * Sets a camera to one fixed arrangement view and returns the same camera so the call can be
 * chained.
 */
package com.galbenia.arrange;

import com.galbenia.camera.TrackballCamera;

public interface ArrangementCameraPresets {
	default TrackballCamera positionCamera(TrackballCamera camera) {
		camera.setLocationX(0.0);
		camera.setLocationY(10.0);
		camera.setViewingDirection(-2.5);
		camera.setFieldOfView(40.0);
		camera.setVerticalViewingAngle(-2.0);
		camera.setViewingDistance(-3000.0);
		return camera;
	}
}
