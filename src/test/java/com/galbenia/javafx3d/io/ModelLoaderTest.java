/*
 * Checks that ModelLoader imports an OBJ file into JavaFX mesh nodes.
 */
package com.galbenia.javafx3d.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javafx.scene.Group;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void importsObjFileAsMeshNodes() throws IOException {
		File file = folder.newFile("square.obj");
		// Four vertices and two triangles that share vertices 1 and 3; OBJ face indices start at
		// 1.
		Files.writeString(file.toPath(), "v 0 0 0\nv 2 0 0\nv 2 2 0\nv 0 2 1\nf 1 2 3\nf 1 3 4\n");

		Group group = ModelLoader.loadObjFromFile(file);

		assertEquals(1, group.getChildren().size());
		TriangleMesh mesh = (TriangleMesh) ((MeshView) group.getChildren().get(0)).getMesh();
		// Four points of three coordinates each give 12 floats.
		assertEquals(12, mesh.getPoints().size());
		// Offset 9 skips the first three points, so this reads the fourth vertex, 0 2 1.
		assertArrayEquals(new float[] { 0, 2, 1 }, mesh.getPoints().toArray(9, null, 3), 0f);
		assertEquals(2, mesh.getFaces().size() / mesh.getFaceElementSize());
		// The second face, f 1 3 4, becomes zero-based points 0, 2 and 3, each paired with texture
		// index 0 because the file has no vt lines; six ints per face.
		assertArrayEquals(new int[] { 0, 0, 2, 0, 3, 0 }, mesh.getFaces().toArray(6, null, 6));
	}
}
