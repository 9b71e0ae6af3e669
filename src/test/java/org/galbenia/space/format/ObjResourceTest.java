/*
 * Checks that ObjResource reads a Wavefront OBJ file into a mesh, and the errors it gives for
 * malformed lines.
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

public class ObjResourceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call writes its own temporary file, then transcodes an ObjResource over it into a mesh
	 * resource.
	 */
	private Mesh read(String text) throws IOException {
		File file = folder.newFile();
		Files.writeString(file.toPath(), text);
		return new ObjResource.MeshReader().transcode(new ObjResource(file)).getMesh();
	}

	@Test
	public void readsVerticesAndTriangles() throws IOException {
		// The input mixes a comment line, a blank line, normal and texture lines, and faces in
		// both v/vt/vn and v//vn forms; only the vertex indices are checked.
		Mesh mesh = read("# a unit square\n"
				+ "v 0 0 0\nv 1 0 0\nv 1 1 0\n\nv 0 1 0.5\n"
				+ "vn 0 0 1\nvt 0.5 0.5\n"
				+ "f 1/1/1 2/1/1 3/1/1\n"
				+ "f 1//1 3//1 4//1\n");

		// The blank line and the vn and vt lines add no vertices.
		assertEquals(4, mesh.getVertexCount());
		assertEquals(2, mesh.getTriangleCount());
		Vector v = mesh.getVertex(3);
		assertArrayEquals(new double[] { 0, 1, 0.5 }, new double[] { v.getX(), v.getY(), v.getZ() }, 0);
		// OBJ indices count from 1, so the face "1//1 3//1 4//1" becomes {0, 2, 3}.
		assertArrayEquals(new int[] { 0, 2, 3 }, mesh.getTriangle(1));
	}

	@Test
	public void polygonsKeepThreeCornersAndUnreadableFacesAreSkipped() throws IOException {
		// The quad "4 3 2 1" keeps only its first three corners, {3, 2, 1} from zero. The face
		// with "x" is dropped without an error.
		Mesh mesh = read("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 4 3 2 1\nf 1 x 3\n");

		assertEquals(1, mesh.getTriangleCount());
		assertArrayEquals(new int[] { 3, 2, 1 }, mesh.getTriangle(0));
	}

	@Test
	public void malformedLinesGiveTheReadersErrors() {
		IOException badNumber = assertThrows(IOException.class, () -> read("# comment\nv 0 0 0\nv 1 x 2\n"));
		assertEquals("OBJ line 3: 'x' is not a number", badNumber.getMessage());

		IOException shortVertex = assertThrows(IOException.class, () -> read("v 1 2\n"));
		assertEquals("OBJ line 1: expected 3 numbers but found 2", shortVertex.getMessage());

		IOException shortFace = assertThrows(IOException.class, () -> read("v 0 0 0\n\nf 1 1\n"));
		assertEquals("OBJ line 3: a face needs at least three vertices", shortFace.getMessage());

		// The face names vertex 3 while only two exist, and this is reported as an
		// IllegalArgumentException rather than an IOException.
		assertThrows(IllegalArgumentException.class, () -> read("v 0 0 0\nv 1 0 0\nf 1 2 3\n"));
	}
}
