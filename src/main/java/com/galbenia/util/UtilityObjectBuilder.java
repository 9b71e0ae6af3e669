/*
 * Builds small helper objects for the 3D viewer: the three coloured axis bars (x red, y green,
 * z blue) and single-colour images used as self-illumination maps for light markers.
 */
package com.galbenia.util;

import javafx.scene.Group;
import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;

/**
 * Factory methods for viewer helper objects.
 */
public final class UtilityObjectBuilder {
	/** Length of each axis bar. */
	public static final double AXIS_LENGTH = 240.0;
	/** Thickness of each axis bar. */
	public static final double AXIS_WIDTH = 1.0;

	private UtilityObjectBuilder() { }

	/**
	 * A group of three thin boxes centred on the origin along x (red), y (green) and z (blue).
	 */
	public static Group build3DAxis() {
		Box x = new Box(AXIS_LENGTH, AXIS_WIDTH, AXIS_WIDTH);
		Box y = new Box(AXIS_WIDTH, AXIS_LENGTH, AXIS_WIDTH);
		Box z = new Box(AXIS_WIDTH, AXIS_WIDTH, AXIS_LENGTH);
		x.setMaterial(material(Color.RED));
		y.setMaterial(material(Color.GREEN));
		z.setMaterial(material(Color.BLUE));
		return new Group(x, y, z);
	}

	/**
	 * A 2 by 2 image filled with one colour.
	 */
	public static Image makeSolidColorImage(Color color) {
		WritableImage image = new WritableImage(2, 2);
		PixelWriter writer = image.getPixelWriter();
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				writer.setColor(i, j, color);
			}
		}

		return image;
	}

	private static PhongMaterial material(Color color) {
		PhongMaterial material = new PhongMaterial(color.darker());
		material.setSpecularColor(color);
		return material;
	}
}
