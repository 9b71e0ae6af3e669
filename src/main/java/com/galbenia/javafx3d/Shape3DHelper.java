/*
 * Marks the shape selected in the scene tree: the selected shape gets a drop-shadow glow in the
 * selection colour; deselecting removes it again.
 */
package com.galbenia.javafx3d;

import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape3D;

/**
 * Helpers for 3D shapes.
 */
public final class Shape3DHelper {
	/** The colour of the selection glow. */
	public static final Color SELECTED_COLOR = Color.web("#ffd24d");

	private Shape3DHelper() { }

	/**
	 * Shows or removes the selection glow. Deselecting removes only the glow this class put
	 * there, so any other effect of the shape stays.
	 */
	public static void toggleSelectedEffect(Shape3D shape, boolean selected) {
		if (selected) {
			if (!(shape.getEffect() instanceof SelectedEffect)) {
				shape.setEffect(new SelectedEffect());
			}
		} else if (shape.getEffect() instanceof SelectedEffect) {
			shape.setEffect(null);
		}
	}

	/** Whether the shape currently shows the selection glow. */
	public static boolean isSelected(Shape3D shape) {
		Effect effect = shape.getEffect();
		return effect instanceof SelectedEffect;
	}

	private static final class SelectedEffect extends DropShadow {
		SelectedEffect() {
			super(12.0, SELECTED_COLOR);
			setSpread(0.5);
		}
	}
}
