/*
 * Turns strokes from the viewer world into values on a DrawingCanvas, which it creates lazily and
 * keeps across mode switches until cleared. initialize must run first: it stores the viewer,
 * experience and context, installs a spherical brush, and registers for point and stroke events.
 * Each point passes canDraw, is shifted into canvas space and is stamped by the current
 * ContinuousBrush. When a region template is set, points are ignored, and the stroke's start and
 * end times instead define a region filled in one step. Every canvas change is followed by a scene
 * update and a viewer refresh.
 */
package com.galbenia.arrange;

import com.galbenia.audio.sculpting.ContinuousBrush;
import com.galbenia.audio.sculpting.DrawingCanvas;
import com.galbenia.audio.sculpting.FrequencyRegion;
import com.galbenia.audio.ui.SpatioTemporalUserExperience;
import com.galbenia.camera.DrawStrokeListener;
import com.galbenia.viewer.RingsViewerWorld;

import java.util.List;

import org.galbenia.algebra.Vector;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.spatial.SampleBrush;
import org.galbenia.spatial.SpatialBrush;
import org.galbenia.spatial.SpatialData;
import org.galbenia.spatial.SpatialValue;
import org.galbenia.spatial.SphericalBrush;
import org.galbenia.spatial.TemporalSpatialContext;
import org.galbenia.util.KeyUtils;

/**
 * Drawing state for the spatial viewer: manages the drawing canvas,
 * brush switching, and frequency-region placement.
 */
public class SpatialDrawingController implements DrawStrokeListener, ConsoleFeatures {

	private RingsViewerWorld viewerWorld;
	private SpatioTemporalUserExperience userExperience;
	private TemporalSpatialContext spatialContext;
	private DrawingCanvas editableTimeseries;

	/**
	 * Always a ContinuousBrush wrapping the chosen shape; it is reset at each stroke start and on
	 * clear.
	 */
	private ContinuousBrush currentBrush;

	private boolean drawingMode;
	private boolean drawingLocked;

	// Region placement state
	private FrequencyRegion regionTemplate;
	/**
	 * Start time of the region stroke in progress; null means no region stroke is pending.
	 */
	private Double regionStartSeconds;

	/** Duration the editable canvas covers, in seconds. */
	private double canvasDuration;

	private static final double PRESSURE = 1.0;
	private static final int DRAWING_LAYER = -2;

	/**
	 * Initializes the controller with required dependencies.
	 *
	 * @param viewerWorld the viewer world for scene manipulation
	 * @param userExperience the user experience manager
	 * @param spatialContext the shared spatial context (drawing canvas coordinate mapping)
	 */
	public void initialize(RingsViewerWorld viewerWorld,
						SpatioTemporalUserExperience userExperience,
						TemporalSpatialContext spatialContext) {
		this.viewerWorld = viewerWorld;
		this.userExperience = userExperience;
		this.spatialContext = spatialContext;

		this.currentBrush = new ContinuousBrush(new SphericalBrush());

		// The plane sits at the drawing layer's depth, which transformToCanvasCoordinates
		// subtracts, so points on the plane get a displayed z of zero.
		viewerWorld.setDrawingPlaneZ(userExperience.layerDepth(DRAWING_LAYER));

		// Point events drive the continuous brush; stroke start and end events drive brush resets
		// and region placement.
		viewerWorld.addDrawListener(this::onDrawPoint);
		viewerWorld.addStrokeListener(this);
	}

	/**
	 * Enables drawing mode, creating the editable timeseries if none exists yet.
	 *
	 * @param timeFrames number of time frames in the canvas
	 * @param frequencyBins number of frequency bins
	 * @param sampleRate the audio sample rate in Hz
	 * @param freqSampleRate the number of frames per second
	 */
	public void enableDrawingMode(int timeFrames, int frequencyBins,
				double sampleRate, double freqSampleRate) {
		drawingMode = true;

		// Create the editable timeseries if it doesn't exist (canvas persists until explicit clear)
		if (editableTimeseries == null) {
			String identifier = KeyUtils.generateKey();
			log("Creating new canvas (" + timeFrames + " frames, " + frequencyBins +
							" bins, id=" + identifier + ")");
			editableTimeseries = new DrawingCanvas(identifier, timeFrames, frequencyBins,
							sampleRate, freqSampleRate);

			// The canvas length sets the context's duration
			canvasDuration = timeFrames / freqSampleRate;
			spatialContext.setDurationSeconds(canvasDuration);

			// Publishing at DRAWING_LAYER makes the canvas one of the experience's layers, so the
			// scene rebuild that follows includes it.
			userExperience.published(new SpatialData<>(DRAWING_LAYER, editableTimeseries));

			userExperience.updateScene();
			viewerWorld.refreshScene();
		} else {
			log("Resuming drawing on existing canvas");
		}

		// Runs on both branches, since disableDrawingMode turned drawing off without dropping the
		// canvas.
		viewerWorld.setDrawingEnabled(true);
	}

	/** Disables drawing mode. Canvas data persists. */
	public void disableDrawingMode() {
		drawingMode = false;
		viewerWorld.setDrawingEnabled(false);
	}

	/** Clears the drawing canvas. Does not exit drawing mode. */
	public void clearDrawing() {
		if (editableTimeseries != null) {
			editableTimeseries.clear();
			// The brush is reset along with the data, so the next stroke starts fresh.
			if (currentBrush != null) currentBrush.reset();
			userExperience.updateScene();
			viewerWorld.refreshScene();
		}
	}

	/** Returns whether drawing mode is currently enabled. */
	public boolean isDrawingMode() { return drawingMode; }

	/** Returns true if the canvas has been modified. */
	public boolean isModified() {
		return editableTimeseries != null && editableTimeseries.isModified();
	}

	/** Returns the editable timeseries, or null if none has been created yet. */
	public DrawingCanvas getEditableTimeseries() { return editableTimeseries; }

	/** Returns the drawing canvas's coordinate mapping. */
	public TemporalSpatialContext getSpatialContext() { return spatialContext; }

	/**
	 * Sets the coordinate mapping the drawing canvas writes through.
	 */
	public void setSpatialContext(TemporalSpatialContext spatialContext) {
		this.spatialContext = spatialContext;
	}

	/** Sets the current brush shape. */
	public void setCurrentBrush(SpatialBrush brush) {
		// A new ContinuousBrush is created on every call, even for the same shape.
		this.currentBrush = new ContinuousBrush(brush);
		// Sample brushes need the spatial context
		if (brush instanceof SampleBrush) {
			((SampleBrush) brush).setContext(spatialContext);
		}
	}

	/** Returns the current brush shape. */
	public SpatialBrush getCurrentBrush() { return currentBrush; }

	/**
	 * Locks or unlocks drawing, e.g. for the duration of a generation run.
	 */
	public void setDrawingLocked(boolean locked) { drawingLocked = locked; }

	/** Returns whether drawing is currently locked. */
	public boolean isDrawingLocked() { return drawingLocked; }

	/**
	 * Sets whether selected layers are shown, then refreshes the scene.
	 */
	public void setShowSelected(boolean showSelected) {
		if (userExperience != null) {
			userExperience.setShowSelected(showSelected);
			userExperience.updateScene();
			viewerWorld.refreshScene();
		}
	}

	/**
	 * Sets the persistent max visible index (or releases it with null),
	 * then refreshes the scene.
	 */
	public void setPersistentMaxVisibleIndex(Integer index) {
		if (userExperience != null) {
			userExperience.setPersistentMaxVisibleIndex(index);
			userExperience.updateScene();
			viewerWorld.refreshScene();
		}
	}

	/**
	 * Sets the frequency-region placement template, or clears it with
	 * null. While set, strokes place a region between the positions given
	 * to {@link #strokeStarted} and {@link #strokeEnded} instead of using
	 * the continuous brush.
	 */
	public void setRegionPlacement(FrequencyRegion region) {
		this.regionTemplate = region;
		// Dropping the pending start means a stroke begun under an earlier template never places a
		// region when it ends.
		this.regionStartSeconds = null;
	}

	/** Returns the active placement template, or null. */
	public FrequencyRegion getRegionPlacement() { return regionTemplate; }

	/**
	 * Fills a region directly onto the drawing canvas. Refuses while
	 * drawing is locked or no canvas exists.
	 *
	 * @param region the region to place
	 * @return whether anything was placed
	 */
	public boolean applyFrequencyRegion(FrequencyRegion region) {
		// Unlike the stroke path, this does not check drawingMode, so a region can be placed while
		// drawing mode is off, as long as a canvas exists and drawing is unlocked.
		if (drawingLocked || editableTimeseries == null) return false;
		log("Placing " + region);
		applyToCanvas(editableTimeseries.fill(region, spatialContext));
		return true;
	}

	@Override
	public void strokeStarted(Vector position) {
		if (!canDraw()) return;
		currentBrush.reset();
		// The time is captured only in region mode; otherwise the stored start is cleared.
		regionStartSeconds = regionTemplate == null ? null : secondsAt(position);
	}

	@Override
	public void strokeEnded(Vector position) {
		Double start = regionStartSeconds;
		// Cleared before the checks, so a start is never reused by a later stroke, even when this
		// one is rejected.
		regionStartSeconds = null;
		if (regionTemplate == null || start == null || !canDraw()) return;
		// The start and end times come from the stroke's two positions and are passed in the order
		// the stroke produced them.
		applyFrequencyRegion(regionTemplate.withTimeExtent(start, secondsAt(position)));
	}

	private void onDrawPoint(Vector position, Double duration) {
		// Skipped in region mode so that a region stroke does not also paint with the brush.
		if (!canDraw() || regionTemplate != null) return;
		Vector canvasPosition = transformToCanvasCoordinates(position);
		List<SpatialValue<?>> values = currentBrush.stroke(canvasPosition, PRESSURE, duration);
		applyToCanvas(values);
	}

	private boolean canDraw() {
		return drawingMode && !drawingLocked && editableTimeseries != null;
	}

	private void applyToCanvas(List<SpatialValue<?>> values) {
		editableTimeseries.applyValues(values, spatialContext);
		userExperience.updateScene();
		viewerWorld.refreshScene();
	}

	private double secondsAt(Vector viewerPosition) {
		// Applies the same viewer-to-canvas mapping as the brush path, then inverts the context
		// mapping and keeps only its time.
		return spatialContext.inverse(transformToCanvasCoordinates(viewerPosition)).time();
	}

	/**
	 * Converts viewer world coordinates to canvas coordinate space by
	 * removing the visualization origin offset and the drawing layer depth,
	 * then letting the canvas map the position.
	 */
	private Vector transformToCanvasCoordinates(Vector viewerPosition) {
		// Needs a canvas; every caller reaches this only after canDraw has confirmed one exists.
		Vector visualizationOrigin = userExperience.getOrigin();

		Vector displayed = new Vector(
						viewerPosition.getX() - visualizationOrigin.getX(),
						viewerPosition.getY() - visualizationOrigin.getY(),
						viewerPosition.getZ() - userExperience.layerDepth(DRAWING_LAYER)
		);

		return editableTimeseries.toCanvasPosition(displayed);
	}
}
