/*
 * Sets up the scene tree and the 3D viewer for one named world, starting each presenter with the
 * world name. Only the viewer is kept and exposed.
 */
package com.galbenia.scenetree;

import com.galbenia.viewer.RingsViewerPresenter;
import com.galbenia.viewer.RingsViewerView;

public class ScenePresentation {
	private RingsViewerView viewer;

	public ScenePresentation(String world) {
		SceneTreeView sv = new SceneTreeView();
		// The cast relies on afterburner.fx creating a SceneTreePresenter for SceneTreeView.
		SceneTreePresenter scenePresenter = (SceneTreePresenter) sv.getPresenter();
		scenePresenter.start(world);

		viewer = new RingsViewerView();
		RingsViewerPresenter presenter = (RingsViewerPresenter) viewer.getPresenter();
		presenter.start(world);
	}

	public RingsViewerView getViewer() {
		return viewer;
	}
}
