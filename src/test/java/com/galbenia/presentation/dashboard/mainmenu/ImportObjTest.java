/*
 * Checks Import OBJ of the dashboard's main menu past its file chooser: the chosen OBJ file is
 * read through ModelLoader into the viewer's scene, and a file that cannot be read leaves the
 * scene as it was. Runs under Xvfb with the dashboard started.
 */
package com.galbenia.presentation.dashboard.mainmenu;

import static com.galbenia.presentation.dashboard.DashboardFixture.app;
import static com.galbenia.presentation.dashboard.DashboardFixture.onFx;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.airhacks.afterburner.injection.Injector;
import com.galbenia.viewer.RingsViewerModel;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.Group;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportObjTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void importsObjFileIntoSceneAndIgnoresUnreadableFile() throws Exception {
		app();
		File obj = folder.newFile("triangle.obj");
		Files.writeString(obj.toPath(), "v 0 0 0\nv 3 0 0\nv 0 4 0\nf 1 2 3\n");
		MainMenuModel menu = Injector.instantiateModelOrService(MainMenuModel.class);
		RingsViewerModel viewer = Injector.instantiateModelOrService(RingsViewerModel.class);

		onFx(() -> {
			menu.resetScene();
			menu.importModel(obj);
			assertEquals(1, viewer.getWorld().getChildren().size());
			Group model = (Group) viewer.getWorld().getChildren().get(0);
			TriangleMesh mesh = (TriangleMesh) ((MeshView) model.getChildren().get(0)).getMesh();
			assertArrayEquals(new float[] { 0, 0, 0, 3, 0, 0, 0, 4, 0 }, mesh.getPoints().toArray(null), 0f);

			menu.importModel(new File(folder.getRoot(), "missing.obj"));
			assertEquals(1, viewer.getWorld().getChildren().size());
			return null;
		});
	}
}
