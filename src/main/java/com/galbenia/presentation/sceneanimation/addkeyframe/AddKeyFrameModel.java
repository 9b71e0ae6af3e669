/*
 * Model for the add-keyframe dialog; its post-injection hook does no work.
 */
package com.galbenia.presentation.sceneanimation.addkeyframe;

import javax.annotation.PostConstruct;

public class AddKeyFrameModel {
	@PostConstruct
	public void init() {

	}
}
