/*
 * Supplies colors in three ways. The first is a per-instance palette that grows on demand, where
 * each index's color is the previous one rotated 34 degrees in hue. The second is a blue-to-red
 * ramp for a value in 0..1. The third is a fixed pair of background colors per channel name, which
 * can be rendered as a CSS background rule. Only the palette list is instance state; the channel
 * maps are static and immutable.
 */
package com.galbenia.ui;

import com.sun.javafx.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

public class ColorManager {
    // Channel colors (unselected - darker shades)
    private static final Map<String, Color> CHANNEL_COLORS_UNSELECTED = Map.of(
        "Kick", Color.web("#1e3a5f"),
        "Drums", Color.web("#1e4a2e"),
        "Bass", Color.web("#3d2e5f"),
        "Harmony", Color.web("#5f3d1e"),
        "Lead", Color.web("#5f1e2e"),
        "Atmosphere", Color.web("#4d4d1e")
    );

    // Channel colors when selected (lighter shades)
    private static final Map<String, Color> CHANNEL_COLORS_SELECTED = Map.of(
        "Kick", Color.web("#2d5a8f"),
        "Drums", Color.web("#2d7a4d"),
        "Bass", Color.web("#5d4d8f"),
        "Harmony", Color.web("#8f5d2d"),
        "Lead", Color.web("#8f2d4d"),
        "Atmosphere", Color.web("#7a7a2d")
    );

    public static final Color DEFAULT_ROOT;
    private static final double HUE_DELTA = 34;
    private static final double ALPHA = 1.0;

    private List<Color> colors;

    static {
        // Hue 0 with saturation 0.8 and brightness 0.5 gives a mid-dark red, and this becomes
        // index 0 of the palette for the no-argument constructor.
        double[] rgb = Utils.HSBtoRGB(0, 0.8, 0.5);
        DEFAULT_ROOT = new Color(rgb[0], rgb[1], rgb[2], ALPHA);
    }

    public ColorManager() {
        this(DEFAULT_ROOT);
    }

    public ColorManager(Color root) {
        colors = new ArrayList<>();
        colors.add(root);
    }

    /**
     * Values below 0 clamp to blue and above 1 to red; in between, hue runs from 250 down to 0, so
     * 0.5 gives hue 125 at saturation 0.75 and brightness 0.5.
     */
    public Color colorForTemperature(double temperature) {
        if (temperature < 0) return Color.BLUE;
        if (temperature > 1) return Color.RED;

        double[] rgb = Utils.HSBtoRGB(250 - temperature * 250.0, 0.75, 0.5);
        return new Color(rgb[0], rgb[1], rgb[2], ALPHA);
    }

    /**
     * A negative index adds nothing and then fails in List.get with IndexOutOfBoundsException.
     */
    public Color getMainColor(int index) {
        fillColors(index);
        return colors.get(index);
    }

    public Color getAltColor(int index) {
        return getMainColor(index).brighter();
    }

    private void fillColors(int index) {
        while (colors.size() <= index) {
            Color last = colors.get(colors.size() - 1);
            double[] hsb = Utils.RGBtoHSB(last.getRed(), last.getGreen(), last.getBlue());
            // Each step converts the last stored color back to HSB before adding 34 to its hue, so
            // starting from DEFAULT_ROOT index 2 has a hue of about 68; the hue is passed on
            // without being reduced modulo 360.
            double[] rgb = Utils.HSBtoRGB(hsb[0] + HUE_DELTA, hsb[1], hsb[2]);
            colors.add(new Color(rgb[0], rgb[1], rgb[2], ALPHA));
        }
    }

    // Get color by channel name (exact, case-sensitive matching)
    public static Color getChannelColor(String channelName) {
        // Unknown names give null, and because Map.of maps reject null lookups, a null name throws
        // NullPointerException.
        return CHANNEL_COLORS_UNSELECTED.get(channelName);
    }

    // Get selected color by channel name
    public static Color getChannelSelectedColor(String channelName) {
        return CHANNEL_COLORS_SELECTED.get(channelName);
    }

    // Convert Color to hex string
    public static String toHex(Color color) {
        // Channels are truncated rather than rounded and alpha is dropped; for example, 0.5 × 255
        // = 127.5 becomes 127, written as "7f".
        return String.format("#%02x%02x%02x",
            (int)(color.getRed() * 255),
            (int)(color.getGreen() * 255),
            (int)(color.getBlue() * 255));
    }

    // Generate CSS style for channel row
    public static String getChannelRowStyle(String channelName) {
        return getChannelRowStyle(channelName, false);
    }

    // Generate CSS style for channel row with selection state
    public static String getChannelRowStyle(String channelName, boolean selected) {
        Color color = selected ? getChannelSelectedColor(channelName) : getChannelColor(channelName);
        // An unknown channel yields an empty style string, so the row keeps its stylesheet
        // background.
        if (color == null) return "";
        return "-fx-background-color: " + toHex(color) + ";";
    }
}
