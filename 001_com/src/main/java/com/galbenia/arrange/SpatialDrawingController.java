package com.galbenia.arrange;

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
 * Controller for frequency-domain drawing in the spatial view.
 *
 * <p>This controller handles the interaction between the {@link RingsViewerWorld}
 * drawing system and the {@link SpatioTemporalUserExperience} sculpting system.
 * It is responsible for:</p>
 * <ul>
 *   <li>Setting up draw listeners on the viewer world</li>
 *   <li>Applying brush strokes to the {@link DrawingCanvas}</li>
 *   <li>Refreshing the scene after drawing changes</li>
 *   <li>Managing drawing mode enable/disable and canvas clearing</li>
 *   <li>Placing {@link FrequencyRegion} patterns via stroke listeners</li>
 * </ul>
 *
 * @see RingsViewerWorld
 * @see SpatioTemporalUserExperience
 * @see DrawingCanvas
 * @see SpatialBrush
 */
public class SpatialDrawingController implements DrawStrokeListener, ConsoleFeatures {
	private RingsViewerWorld viewerWorld;
	private SpatioTemporalUserExperience userExperience;

	private TemporalSpatialContext spatialContext;

	private DrawingCanvas editableTimeseries;
	private SpatialBrush currentBrush;
	private boolean drawingMode;
	private boolean drawingLocked;
	private FrequencyRegion regionTemplate;
	private Double regionStartSeconds;

	private double canvasDuration;

	/** Constant pressure value for drawing strokes (hard-coded to 1.0). */
	private static final double PRESSURE = 1.0;

	/**
	 * Pseudo key used to publish the drawing canvas to the
	 * {@link SpatioTemporalUserExperience}.
	 */
	private static final int DRAWING_LAYER = -2;

	/**
	 * Initializes the controller with the necessary dependencies.
	 *
	 * @param viewerWorld the viewer world to listen for draw events
	 * @param userExperience the sculpting UI to update with drawing data
	 * @param spatialContext the time-frequency context for coordinate mapping
	 */
	public void initialize(RingsViewerWorld viewerWorld,
						   SpatioTemporalUserExperience userExperience,
						   TemporalSpatialContext spatialContext) {
		this.viewerWorld = viewerWorld;
		this.userExperience = userExperience;
		this.spatialContext = spatialContext;

		// Default brush; it has no context until setCurrentBrush is called with a SampleBrush.
		this.currentBrush = new SphericalBrush();

		// Point touches go to onDrawPoint, and stroke start and end go to this object as a
		// DrawStrokeListener.
		viewerWorld.addDrawListener(this::onDrawPoint);
		viewerWorld.addStrokeListener(this);
	}

	/**
	 * Enables drawing mode and creates the editable canvas if needed.
	 *
	 * <p>A new canvas has {@code timeFrames} frames and {@code frequencyBins}
	 * bins; its duration is {@code timeFrames / freqSampleRate} seconds,
	 * which is also applied to the spatial context. An existing canvas is
	 * reused.</p>
	 */
	public void enableDrawingMode(int timeFrames, int frequencyBins, double sampleRate, double freqSampleRate) {
		drawingMode = true;
		
		// Only the first call uses the size arguments; later calls keep the existing canvas and
		// ignore them.
		if (editableTimeseries == null) {
			String id = KeyUtils.generateKey();
			log("Creating new canvas (" + timeFrames + " frames, " +
					frequencyBins + " bins, id=" + id + ")");
			editableTimeseries = new DrawingCanvas(id,
					timeFrames, frequencyBins,
					sampleRate, freqSampleRate);
			// For example, 256 frames at a freqSampleRate of 32 gives a canvas 8 seconds long.
			canvasDuration = timeFrames / freqSampleRate;

			// Set the duration before publishing, so the scene is built with the canvas's time
			// span.
			spatialContext.setDuration(canvasDuration);
			userExperience.published(new SpatialData<>(DRAWING_LAYER, editableTimeseries));
			userExperience.updateScene();
			viewerWorld.refreshScene();
		} else {
			log("Resuming drawing on existing canvas");
		}
		
		// Enabled last, so touches arrive only after the canvas exists.
		viewerWorld.setDrawingEnabled(true);
	}

	/**
	 * Disables drawing mode.
	 *
	 * <p>The canvas is retained for re-enabling later. The viewerWorld
	 * stops routing touches to draw callbacks.</p>
	 */
	public void disableDrawingMode() {
		drawingMode = false;
		viewerWorld.setDrawingEnabled(false);
	}

	/**
	 * Clears the drawing canvas and resets the brush.
	 *
	 * <p>The scene is updated to remove the drawing from the visualization.</p>
	 */
	public void clearDrawing() {
		if (editableTimeseries == null) return;

		editableTimeseries.clear();

		if (currentBrush != null) {
			currentBrush.reset();
		}

		userExperience.updateScene();
		viewerWorld.refreshScene();
	}

	/**
	 * Returns whether drawing mode is currently active.
	 *
	 * @return true if drawing mode is enabled
	 */
	public boolean isDrawingMode() {
		return drawingMode;
	}

	/** Returns whether the drawing canvas has been modified. */
	public boolean isModified() {
		return editableTimeseries != null && editableTimeseries.isModified();
	}

	/**
	 * Returns the current editable timeseries canvas.
	 *
	 * @return the canvas, or null if not yet created
	 */
	public DrawingCanvas getEditableTimeseries() {
		return editableTimeseries;
	}

	/**
	 * Returns the spatial context used to map between viewer and
	 * canvas coordinates.
	 *
	 * @return the spatial context
	 */
	public TemporalSpatialContext getSpatialContext() {
		return spatialContext;
	}

	/**
	 * Replaces the spatial context used for brush calculations.
	 *
	 * @param context the new spatial context
	 */
	public void setSpatialContext(TemporalSpatialContext context) {
		// The new context does not reach a SampleBrush that is already set; it gets it only on its
		// next setCurrentBrush.
		this.spatialContext = context;
	}

	/**
	 * Sets the current brush for drawing operations.
	 *
	 * <p>Any {@link SampleBrush} receives the spatial context.</p>
	 *
	 * @param brush the brush to use
	 */
	public void setCurrentBrush(SpatialBrush brush) {
		this.currentBrush = brush;
		if (brush instanceof SampleBrush) {
			((SampleBrush) brush).setContext(spatialContext);
		}
	}

	/**
	 * Returns the current brush.
	 *
	 * @return the active brush
	 */
	public SpatialBrush getCurrentBrush() {
		return currentBrush;
	}

	/**
	 * Sets whether drawing is locked.
	 *
	 * <p>When locked, {@link #onDrawPoint} and the region-placement
	 * stroke listeners are no-ops regardless of {@link #drawingMode}.</p>
	 *
	 * @param locked true to lock drawing
	 */
	public void setDrawingLocked(boolean locked) {
		this.drawingLocked = locked;
	}

	/**
	 * Returns whether drawing is locked.
	 *
	 * @return true if drawing is locked
	 */
	public boolean isDrawingLocked() {
		return drawingLocked;
	}

	/**
	 * Toggles selected-only mode in the visualization.
	 *
	 * @param showSelected whether to show only the selection
	 */
	public void setShowSelected(boolean showSelected) {
		if (userExperience != null) {
			userExperience.setShowSelected(showSelected);
			userExperience.updateScene();
			viewerWorld.refreshScene();
		}
	}

	/**
	 * Sets the maximum visible index for persistent (pre-existing) sources.
	 * Passed through to {@link SpatioTemporalUserExperience#setPersistentMaxVisibleIndex(Integer)}.
	 *
	 * @param index the maximum visible source index, or null for all
	 */
	public void setPersistentMaxVisibleIndex(Integer index) {
		if (userExperience != null) {
			userExperience.setPersistentMaxVisibleIndex(index);
			userExperience.updateScene();
			viewerWorld.refreshScene();
		}
	}

	/**
	 * Sets the {@link FrequencyRegion} to place when drawing strokes.
	 *
	 * <p>When non-null, a stroke draws no line of its own. The stroke's
	 * starting position fixes the region's time origin; the stroke's
	 * ending position fixes its length. Exactly one region is filled
	 * between the two. Pass null to return to ordinary drawing.</p>
	 *
	 * @param template the region shape to place, or null for ordinary drawing
	 */
	public void setRegionPlacement(FrequencyRegion template) {
		this.regionTemplate = template;
		this.regionStartSeconds = null;
	}

	/**
	 * Returns the region shape awaiting placement.
	 *
	 * @return the pending region template, or null
	 */
	public FrequencyRegion getRegionPlacement() {
		return regionTemplate;
	}

	/**
	 * Fills a frequency region directly into the drawing canvas.
	 *
	 * @param region the region to fill
	 * @return true if the region was applied
	 */
	public boolean applyFrequencyRegion(FrequencyRegion region) {
		// Unlike stroke drawing, this does not need drawing mode to be on, only an unlocked,
		// existing canvas.
		if (drawingLocked || editableTimeseries == null) {
			return false;
		}

		log("Placing " + region);
		applyToCanvas(editableTimeseries.fill(region, spatialContext));
		return true;
	}

	@Override
	public void strokeStarted(Vector position) {
		if (!canDraw()) return;

		currentBrush.reset();
		// Record the region's time origin only in placement mode; a null start tells strokeEnded
		// to do nothing.
		regionStartSeconds = regionTemplate == null ? null : secondsAt(position);
	}

	@Override
	public void strokeEnded(Vector position) {
		// Read and clear the pending start first, so the state is reset even when the early return
		// below is taken.
		Double start = regionStartSeconds;
		regionStartSeconds = null;

		// Re-checks canDraw, so a lock or a disable during the stroke drops the placement instead
		// of filling a region.
		if (regionTemplate == null || start == null || !canDraw()) {
			return;
		}

		// Start and end can be in either order; the region spans from the press point to the
		// release point.
		applyFrequencyRegion(regionTemplate.withTimeExtent(start, secondsAt(position)));
	}

	/**
	 * Handles a draw touch by stamping the brush at the given position.
	 *
	 * <p>This method is called by the RingsViewerWorld when a touch is
	 * detected. It converts the touch position from world coordinates to
	 * canvas coordinates, applies the brush stroke, and updates the scene.
	 * Region-placement strokes do their work in
	 * {@link #strokeStarted} and {@link #strokeEnded} instead.</p>
	 *
	 * @param position the touch position in world coordinates
	 * @param duration the stroke duration
	 */
	private void onDrawPoint(Vector position, Double duration) {
		// In placement mode the individual touch points are ignored, so a placement stroke never
		// also paints brush marks.
		if (!canDraw() || regionTemplate != null) return;

		Vector canvasPosition = transformToCanvasCoordinates(position);
		List<SpatialValue<?>> values = currentBrush.stroke(canvasPosition, PRESSURE, duration);
		applyToCanvas(values);
	}

	/** Returns whether strokes may currently modify the canvas. */
	private boolean canDraw() {
		// All three must hold; a canvas that was never created counts as not drawable.
		return drawingMode && !drawingLocked && editableTimeseries != null;
	}

	/** Applies brush output to the canvas and refreshes the scene. */
	private void applyToCanvas(List<SpatialValue<?>> values) {
		editableTimeseries.applyValues(values, spatialContext);

		userExperience.updateScene();
		viewerWorld.refreshScene();
	}

	/** Seconds into the drawing duration represented by a viewer position. */
	private double secondsAt(Vector position) {
		Vector canvas = transformToCanvasCoordinates(position);
		// Reads only the time axis of the mapped point; the frequency part is not used.
		return spatialContext.inverse(canvas).time();
	}

	/**
	 * Transforms a position from viewer world coordinates to canvas
	 * coordinates by subtracting the visualization origin.
	 */
	private Vector transformToCanvasCoordinates(Vector viewerPosition) {
		Vector visualizationOrigin = userExperience.getOrigin();

		return new Vector(
				viewerPosition.getX() - visualizationOrigin.getX(),
				viewerPosition.getY() - visualizationOrigin.getY(),
				viewerPosition.getZ() - visualizationOrigin.getZ());
	}
}
