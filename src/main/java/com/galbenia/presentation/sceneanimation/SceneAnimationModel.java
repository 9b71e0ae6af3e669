/*
 * Holds one Timeline for scene animation and appends keyframes that move the active camera of
 * RingsViewerModel. Each added frame sits at 1000 ms and targets translateZ -10 and translateX 5.
 * play always restarts from time zero.
 */
package com.galbenia.presentation.sceneanimation;

import com.galbenia.viewer.RingsViewerModel;

import java.util.UUID;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.util.Duration;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class SceneAnimationModel {
	@Inject private RingsViewerModel ringsViewerModel;

	private Timeline timeline;

	public SceneAnimationModel() {
		timeline = new Timeline();
	}

	@PostConstruct
	public void init() {

	}

	public Timeline getTimeline() {
		return timeline;
	}

	public void addAnimation() {
		// The camera is read when the frame is added, so the keyframe keeps targeting that camera
		// even if another one becomes active later.
		KeyValue zoomOut = new KeyValue(ringsViewerModel.getActiveCamera().translateZProperty(), -10);
		KeyValue panRight = new KeyValue(ringsViewerModel.getActiveCamera().translateXProperty(), 5);
		UUID frameID = UUID.randomUUID();
		// A random UUID string becomes the frame's name, which the presenter's table shows; frames
		// added this way share the same time and differ only in name.
		KeyFrame frame = new KeyFrame(Duration.millis(1000), frameID.toString(), zoomOut, panRight);
		timeline.getKeyFrames().add(frame);
	}

	public void play() {
		timeline.playFromStart();
	}
}
