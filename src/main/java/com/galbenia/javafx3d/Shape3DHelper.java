/*
 * Marks the shape selected in the scene tree: the selected shape is drawn as a wireframe, which
 * JavaFX draws under any 3D transform (an effect's bounds it cannot compute there); deselecting
 * fills it again.
 */
package com.galbenia.javafx3d;

import javafx.scene.shape.DrawMode;
import javafx.scene.shape.Shape3D;

/**
 * Helpers for 3D shapes.
 */
public final class Shape3DHelper {
	private Shape3DHelper() { }

	/**
	 * Shows or removes the selection wireframe.
	 */
	public static void toggleSelectedEffect(Shape3D shape, boolean selected) {
		shape.setDrawMode(selected ? DrawMode.LINE : DrawMode.FILL);
	}

	/** Whether the shape currently shows the selection wireframe. */
	public static boolean isSelected(Shape3D shape) {
		return shape.getDrawMode() == DrawMode.LINE;
	}
}
