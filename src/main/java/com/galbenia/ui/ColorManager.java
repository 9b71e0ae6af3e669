/*
 * Supplies UI colors in three ways: a fixed palette per named channel (a dark unselected shade and
 * a brighter selected shade), a blue-to-red ramp for a value in [0, 1], and an indexed sequence
 * per instance that grows from a root color by rotating the hue. The static channel methods turn
 * palette entries into CSS background styles through toHex.
 */
package com.galbenia.ui;

import com.sun.javafx.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

public class ColorManager {
	private static final Map<String, Color> CHANNEL_COLORS_UNSELECTED = Map.of(
			"Kick", Color.web("#1e3a5f"),
			"Drums", Color.web("#1e4a2e"),
			"Bass", Color.web("#3d2e5f"),
			"Harmony", Color.web("#5f3d1e"),
			"Lead", Color.web("#5f1e2e"),
			"Atmosphere", Color.web("#4d4d1e")
	);

	private static final Map<String, Color> CHANNEL_COLORS_SELECTED = Map.of(
			"Kick", Color.web("#2d5a8f"),
			"Drums", Color.web("#2d7a4d"),
			"Bass", Color.web("#5d4d8f"),
			"Harmony", Color.web("#8f5d2d"),
			"Lead", Color.web("#8f2d4d"),
			"Atmosphere", Color.web("#7a7a2d")
	);

	/**
	 * Built from hue 0, saturation 0.8 and brightness 0.5, which gives RGB (0.5, 0.1, 0.1), a dark
	 * red.
	 */
	public static final Color DEFAULT_ROOT;

	static {
		double rgb[] = Utils.HSBtoRGB(0.0, 0.8, 0.5);
		DEFAULT_ROOT = new Color(rgb[0], rgb[1], rgb[2], 1.0);
	}

	private static final double HUE_DELTA = 34.0;
	private static final double ALPHA = 1.0;

	/**
	 * Entry 0 is the root and later entries are only appended, so an index that has already been
	 * handed out keeps its color.
	 */
	private List<Color> colors = new ArrayList<>();

	public ColorManager() {
		this(DEFAULT_ROOT);
	}

	public ColorManager(Color root) {
		colors.add(root);
	}

	/**
	 * The hue runs from 250 at t = 0 down to 0 at t = 1, so t = 0.5 gives hue 125; values outside
	 * [0, 1] get pure blue or pure red instead of the ends of the ramp.
	 */
	public Color colorForTemperature(double t) {
		if (t < 0.0) return Color.BLUE;
		if (t > 1.0) return Color.RED;

		double rgb[] = Utils.HSBtoRGB(250 - t * 250, 0.75, 0.5);
		return new Color(rgb[0], rgb[1], rgb[2], ALPHA);
	}

	public Color getMainColor(int index) {
		fillColors(index);
		return colors.get(index);
	}

	public Color getAltColor(int index) {
		return getMainColor(index).brighter();
	}

	/**
	 * Each appended color keeps the previous color's saturation and brightness and adds HUE_DELTA
	 * degrees to its hue, so from the default root, index 3 has hue 102.
	 */
	private void fillColors(int index) {
		while (colors.size() <= index) {
			Color last = colors.get(colors.size() - 1);

			double hsb[] = Utils.RGBtoHSB(last.getRed(),
					last.getGreen(), last.getBlue());
			double rgb[] = Utils.HSBtoRGB(hsb[0] + HUE_DELTA, hsb[1], hsb[2]);
			colors.add(new Color(rgb[0], rgb[1], rgb[2], ALPHA));
		}
	}

	public static Color getChannelColor(String channelName) {
		return CHANNEL_COLORS_UNSELECTED.get(channelName);
	}

	public static Color getChannelSelectedColor(String channelName) {
		return CHANNEL_COLORS_SELECTED.get(channelName);
	}

	/**
	 * Unknown channels get gray; known ones get an opaque copy of their selected shade.
	 */
	public static Color getChannelDotColor(String channelName) {
		Color selected = getChannelSelectedColor(channelName);
		return selected == null ? Color.GRAY
				: Color.color(selected.getRed(), selected.getGreen(), selected.getBlue());
	}

	/**
	 * Each channel is scaled by 255 and truncated, so 1.0 gives ff and 0.5 gives 7f; alpha is
	 * dropped.
	 */
	public static String toHex(Color color) {
		return String.format("#%02x%02x%02x",
				(int) (color.getRed() * 255),
				(int) (color.getGreen() * 255),
				(int) (color.getBlue() * 255));
	}

	public static String getChannelRowStyle(String channelName) {
		return getChannelRowStyle(channelName, false);
	}

	public static String getChannelRowStyle(String channelName, boolean selected) {
		Color color = selected ? getChannelSelectedColor(channelName) : getChannelColor(channelName);
		if (color == null) return "";
		return "-fx-background-color: " + toHex(color) + ";";
	}
}
