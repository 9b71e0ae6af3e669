/*
 * Builds a chosen BasicObjects entry and adds the new node to the scene through RingsViewerModel,
 * logging the object's name first.
 */
package com.galbenia.presentation.scenecomponents;

import com.galbenia.viewer.RingsViewerModel;

import javafx.scene.Node;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class SceneComponentsModel {
	@Inject
	private RingsViewerModel ringsViewerModel;

	@PostConstruct
	public void init() {

	}

	void addBasicObject(BasicObjects object) {
		System.out.println(String.format("Adding a %s to the scene.", object.getFriendlyName()));

		Node shape = object.build();
		// A null result is skipped, so nothing null is passed to the scene.
		if (shape != null) {
			ringsViewerModel.addSceneNode(shape);
		}
	}
}
