/*
 * A flat triangle with a colour and a list of shaders. It is a JavaBean: XMLEncoder writes it as
 * its three corners followed by its colour and shaders.
 */
package org.galbenia.space;

import java.beans.ConstructorProperties;

import org.galbenia.algebra.Vector;
import org.galbenia.color.RGB;
import org.galbenia.color.ShadableSurface;
import org.galbenia.color.Shader;

/**
 * The triangle of three corners, in order.
 */
public class Triangle implements ShadableSurface {
	private final Vector vertex1;
	private final Vector vertex2;
	private final Vector vertex3;

	private RGB color;
	private Shader[] shaders = new Shader[0];

	/**
	 * The triangle of the given corners, with no colour and no shaders.
	 */
	@ConstructorProperties({ "vertex1", "vertex2", "vertex3" })
	public Triangle(Vector vertex1, Vector vertex2, Vector vertex3) {
		this.vertex1 = vertex1;
		this.vertex2 = vertex2;
		this.vertex3 = vertex3;
	}

	/** The first corner. */
	public Vector getVertex1() { return vertex1; }

	/** The second corner. */
	public Vector getVertex2() { return vertex2; }

	/** The third corner. */
	public Vector getVertex3() { return vertex3; }

	/** The colour of the surface, or {@code null} if it has none. */
	public RGB getColor() { return color; }

	/** Sets the colour of the surface. */
	public void setColor(RGB color) { this.color = color; }

	/** The shaders applied to the surface, in order. */
	public Shader[] getShaders() { return shaders.clone(); }

	/** Sets the shaders applied to the surface. */
	public void setShaders(Shader[] shaders) { this.shaders = shaders.clone(); }
}
