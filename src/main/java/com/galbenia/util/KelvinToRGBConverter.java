/*
 * Turns a black-body colour temperature in kelvin into the colour it looks like, for light
 * markers and light colours. Uses the usual curve fit of the black-body colours (valid from about
 * 1000 K to 40000 K; values outside are clamped).
 */
package com.galbenia.util;

import javafx.scene.paint.Color;

/**
 * Converts a colour temperature to an RGB colour.
 */
public class KelvinToRGBConverter {
	/** The lowest temperature converted; lower values are raised to it. */
	public static final double MIN_KELVIN = 1000.0;
	/** The highest temperature converted; higher values are lowered to it. */
	public static final double MAX_KELVIN = 40000.0;

	/**
	 * The colour of a black body at the given temperature. 6600 K and above the red channel is
	 * below full, below 6600 K the blue channel is; 6600 K is close to white.
	 */
	public Color toColor(double kelvin) {
		double t = Math.max(MIN_KELVIN, Math.min(MAX_KELVIN, kelvin)) / 100.0;
		double r, g, b;

		if (t <= 66.0) {
			r = 255.0;
			g = 99.4708025861 * Math.log(t) - 161.1195681661;
		} else {
			r = 329.698727446 * Math.pow(t - 60.0, -0.1332047592);
			g = 288.1221695283 * Math.pow(t - 60.0, -0.0755148492);
		}

		if (t >= 66.0) {
			b = 255.0;
		} else if (t <= 19.0) {
			b = 0.0;
		} else {
			b = 138.5177312231 * Math.log(t - 10.0) - 305.0447927307;
		}

		return Color.rgb(clamp(r), clamp(g), clamp(b));
	}

	private static int clamp(double v) {
		return (int) Math.round(Math.max(0.0, Math.min(255.0, v)));
	}
}
