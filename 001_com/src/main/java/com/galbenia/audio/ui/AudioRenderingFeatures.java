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

/**
 * Provides shared rendering utilities for audio visualization views,
 * including a frequency-mapped background renderer.
 */
public interface AudioRenderingFeatures {
	/** The minimum opacity (alpha) for visualization elements. */
    double minAlpha = 0.05;

    /** The maximum opacity (alpha) for visualization elements. */
    double maxAlpha = 0.5;

    /**
	 * Renders a frequency-based background on the given canvas, drawing colored
	 * squares for each spatial element based on its position (x = temporal tick, y = frequency)
	 * and temperature.
	 */
    default void renderFrequencyBackground(GraphicsContext gc,
                                           SpatialWaveDetails details,
                                           ColorManager colors,
                                           TemporalSpatialContext context,
                                           int width, int height,
                                           double offset) {
        List<SpatialValue> elements = details.elements(context);

        // With no elements the bounds fall back to left 0 and a 0-to-1 frequency range, and the
        // loop draws nothing.
        double left = elements.stream().map(SpatialElement::getPosition).mapToDouble(Vector::getX).min().orElse(0);
        // Gap is the largest step between neighbouring x positions in list order; with one element
        // it stays 0 and size / gap is infinite, leaving actualWidth / 16 as the limit.
        double gap = IntStream.range(1, elements.size()).mapToDouble(i -> elements.get(i).getPosition().getX() - elements.get(i - 1).getPosition().getX()).max().orElse(0);
        double top = elements.stream().map(SpatialElement::getPosition).mapToDouble(Vector::getY).max().orElse(0);
        double bottom = elements.stream().map(SpatialElement::getPosition).mapToDouble(Vector::getY).min().orElse(1);

        int size = 4;
        int step = size / 2;

        double actualWidth = width - offset;
        if (actualWidth <= 0) return;

        // Example: gap 0.5 and width 320 with no offset give min(8, 20), so one time step spans 8
        // pixels.
        double scaleX = Math.min(size / gap, actualWidth / 16);
        // The vertical range is at least 16, so a narrow frequency span is not stretched across
        // the whole height.
        double scaleY = height / Math.max(size * size, top - bottom);

        // Opacity rises linearly from minAlpha at the offset to maxAlpha at the right edge; for
        // example, halfway across it is 0.275.
        double alphaScale = (maxAlpha - minAlpha) / actualWidth;
        for (SpatialValue element : elements) {
            Vector position = element.getPosition();
            double x = (position.getX() - left) * scaleX + offset;
            double y = (position.getY() - bottom) * scaleY;

            double alpha = minAlpha + alphaScale * (x - offset);

            Color c = colors.colorForTemperature(element.getTemperature());
            // Alpha is clamped to 0 to 1 because points past the right edge would otherwise exceed
            // maxAlpha without bound.
            gc.setFill(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.min(1.0, Math.max(0.0, alpha))));
            gc.fillRect(x - step, y - step, size, size);
        }
    }
}
