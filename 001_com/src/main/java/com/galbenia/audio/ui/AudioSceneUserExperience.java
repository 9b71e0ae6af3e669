package com.galbenia.audio.ui;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Group;

import org.galbenia.algebra.Vector;
import org.galbenia.color.ShadableSurface;
import org.galbenia.music.pattern.PatternLayerManager;
import org.galbenia.spatial.SpatialGroup;
import org.galbenia.spatial.SpatialValue;
import org.galbenia.spatial.TemporalSpatialContext;
import org.galbenia.studio.AudioScene;

/**
 * Spatio-temporal user experience for audio scenes, providing
 * timeline visualization with channels, patterns, and a playhead.
 *
 * <p>This subclass builds the spatial element groups and manages the playhead, adapted
 * to the {@link AudioScene}.</p>
 *
 * <h3>Spatial Layout</h3>
 * <ul>
 *   <li>Timeline: X-axis represents time (measures/beats)</li>
 *   <li>Channels: Y-axis represents audio channels</li>
 *   <li>Layers: Z-axis represents pattern layers within channels</li>
 * </ul>
 *
 * @see SpatioTemporalUserExperience
 * @see AudioScene
 * @see TemporalSpatialContext
 */
public class AudioSceneUserExperience extends SpatioTemporalUserExperience {
	/** The audio scene to visualize. */
	private AudioScene<ShadableSurface> scene;

	/** Whether to display the timeline visualization. */
	private boolean displayTimeline;

	/** Current playhead time in seconds. */
	private double time;

	/** The visual playhead group. */
	private Group playhead;

	/** Visual marker showing where generation ends. */
	private Group generationEndMarker;

	/** Duration in seconds for pattern generation. */
	private double generationDuration;

	/** Whether drawing mode is active. */
	private boolean drawingModeActive;

	/** Canvas duration in seconds for the drawing mode. */
	private double drawingCanvasDuration;

	/**
	 * Creates a new audio scene user experience.
	 *
	 * @param scene The audio scene to visualize
	 * @param context The spatio-temporal context for layout
	 */
	public AudioSceneUserExperience(AudioScene<ShadableSurface> scene,
									TemporalSpatialContext context) {
		super(scene.getScene(), context);
		this.scene = scene;
		displayTimeline = true;
		playhead = new Group();
		generationEndMarker = new Group();
		generationEndMarker.setVisible(false);
		initPlayhead();
	}

	protected void initPlayhead() {
		// The -180 and -115 offsets match the channel group's origin in generateElements, keeping
		// the playhead aligned with the channel rows.
		Vector pos = getSpatialContext().position(getSpatialContext().getSecondsToTime().applyAsDouble(time), -1, 0, 0);

		playhead.setTranslateX(-180.0 + pos.getX());
		playhead.setTranslateY(-115.0 + pos.getY());
		playhead.setTranslateZ(0.0 + pos.getZ());

		updateGenerationEndMarker();
	}

	/**
	 * Returns the audio scene being visualized.
	 *
	 * @return The audio scene
	 */
	public AudioScene<ShadableSurface> getScene() { return scene; }

	/**
	 * Sets the audio scene to visualize.
	 *
	 * @param scene The new audio scene
	 */
	public void setScene(AudioScene<ShadableSurface> scene) { this.scene = scene; }

	/**
	 * Returns whether the timeline is displayed.
	 *
	 * @return true if timeline display is enabled
	 */
	public boolean isDisplayTimeline() { return displayTimeline; }

	/**
	 * Sets whether to display the timeline.
	 *
	 * @param displayTimeline true to enable timeline display
	 */
	public void setDisplayTimeline(boolean displayTimeline) { this.displayTimeline = displayTimeline; }

	/**
	 * Returns the visual playhead group.
	 *
	 * @return The playhead group
	 */
	public Group getPlayhead() { return playhead; }

	/**
	 * Returns the visual generation end marker group.
	 *
	 * @return The generation end marker group
	 */
	public Group getGenerationEndMarker() { return generationEndMarker; }

	/**
	 * Sets the generation duration in seconds and shows the
	 * end marker when drawing mode is active and the duration is positive.
	 *
	 * @param seconds The new generation duration
	 */
	public void setGenerationDuration(double seconds) {
		this.generationDuration = seconds;
		updateGenerationEndMarker();
	}

	/**
	 * Enables or disables drawing mode. When enabled, the end marker
	 * is shown if the generation duration is positive. When disabled,
	 * the end marker is hidden.
	 *
	 * @param active true to enable drawing mode
	 */
	public void setDrawingModeActive(boolean active) {
		this.drawingModeActive = active;
		updateGenerationEndMarker();
	}

	/**
	 * Sets the canvas duration in seconds for the drawing mode.
	 *
	 * @param seconds The canvas duration
	 */
	public void setDrawingCanvasDuration(double seconds) {
		this.drawingCanvasDuration = seconds;
	}

	private void updateGenerationEndMarker() {
		if (!drawingModeActive || generationDuration <= 0) {
			generationEndMarker.setVisible(false);
			return;
		}

		double t = getSpatialContext().getSecondsToTime().applyAsDouble(generationDuration);
		Vector pos = getSpatialContext().position(t, -1, 0, 0);

		// The marker uses the same offsets as the playhead so the two line up on the same axis.
		generationEndMarker.setTranslateX(-180.0 + pos.getX());
		generationEndMarker.setTranslateY(-115.0 + pos.getY());
		generationEndMarker.setTranslateZ(0.0 + pos.getZ());
		generationEndMarker.setVisible(true);
	}

	@Override
	public SpatialGroup generateElements() {
		// Duration is chosen in priority order: drawing canvas, then whole scene in measures, then
		// the selected element; with none of these it keeps its previous value.
		if (drawingModeActive && drawingCanvasDuration > 0) {
			getSpatialContext().setDuration(drawingCanvasDuration);
		} else if (displayTimeline) {
			getSpatialContext().setDuration(scene.getTotalMeasures());
		} else if (getSelected() != null) {
			getSpatialContext().setDuration(getSelected().getDuration(getSpatialContext()));
		}

		// The channel group receives an origin, yet generateChannels builds a group without it and
		// passes the origin to each pattern instead.
		SpatialGroup group = new SpatialGroup(new Vector(0, 0, 0));

		if (displayTimeline) {
			group.getElements().add(generateTimeline(new Vector(-180, -125, 0)));
		}

		if (displayTimeline) {
			group.getElements().add(generateChannels(new Vector(-180, -115, 0)));
		}

		group.getElements().add(generateTimeseries(new Vector(-180, -100, 0)));

		return group;
	}

	/**
	 * Updates the visual playhead position.
	 */
	public void updatePlayhead() {
		Vector pos = getSpatialContext().position(getSpatialContext().getSecondsToTime().applyAsDouble(time), -1, 0, 0);
		playhead.setTranslateX(-180.0 + pos.getX());
		// Only the x translation is refreshed here, since the y and z set in initPlayhead do not
		// change with time.
		updateGenerationEndMarker();
	}

	@Override
	public void scan(double time) {
		// Changes of 0.05 seconds or less are ignored, to avoid relayout on every tiny scan.
		if (Math.abs(time - this.time) > 0.05) {
			this.time = time;
			updatePlayhead();
		}
	}

	public double seconds(Vector position) {
		// Shifts by 180 on x to undo the layout offset; y is shifted by 30 rather than the 115
		// used for the playhead.
		Vector adjusted = new Vector(180 + position.getX(),
				30 + position.getY(),
				position.getZ() - 0);
		return getSpatialContext().seconds(adjusted);
	}

	private SpatialGroup generateTimeline(Vector origin) {
		SpatialGroup timeline = new SpatialGroup(origin);

		// Draw beats
		for (int i = 0, s = 0; i < scene.getTotalBeats(); i++, s++) {
			// Beat counter s restarts at a measure boundary listed in the time manager's resets,
			// for example every beat of measure 2 when resets contains 2.
			if (i % scene.getMeasureSize() == 0 && scene.getTimeManager().getResets().contains(i / scene.getMeasureSize())) {
				s = 0;
			}

			double t = (double) i / scene.getMeasureSize();
			timeline.getElements().add(new SpatialValue(
					getSpatialContext().position(t, -1, 0, 0),
					(double) s / (4 * scene.getTotalBeats())));
		}

		return timeline;
	}

	private SpatialGroup generateChannels(Vector origin) {
		SpatialGroup channels = new SpatialGroup();

		for (int i = 0; i < scene.getChannelCount(); i++) {
			int channel = i;
			List<PatternLayerManager> active = scene.getPatternManager().getPatterns().stream()
					.filter(p -> p.getChannel() == channel)
					.filter(p -> p.getLayerCount() > 0)
					.collect(Collectors.toList());
			// Channels are spread by i / 6.0, so channel 3 sits at 0.5 on the channel axis.
			channels.getElements().add(generateChannel(i / 6.0, origin, active));
		}

		return channels;
	}

	private SpatialGroup generateChannel(double ch, Vector origin,
										 List<PatternLayerManager> patterns) {
		SpatialGroup channel = new SpatialGroup();

		int layer = 0;
		for (PatternLayerManager pattern : patterns) {
			channel.getElements().add(generatePattern(ch, layer, origin, pattern));
			layer++;
		}

		return channel;
	}

	private SpatialGroup generatePattern(double channel, int layer, Vector origin,
										 PatternLayerManager pattern) {
		SpatialGroup group = new SpatialGroup(origin);

		int s = 0, l = 0;
		List<Integer> breaks = scene.getSectionManager().getSections()
				.stream()
				.map(section -> section.getPosition() + section.getLength())
				.toList();

		for (int i = 0; i < scene.getTotalMeasures(); i++) {
			// A break at measure position plus length starts a new section index and restarts the
			// in-section measure count.
			if (breaks.contains(i)) {
				s++;
				l = 0;
			}

			l++;
			// Measures past the pattern's duration within a section are flagged alt, for example
			// measures 5 to 8 of an 8-measure section for a 4-measure pattern.
			boolean alt = l > pattern.getDuration();

			SpatialValue element = new SpatialValue<>(getSpatialContext().position(i, channel, layer, 0), 0);
			element.setIndex(s);
			element.setAlt(alt);

			group.getElements().add(element);
		}

		return group;
	}
}
