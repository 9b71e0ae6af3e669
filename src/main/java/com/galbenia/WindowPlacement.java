/*
 * Computes where a saved window should reappear on the displays present now. clampToScreens picks
 * the display the saved rectangle overlaps most and pulls the position inside it. restoredLength
 * bounds one saved dimension between a minimum and the available extent. Every method is static
 * and works only on the numbers and rectangles passed in.
 */
package com.galbenia;

import java.util.List;

import javafx.geometry.Rectangle2D;

/**
 * Pure geometry rules for restoring a persisted window onto the current display
 * topology. Kept free of JavaFX state so the placement cases can be verified
 * without displays.
 */
public final class WindowPlacement {

	private WindowPlacement() { }

	/**
	 * Place a window on the display it overlaps most, clamped so that it lies
	 * within that display's bounds where it fits.
	 *
	 * @param x window x
	 * @param y window y
	 * @param width window width
	 * @param height window height
	 * @param screens available display bounds
	 * @return {x, y}, or {@code null} when no display is reported
	 */
	public static double[] clampToScreens(double x, double y, double width, double height,
										  List<Rectangle2D> screens) {
		// Callers must handle null here; no position is produced without at least one display.
		if (screens == null || screens.isEmpty()) return null;

		Rectangle2D target = screens.get(0);
		// Starting below zero lets a display with zero overlap still beat the start value, so a
		// window lying off every display goes to the first one. Because the comparison is strict,
		// ties keep the earlier display.
		double bestOverlap = -1;

		for (Rectangle2D screen : screens) {
			double overlap = overlapArea(x, y, width, height, screen);
			if (overlap > bestOverlap) {
				bestOverlap = overlap;
				target = screen;
			}
		}

		// The upper bound is the last x at which the full width still fits: a display spanning 0
		// to 1920, a width of 800 and an x of 1500 clamp to 1120.
		double clampedX = clamp(x, target.getMinX(), target.getMaxX() - width);
		double clampedY = clamp(y, target.getMinY(), target.getMaxY() - height);
		return new double[] {clampedX, clampedY};
	}

	/**
	 * Restore a single dimension: prefer the persisted size, never below the
	 * minimum, and never beyond the available extent.
	 *
	 * @param minimum the smallest usable size
	 * @param saved the persisted size, or null when none was recorded
	 * @param available the full available extent
	 */
	public static double restoredLength(double minimum, Double saved, double available) {
		// With minimum 400 and available 1000, saved null gives 400, saved 300 gives 400 and saved
		// 1200 gives 1000. Available wins over the minimum, so available 350 gives 350.
		double wanted = saved == null ? minimum : Math.max(minimum, saved);
		return Math.min(available, wanted);
	}

	private static double overlapArea(double x, double y, double width, double height,
									  Rectangle2D screen) {
		// The intersection lengths go negative when the rectangles are apart and are clamped to 0,
		// so disjoint rectangles give zero area.
		double overlapX = Math.max(0,
				Math.min(x + width, screen.getMaxX()) - Math.max(x, screen.getMinX()));
		double overlapY = Math.max(0,
				Math.min(y + height, screen.getMaxY()) - Math.max(y, screen.getMinY()));
		return overlapX * overlapY;
	}

	private static double clamp(double value, double min, double max) {
		// When the window is larger than the display, the upper bound falls below the lower one.
		// Returning min then pins the window's left or top edge to the display's edge.
		if (max < min) return min;
		return Math.min(Math.max(value, min), max);
	}
}
