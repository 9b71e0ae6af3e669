/*
 * A colour as red, green and blue intensities.
 */
package org.galbenia.color;

import java.beans.ConstructorProperties;

/**
 * A colour of three intensities, each normally from 0 (none) to 1 (full).
 */
public class RGB {
	private final double red;
	private final double green;
	private final double blue;

	/**
	 * The colour of the given intensities.
	 */
	@ConstructorProperties({ "red", "green", "blue" })
	public RGB(double red, double green, double blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/** The red intensity. */
	public double getRed() { return red; }

	/** The green intensity. */
	public double getGreen() { return green; }

	/** The blue intensity. */
	public double getBlue() { return blue; }

	@Override
	public String toString() { return "RGB[" + red + ", " + green + ", " + blue + "]"; }
}
