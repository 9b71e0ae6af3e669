/*
 * Checks that PlyResource reads an ASCII PLY file into a mesh.
 */
package org.galbenia.space.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.galbenia.algebra.Vector;
import org.galbenia.space.Mesh;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlyResourceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The header is 11 lines long. It declares four vertices with four properties each, x, y, z
	 * and confidence, and two faces stored as lists with a uchar count and int indices.
	 */
	private static final String HEADER = "ply\nformat ascii 1.0\ncomment made by the test\n"
			+ "element vertex 4\nproperty float x\nproperty float y\nproperty float z\n"
			+ "property float confidence\n"
			+ "element face 2\nproperty list uchar int vertex_indices\nend_header\n";

	private Mesh read(String text) throws IOException {
		File file = folder.newFile();
		Files.writeString(file.toPath(), text);
		return new PlyResource.MeshReader().transcode(new PlyResource(file)).getMesh();
	}

	@Test
	public void readsAsciiPly() throws IOException {
		// The fourth number of each vertex row is the confidence and does not enter the position.
		// The four-index face "4 0 2 3 1" is expected as {0, 2, 3}.
		Mesh mesh = read(HEADER + "0 0 0 1\n2 0 0 1\n2 3 0 1\n0 3 -1 0.5\n3 0 1 2\n4 0 2 3 1\n");

		assertEquals(4, mesh.getVertexCount());
		assertEquals(2, mesh.getTriangleCount());
		Vector v = mesh.getVertex(3);
		assertArrayEquals(new double[] { 0, 3, -1 }, new double[] { v.getX(), v.getY(), v.getZ() }, 0);
		assertArrayEquals(new int[] { 0, 1, 2 }, mesh.getTriangle(0));
		assertArrayEquals(new int[] { 0, 2, 3 }, mesh.getTriangle(1));
	}

	@Test
	public void shortOrInconsistentFilesAreRefused() {
		IOException early = assertThrows(IOException.class, () -> read(HEADER + "0 0 0\n1 0 0\n2 0 0\n3 0 0\n3 0 1 2\n"));
		assertEquals("PLY line 16: the file ends too early", early.getMessage());

		// Read the same way, the first 16 of these 20 numbers fill the vertices. That leaves the
		// face "3 0 1 4", whose index 4 is past the four vertices.
		assertThrows(IllegalArgumentException.class,
				() -> read(HEADER + "0 0 0\n1 0 0\n2 0 0\n3 0 0\n3 0 1 2\n3 0 1 4\n"));
	}
}
