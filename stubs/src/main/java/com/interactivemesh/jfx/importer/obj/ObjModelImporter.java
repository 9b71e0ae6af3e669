/*
 * Stand-in for the InteractiveMesh OBJ importer for JavaFX (ObjModelImporter), which no package
 * registry serves. It offers only what com.galbenia.javafx3d.io.ModelLoader calls: read a
 * Wavefront OBJ file, then hand over what was read as JavaFX nodes. The file is read by the
 * project's own OBJ reader (org.galbenia.space.format.ObjResource), so only vertex positions and
 * triangles are taken: the whole file becomes one MeshView, with no texture coordinates, normals,
 * groups or materials.
 */
package com.interactivemesh.jfx.importer.obj;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import org.galbenia.algebra.Vector;
import org.galbenia.space.Mesh;
import org.galbenia.space.format.ObjResource;

/**
 * Reads an OBJ file into a JavaFX {@link MeshView}.
 */
public class ObjModelImporter {
	private MeshView[] imported = new MeshView[0];

	/**
	 * An importer that has read nothing yet.
	 */
	public ObjModelImporter() { }

	/**
	 * Reads the given OBJ file, replacing what was read before.
	 *
	 * @throws UncheckedIOException if the file cannot be read or is not valid OBJ
	 */
	public void read(File file) {
		Mesh mesh;

		try {
			mesh = new ObjResource.MeshReader().transcode(new ObjResource(file)).getMesh();
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to import " + file, e);
		}

		imported = new MeshView[] { new MeshView(toTriangleMesh(mesh)) };
	}

	/**
	 * The nodes read by the last {@link #read(File)}: one mesh view of the whole file.
	 */
	public MeshView[] getImport() { return imported.clone(); }

	/** The JavaFX mesh of the same points and faces, all faces using one texture coordinate. */
	private static TriangleMesh toTriangleMesh(Mesh mesh) {
		float[] points = new float[3 * mesh.getVertexCount()];
		for (int i = 0; i < mesh.getVertexCount(); i++) {
			Vector v = mesh.getVertex(i);
			points[3 * i] = (float) v.getX();
			points[3 * i + 1] = (float) v.getY();
			points[3 * i + 2] = (float) v.getZ();
		}

		int[] faces = new int[6 * mesh.getTriangleCount()];
		for (int i = 0; i < mesh.getTriangleCount(); i++) {
			int[] t = mesh.getTriangle(i);
			for (int j = 0; j < 3; j++) {
				faces[6 * i + 2 * j] = t[j];
				faces[6 * i + 2 * j + 1] = 0;
			}
		}

		TriangleMesh fx = new TriangleMesh();
		fx.getPoints().setAll(points);
		fx.getTexCoords().setAll(0f, 0f);
		fx.getFaces().setAll(faces);
		return fx;
	}
}
