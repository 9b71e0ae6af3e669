/*
 * Checks writing a scene to an XML file and reading it back, loading a scene by path, and
 * decoding single surfaces from the other encodings through FileDecoder.
 */
package org.galbenia.space.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.galbenia.algebra.Vector;
import org.galbenia.color.PointLight;
import org.galbenia.color.RGB;
import org.galbenia.color.ShadableSurface;
import org.galbenia.space.Mesh;
import org.galbenia.space.Scene;
import org.galbenia.space.SurfaceGroup;
import org.galbenia.space.Triangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SceneFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text to a new temporary file and returns that file, so decoders can be fed inline
	 * input.
	 */
	private File write(String text) throws IOException {
		File file = folder.newFile();
		Files.writeString(file.toPath(), text);
		return file;
	}

	private static double[] xyz(Vector v) { return new double[] { v.getX(), v.getY(), v.getZ() }; }

	/**
	 * The scene holds a coloured triangle, a one-triangle mesh and a point light, and the decoding
	 * checks compare against these values.
	 */
	private static Scene<ShadableSurface> scene() {
		Triangle t = new Triangle(new Vector(1, 2, 3), new Vector(4, 5, 6), new Vector(7, 8, 9));
		t.setColor(new RGB(0.25, 0.5, 1));
		Scene<ShadableSurface> scene = new Scene<>();
		scene.add(t);
		scene.add(new Mesh(new Vector[] { new Vector(0, 0, 0), new Vector(1, 0, 0), new Vector(0, 1, 0) },
							new int[][] { { 0, 1, 2 } }));
		scene.addLight(new PointLight(new Vector(0, 10, 4)));
		return scene;
	}

	@Test
	public void encodedSceneDecodesToTheSameScene() throws IOException {
		File file = folder.newFile("scene.xml");
		// The file is written with FileEncoder's XML encoding and read back with ModelData's, so
		// the two must agree on the format.
		FileEncoder.encodeSceneFile(scene(), file, FileEncoder.XMLEncoding);

		// Problems reported during decoding are collected rather than thrown, and the test expects
		// none.
		List<Exception> problems = new ArrayList<>();
		Scene<?> decoded;
		try (InputStream in = new FileInputStream(file)) {
			decoded = ModelData.decodeScene(in, ModelData.XMLEncoding, problems::add);
		}

		assertTrue(problems.toString(), problems.isEmpty());
		// Surfaces come back in the order they were added, triangle then mesh, while the light is
		// counted apart from the size.
		assertEquals(2, decoded.size());
		Triangle t = (Triangle) decoded.get(0);
		assertArrayEquals(new double[] { 4, 5, 6 }, xyz(t.getVertex2()), 0);
		assertEquals(0.25, t.getColor().getRed(), 0);
		Mesh mesh = (Mesh) decoded.get(1);
		assertArrayEquals(new double[] { 1, 0, 0 }, xyz(mesh.getVertex(1)), 0);
		assertArrayEquals(new int[] { 0, 1, 2 }, mesh.getTriangle(0));
		assertArrayEquals(new double[] { 0, 10, 4 }, xyz(((PointLight) decoded.getLights().get(0)).getLocation()), 0);
	}

	@Test
	public void xmlNamingAClassOutsideTheSceneIsRefused() throws IOException {
		// The XML is hand-written in the element form of java.beans.XMLEncoder, and it adds a
		// java.awt.Point to a Scene.
		File file = write("<java><object class=\"org.galbenia.space.Scene\"><void method=\"add\">"
				+ "<object class=\"java.awt.Point\"/></void></object></java>");
		try (InputStream in = new FileInputStream(file)) {
			// The foreign class is refused with an IOException that names it, even though no
			// problem callback is given.
			IOException refused = assertThrows(IOException.class,
					() -> ModelData.decodeScene(in, ModelData.XMLEncoding, null));
			assertEquals("The XML is not a scene: it names the class java.awt.Point", refused.getMessage());
		}
	}

	@Test
	public void loadsSceneByPath() throws IOException {
		File file = folder.newFile("scene.xml");
		FileEncoder.encodeSceneFile(scene(), file, FileEncoder.XMLEncoding);

		// The loader takes a path string and decodes the XML scene written just before.
		Scene<?> loaded = new FileSystemSceneLoader().apply(file.getPath());
		assertEquals(2, loaded.size());
		assertEquals(1, loaded.getLights().size());

		// A missing file and an empty file both give null instead of an exception.
		assertNull(new FileSystemSceneLoader().apply(new File(folder.getRoot(), "missing.xml").getPath()));
		assertNull(new FileSystemSceneLoader().apply(write("").getPath()));
	}

	@Test
	public void decodesGtsFacesFromTheirEdges() throws IOException {
		// "4 5 2" means four vertices, five edges and two faces. Edges name vertices from 1, and
		// faces name edges from 1. Face "1 2 3" uses the edges 1-2, 2-3 and 3-1, which gives {0,
		// 1, 2}. Face "3 4 5" uses 3-1, 3-4 and 4-1, which gives {0, 2, 3}.
		String square = "4 5 2\n0 0 0\n1 0 0\n1 1 0\n0 1 0\n1 2\n2 3\n3 1\n3 4\n4 1\n";
		Mesh mesh = (Mesh) FileDecoder.decodeSurfaceFile(write(square + "1 2 3\n3 4 5\n"),
											ModelData.GTSEncoding, null, null);

		assertEquals(2, mesh.getTriangleCount());
		assertArrayEquals(new int[] { 0, 1, 2 }, mesh.getTriangle(0));
		assertArrayEquals(new int[] { 0, 2, 3 }, mesh.getTriangle(1));

		IOException open = assertThrows(IOException.class, () -> FileDecoder.decodeSurfaceFile(
				write(square + "1 2 3\n1 2 4\n"), ModelData.GTSEncoding, null, null));
		assertEquals("GTS line 12: the edges of the face do not make a triangle", open.getMessage());
	}

	@Test
	public void rawFileBecomesOneGroupOrTheDefaultSurface() throws IOException {
		// Each nine-number line becomes one surface of the returned group.
		SurfaceGroup group = (SurfaceGroup) FileDecoder.decodeSurfaceFile(
				write("0 0 0 1 0 0 0 1 0\n0 0 1 1 0 1 0 1 1\n"), ModelData.RAWEncoding, null, null);
		assertEquals(2, group.getSurfaces().size());

		ShadableSurface def = new Mesh(new Vector[0], new int[0][]);
		// An empty raw file gives a group holding only the default surface passed as the last
		// argument.
		SurfaceGroup empty = (SurfaceGroup) FileDecoder.decodeSurfaceFile(write(""), ModelData.RAWEncoding, null, def);
		assertEquals(List.of(def), empty.getSurfaces());
	}
}
