/*
 * Draws spatial wave details onto a canvas as a heat map of small rectangles, one per element.
 * Each rectangle is coloured by the element's temperature and placed by its x and y after scaling
 * into the area to the right of offset. The shorter overload uses the fixed-cell mode. The full
 * overload finds the data bounds, picks an x scale for the mode, then paints the elements in list
 * order.
 */
package com.galbenia.audio.ui;

import com.galbenia.ui.ColorManager;

import java.util.List;
import java.util.stream.IntStream;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

import org.galbenia.algebra.Vector;
import org.galbenia.spatial.SpatialElement;
import org.galbenia.spatial.SpatialValue;
import org.galbenia.spatial.SpatialWaveDetails;
import org.galbenia.spatial.TemporalSpatialContext;

public interface AudioRenderingFeatures {
	/**
	 * In fixed-cell mode, opacity starts at minAlpha at the left and rises by 0.45 across the plot
	 * width, reaching maxAlpha at the right edge.
	 */
	double minAlpha = 0.05;
	double maxAlpha = 0.5;

	default void renderFrequencyBackground(GraphicsContext gc, SpatialWaveDetails details,
										   ColorManager colors, TemporalSpatialContext context,
										   int width, int height, double offset) {
		renderFrequencyBackground(gc, details, colors, context, width, height, offset, false);
	}

	/**
	 * Paints the position heat map of the spatial elements. With {@code viewportFill} the cells
	 * are spread to span the full {@code width - offset} plot width and drawn at a fixed opacity;
	 * without it cells have a fixed size, their spacing is derived from the data and their opacity
	 * rises from left to right.
	 */
	default void renderFrequencyBackground(GraphicsContext gc, SpatialWaveDetails details,
										   ColorManager colors, TemporalSpatialContext context,
										   int width, int height, double offset, boolean viewportFill) {
		List<SpatialValue> elements = details.elements(context);

		double minX = elements.stream().map(SpatialElement::getPosition).mapToDouble(Vector::getX)
				.min().orElse(0.0);
		// xStep is the largest difference between consecutive x values in list order, and 0 when
		// there are fewer than two elements.
		double xStep = IntStream.range(1, elements.size()).mapToDouble(i ->
				elements.get(i).getPosition().getX()
						- elements.get(i - 1).getPosition().getX()
		).max().orElse(0.0);

		double maxY = elements.stream().map(SpatialElement::getPosition).mapToDouble(Vector::getY)
				.max().orElse(0.0);
		// An empty list gives maxY 0 and minY 1. Nothing is drawn in that case, so these values
		// only feed yScale.
		double minY = elements.stream().map(SpatialElement::getPosition).mapToDouble(Vector::getY)
				.min().orElse(1.0);

		int size = 4;
		int s = size / 2;

		double w = width - offset;
		// Nothing is drawn when offset reaches or exceeds width.
		if (w <= 0) return;

		double maxX = elements.stream().map(SpatialElement::getPosition).mapToDouble(Vector::getX)
				.max().orElse(minX);
		double xSpan = maxX - minX;
		// Viewport example: width 500, offset 100 and x from 0 to 10 give w 400 and xScale (400 -
		// 4) / 10 = 39.6, so the last cell is placed at 496. Fixed example: an xStep of 0.5 gives
		// 4 / 0.5 = 8, capped at w / 16 = 25. An xStep of 0 makes 4 / xStep infinite, so the cap
		// applies.
		double xScale = viewportFill && xSpan > 0
				? (w - size) / xSpan
				: Math.min(size / xStep, w / 16.0);
		// In viewport mode, cells widen to cover the scaled gap but never go below 4 wide.
		double cellWidth = viewportFill ? Math.max(size, xStep * xScale) : size;

		// The y span is floored at 16 so a narrow range is not stretched: height 200 with y from 0
		// to 8 gives a scale of 200 / 16 = 12.5.
		double yScale = height / Math.max(size * size, maxY - minY);
		double rate = 0.45 / w;

		// TODO  Instead of an individual entry for each element in elements, consolidate bins
		// TODO  and render more efficiently (by drawing one rectangle per bin). This could
		// TODO  also allow choosing values from the bin through manipulating alpha

		for (SpatialValue v : elements) {
			Vector p = v.getPosition();
			double x = (p.getX() - minX) * xScale + offset;
			double y = (p.getY() - minY) * yScale;

			// Example: w 400 and a cell 200 past offset gives 0.05 + 0.45 × 200 / 400 = 0.275. The
			// result is then clamped to 0 to 1.
			double alpha = viewportFill ? 0.5 : minAlpha + rate * (x - offset);

			Color c = colors.colorForTemperature(v.getTemperature());
			gc.setFill(new Color(
					c.getRed(),
					c.getGreen(),
					c.getBlue(),
					Math.min(1.0, Math.max(0.0, alpha))));

			// The corner is shifted back by half the fixed size, so a 4 by 4 cell is centred on
			// its point.
			gc.fillRect(x - s, y - s, cellWidth, size);
		}
	}
}
