/*
 * Reads colours defined in the application stylesheet. The helper is a tiny invisible region
 * placed inside the styled scene; getNamedColor styles it with the named colour as its background
 * (for example -fx-accent, a looked-up colour of the stylesheet), applies CSS and reads the
 * resolved fill back.
 */
package com.galbenia.ui;

import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * An invisible region that resolves CSS colour names.
 */
public class CssToColorHelper extends Region {
	/** The colour given when a name cannot be resolved. */
	public static final Color DEFAULT_COLOR = Color.GRAY;

	/** Creates the helper; add it to the styled scene graph before asking for colours. */
	public CssToColorHelper() {
		setManaged(false);
		setVisible(false);
		setMouseTransparent(true);
		resize(1, 1);
	}

	/**
	 * The colour the stylesheet gives a name, such as {@code -fx-accent}; a plain colour such as
	 * {@code #ff0000} also works. Falls back to {@link #DEFAULT_COLOR} when it cannot be resolved.
	 */
	public Color getNamedColor(String name) {
		setStyle("-fx-background-color: " + name + ";");
		applyCss();

		Background background = getBackground();
		if (background == null || background.getFills().isEmpty()) return DEFAULT_COLOR;

		BackgroundFill fill = background.getFills().get(0);
		Paint paint = fill.getFill();
		return paint instanceof Color ? (Color) paint : DEFAULT_COLOR;
	}
}
