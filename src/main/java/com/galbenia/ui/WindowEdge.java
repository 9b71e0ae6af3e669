/*
 * Describes each resize handle by the sign of its horizontal and vertical movement (-1 for west or
 * north, 1 for east or south, 0 for fixed) together with the cursor to show; at maps a pointer
 * position to a handle, and resize turns a drag delta measured from the start frame into the new
 * frame.
 */
package com.galbenia.ui;

import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;

/**
 * The edge or corner of a window a border drag grabs, and how the window takes shape as that
 * edge is dragged.
 */
public enum WindowEdge {
	NORTH(0, -1, Cursor.N_RESIZE),
	SOUTH(0, 1, Cursor.S_RESIZE),
	EAST(1, 0, Cursor.E_RESIZE),
	WEST(-1, 0, Cursor.W_RESIZE),
	NORTH_EAST(1, -1, Cursor.NE_RESIZE),
	NORTH_WEST(-1, -1, Cursor.NW_RESIZE),
	SOUTH_EAST(1, 1, Cursor.SE_RESIZE),
	SOUTH_WEST(-1, 1, Cursor.SW_RESIZE);

	private final int horizontal;
	private final int vertical;
	private final Cursor cursor;

	WindowEdge(int horizontal, int vertical, Cursor cursor) {
		this.horizontal = horizontal;
		this.vertical = vertical;
		this.cursor = cursor;
	}

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * The window frame after dragging this edge by the given delta, never smaller than the
	 * given minimum size. The edges opposite the dragged one stay fixed.
	 */
	public Rectangle2D resize(Rectangle2D start, double dx, double dy,
							  double minWidth, double minHeight) {
		return resize(start, dx, dy, minWidth, minHeight, null);
	}

	/**
	 * As {@link #resize(Rectangle2D, double, double, double, double)}, and also held inside
	 * {@code area} when one is given. Only the moving edges are limited, and that limit never
	 * shrinks the frame below the size it started with.
	 */
	public Rectangle2D resize(Rectangle2D start, double dx, double dy,
							  double minWidth, double minHeight, Rectangle2D area) {
		// The sign turns the delta into growth: dragging WEST with dx = -50 adds 50 to the width.
		double width = start.getWidth() + horizontal * dx;
		double height = start.getHeight() + vertical * dy;

		if (area != null) {
			if (horizontal > 0) {
				// The moving edge may reach the area's boundary but not pass it, and a frame
				// already beyond the area cannot grow but is not shrunk; with minX 100, width 300
				// and area maxX 500, an EAST drag of 150 gives width 400, not 450.
				width = Math.min(width, Math.max(start.getWidth(), area.getMaxX() - start.getMinX()));
			}

			if (horizontal < 0) {
				width = Math.min(width, Math.max(start.getWidth(), start.getMaxX() - area.getMinX()));
			}

			if (vertical > 0) {
				height = Math.min(height, Math.max(start.getHeight(), area.getMaxY() - start.getMinY()));
			}

			if (vertical < 0) {
				height = Math.min(height, Math.max(start.getHeight(), start.getMaxY() - area.getMinY()));
			}
		}

		// Applied after the area limit, so the minimum size takes priority over the area.
		width = Math.max(minWidth, width);
		height = Math.max(minHeight, height);

		// WEST and NORTH drags keep the right or bottom edge fixed: with minX 100 and width 300, a
		// WEST drag of 280 gives width 20, which is raised to a minimum of 100, so x becomes 300.
		double x = horizontal < 0 ? start.getMaxX() - width : start.getMinX();
		double y = vertical < 0 ? start.getMaxY() - height : start.getMinY();
		return new Rectangle2D(x, y, width, height);
	}

	/**
	 * The edge or corner under a point of a window with the given size, where {@code band}
	 * is the width of the grab strip, or null inside the window.
	 */
	public static WindowEdge at(double x, double y, double width, double height, double band) {
		// The comparisons are strict, so with width 800 and band 5, x = 2 is west and x = 797 is
		// east; a point inside on both axes gives (0, 0), which no constant matches.
		int horizontal = x < band ? -1 : x > width - band ? 1 : 0;
		int vertical = y < band ? -1 : y > height - band ? 1 : 0;

		for (WindowEdge edge : values()) {
			if (edge.horizontal == horizontal && edge.vertical == vertical) {
				return edge;
			}
		}

		return null;
	}
}
