/*
 * Checks that RawResource reads both forms of raw triangle files into a scene of triangles.
 */
package org.galbenia.space.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.galbenia.algebra.Vector;
import org.galbenia.space.Scene;
import org.galbenia.space.Triangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RawResourceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The URI has to be set and loaded before SceneReader transcodes the resource into a scene.
	 */
	private Scene<Triangle> read(String text) throws IOException {
		File file = folder.newFile();
		Files.writeString(file.toPath(), text);

		RawResource raw = new RawResource();
		raw.setURI(file.toURI().toString());
		raw.loadFromURI();
		return new RawResource.SceneReader().transcode(raw).getScene();
	}

	/**
	 * Unpacks a vector so the coordinates can be compared exactly with assertArrayEquals.
	 */
	private static double[] xyz(Vector v) { return new double[] { v.getX(), v.getY(), v.getZ() }; }

	@Test
	public void readsIndexedTriangles() throws IOException {
		// "4 2" announces four vertex rows and two index rows. Triangle 1, "0 2 3", picks the
		// vertices (0,0,0), (1,1,0) and (0,1,2).
		Scene<Triangle> scene = read("4 2\n0 0 0\n1 0 0\n1 1 0\n0 1 2\n0 1 2\n0 2 3\n");

		assertEquals(2, scene.size());
		Triangle t = scene.get(1);
		assertArrayEquals(new double[] { 0, 0, 0 }, xyz(t.getVertex1()), 0);
		assertArrayEquals(new double[] { 1, 1, 0 }, xyz(t.getVertex2()), 0);
		assertArrayEquals(new double[] { 0, 1, 2 }, xyz(t.getVertex3()), 0);
		// With no colour or shader in the file, the triangle gets red 1.0 and an empty shader
		// array.
		assertEquals(1.0, t.getColor().getRed(), 0);
		assertEquals(0, t.getShaders().length);
	}

	@Test
	public void readsOneTrianglePerLineSkippingOthers() throws IOException {
		// In this form, only lines of nine numbers become triangles. "1 2 3" and the comment line
		// give none, so the second triangle comes from the last line.
		Scene<Triangle> scene = read("0 0 0 1 0 0 0 1 0\n1 2 3\n# comment\n5 5 5 6 5 5 5 6 7\n");

		assertEquals(2, scene.size());
		assertArrayEquals(new double[] { 5, 6, 7 }, xyz(scene.get(1).getVertex3()), 0);
	}
}
