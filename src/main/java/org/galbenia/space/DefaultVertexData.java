/*
 * Storage for a triangle mesh being built: the positions of its vertices, three values each,
 * and its triangles, three vertex indices each.
 */
package org.galbenia.space;

import java.util.Arrays;
import java.util.Objects;

import org.galbenia.collect.PackedCollection;

/**
 * The vertices and triangles of a mesh, of counts fixed when it is made. Every vertex starts at
 * the origin and every triangle at vertices 0, 0, 0 until set.
 */
public class DefaultVertexData {
	private final PackedCollection vertices;
	private final int[] triangles;

	/**
	 * Room for the given numbers of vertices and triangles.
	 */
	public DefaultVertexData(int vertexCount, int triangleCount) {
		if (vertexCount < 0 || triangleCount < 0) {
			throw new IllegalArgumentException("Negative count: " + vertexCount + " vertices, "
					+ triangleCount + " triangles");
		}

		this.vertices = new PackedCollection(vertexCount, 3);
		this.triangles = new int[3 * triangleCount];
	}

	/**
	 * The vertex positions: a collection of shape (vertexCount, 3), so that {@code set(v, x, y, z)}
	 * sets vertex {@code v}.
	 */
	public PackedCollection getVertices() { return vertices; }

	/** The number of vertices. */
	public int getVertexCount() { return vertices.getShape().length(0); }

	/** The number of triangles. */
	public int getTriangleCount() { return triangles.length / 3; }

	/**
	 * Sets triangle {@code index} to the vertices of the given indices, in order.
	 *
	 * @throws IllegalArgumentException if a vertex index is not that of a vertex here
	 */
	public void setTriangle(int index, int v1, int v2, int v3) {
		Objects.checkIndex(index, getTriangleCount());
		checkVertex(index, v1);
		checkVertex(index, v2);
		checkVertex(index, v3);
		triangles[3 * index] = v1;
		triangles[3 * index + 1] = v2;
		triangles[3 * index + 2] = v3;
	}

	/** The three vertex indices of triangle {@code index}. */
	public int[] getTriangle(int index) {
		Objects.checkIndex(index, getTriangleCount());
		return Arrays.copyOfRange(triangles, 3 * index, 3 * index + 3);
	}

	private void checkVertex(int triangle, int vertex) {
		if (vertex < 0 || vertex >= getVertexCount()) {
			throw new IllegalArgumentException("Triangle " + triangle + " refers to vertex " + vertex
					+ ", but there are " + getVertexCount() + " vertices");
		}
	}
}
