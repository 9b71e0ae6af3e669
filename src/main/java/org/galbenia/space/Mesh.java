/*
 * A surface of triangles that share their vertices. It is a JavaBean: XMLEncoder writes it as its
 * vertex positions and the vertex indices of its triangles.
 */
package org.galbenia.space;

import java.beans.ConstructorProperties;

import org.galbenia.algebra.Vector;
import org.galbenia.color.ShadableSurface;

/**
 * A triangle mesh: a list of vertex positions and a list of triangles, each given by the indices
 * of its three vertices.
 */
public class Mesh implements ShadableSurface {
	private final DefaultVertexData data;

	/**
	 * The mesh of the given vertices and triangles.
	 *
	 * @param vertices  the vertex positions
	 * @param triangles the triangles, each three vertex indices into {@code vertices}
	 * @throws IllegalArgumentException if a triangle has not three indices, or an index is not
	 *                                  that of a vertex
	 */
	@ConstructorProperties({ "vertices", "triangles" })
	public Mesh(Vector[] vertices, int[][] triangles) {
		data = new DefaultVertexData(vertices.length, triangles.length);

		for (int i = 0; i < vertices.length; i++) {
			data.getVertices().set(i, vertices[i].getX(), vertices[i].getY(), vertices[i].getZ());
		}

		for (int i = 0; i < triangles.length; i++) {
			int[] t = triangles[i];
			if (t.length != 3) {
				throw new IllegalArgumentException("Triangle " + i + " has " + t.length + " vertices");
			}

			data.setTriangle(i, t[0], t[1], t[2]);
		}
	}

	/**
	 * The mesh of the given data, which it uses without copying.
	 *
	 * @throws IllegalArgumentException if a triangle is left referring to a vertex the data lacks
	 */
	public Mesh(DefaultVertexData data) {
		if (data.getVertexCount() == 0 && data.getTriangleCount() > 0) {
			throw new IllegalArgumentException(data.getTriangleCount() + " triangles but no vertices");
		}

		this.data = data;
	}

	/** The number of vertices. */
	public int getVertexCount() { return data.getVertexCount(); }

	/** The number of triangles. */
	public int getTriangleCount() { return data.getTriangleCount(); }

	/** The position of vertex {@code index}. */
	public Vector getVertex(int index) {
		return new Vector(data.getVertices().toArray(3 * index, 3));
	}

	/** The three vertex indices of triangle {@code index}. */
	public int[] getTriangle(int index) { return data.getTriangle(index); }

	/** Every vertex position, in order. */
	public Vector[] getVertices() {
		Vector[] vertices = new Vector[getVertexCount()];
		for (int i = 0; i < vertices.length; i++) vertices[i] = getVertex(i);
		return vertices;
	}

	/** Every triangle, in order, as three vertex indices. */
	public int[][] getTriangles() {
		int[][] triangles = new int[getTriangleCount()][];
		for (int i = 0; i < triangles.length; i++) triangles[i] = getTriangle(i);
		return triangles;
	}
}
