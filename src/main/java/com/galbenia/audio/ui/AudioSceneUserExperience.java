/*
 * Lays out an audio scene as spatial elements and keeps two movable markers, a playhead and a
 * generation end marker, in step with the temporal spatial context. generateElements first sets
 * the context's duration from the drawing view, the whole scene or the selected item. It then
 * rebuilds the timeline, the channel grid and the timeseries, whose positions all come from that
 * context, so the duration must be set before anything is positioned. Both markers convert seconds
 * to context time and then to a position, with the same fixed offsets added, and scan and the
 * setters move them as time, generation duration or drawing mode change.
 */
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

public class AudioSceneUserExperience extends SpatioTemporalUserExperience {
	private AudioScene<ShadableSurface> scene;

	private boolean displayTimeline;

	/**
	 * Playback time in seconds, changed only through scan.
	 */
	private double time;
	private Group playhead;

	private Group generationEndMarker;
	private double generationDuration;
	private boolean drawingModeActive;

	private double drawingCanvasDuration;

	public AudioSceneUserExperience(AudioScene<ShadableSurface> scene, TemporalSpatialContext context) {
		super(scene.getScene(), context);
		this.scene = scene;

		displayTimeline = true;

		playhead = new Group();
		generationEndMarker = new Group();
		generationEndMarker.setVisible(false);
		// Runs while time is still 0, so the playhead starts at the beginning; its Y and Z are set
		// only here, and later updates move only X.
		initPlayhead();
	}

	protected void initPlayhead() {
		Vector pos = getSpatialContext()
				.position(getSpatialContext()
						.getSecondsToTime()
						.applyAsDouble(time), -1.0, 0.0, 0.0);
		playhead.setTranslateX(-180 + pos.getX());
		playhead.setTranslateY(-115 + pos.getY());
		playhead.setTranslateZ(0.0 + pos.getZ());

		updateGenerationEndMarker();
	}

	public AudioScene<ShadableSurface> getScene() { return scene; }
	public void setScene(AudioScene<ShadableSurface> scene) { this.scene = scene; }

	public boolean isDisplayTimeline() { return displayTimeline; }
	public void setDisplayTimeline(boolean displayTimeline) { this.displayTimeline = displayTimeline; }

	public Group getPlayhead() { return playhead; }

	public Group getGenerationEndMarker() { return generationEndMarker; }

	public void setGenerationDuration(double seconds) {
		this.generationDuration = seconds;
		updateGenerationEndMarker();
	}

	public void setDrawingModeActive(boolean active) {
		this.drawingModeActive = active;
		updateGenerationEndMarker();
	}

	public void setDrawingCanvasDuration(double seconds) {
		// Only stored here; it takes effect at the next generateElements or getDrawingViewDuration
		// call.
		this.drawingCanvasDuration = seconds;
	}

	public double getDrawingViewDuration() {
		// Picks the shorter of the two durations, ignoring any that is not positive: generation 10
		// and canvas 30 give 10, generation 40 and canvas 30 give 30, generation 10 and canvas 0
		// give 10, and generation 0 gives the canvas value.
		if (generationDuration > 0 && (drawingCanvasDuration <= 0 || generationDuration < drawingCanvasDuration)) {
			return generationDuration;
		}
		return drawingCanvasDuration;
	}

	private void updateGenerationEndMarker() {
		// The marker is shown only in drawing mode with a positive generation duration; otherwise
		// it is hidden and left where it was.
		if (!drawingModeActive || generationDuration <= 0) {
			generationEndMarker.setVisible(false);
			return;
		}
		double t = getSpatialContext().getSecondsToTime().applyAsDouble(generationDuration);
		Vector pos = getSpatialContext().position(t, -1.0, 0.0, 0.0);
		generationEndMarker.setTranslateX(-180 + pos.getX());
		generationEndMarker.setTranslateY(-115 + pos.getY());
		generationEndMarker.setTranslateZ(0.0 + pos.getZ());
		generationEndMarker.setVisible(true);
	}

	@Override
	public SpatialGroup generateElements() {
		// Drawing mode takes precedence over the timeline view; if none of the three cases
		// applies, the context keeps its previous duration.
		if (drawingModeActive && drawingCanvasDuration > 0) {
			// During drawing, the temporal context matches the drawing view duration.
			getSpatialContext().setDurationSeconds(getDrawingViewDuration());
		} else if (displayTimeline) {
			getSpatialContext().setDuration(scene.getTotalMeasures());
		} else if (getSelected() != null) {
			getSpatialContext().setDuration(getSelected().getDuration(getSpatialContext()));
		}

		// Repositioned after the duration change, since the same seconds now map to a different
		// position.
		updateGenerationEndMarker();

		SpatialGroup group = new SpatialGroup(new Vector(0, 0, 0));

		if (displayTimeline) {
			group.getElements().add(generateTimeline(new Vector(-180, -125, 0)));
		}

		if (displayTimeline) {
			group.getElements().add(generateChannels(new Vector(-180, -115, 0)));
		}

		group.getElements().add(generateTimeseries(getOrigin()));
		return group;
	}

	public void updatePlayhead() {
		Vector pos = getSpatialContext()
				.position(getSpatialContext().getSecondsToTime().applyAsDouble(time), -1.0, 0.0, 0.0);
		playhead.setTranslateX(-180 + pos.getX());
		updateGenerationEndMarker();
	}

	@Override
	public void scan(double time) {
		// Moves of 0.05 or less are ignored, so a time going from 1.00 to 1.04 leaves the playhead
		// in place.
		if (Math.abs(time - this.time) > 0.05) {
			this.time = time;
			updatePlayhead();
		}
	}

	public double seconds(Vector position) {
		// Fixed offsets are added to the position before the context converts it to seconds.
		position = new Vector(180 + position.getX(), 30 + position.getY(), position.getZ() - 0.0);
		return getSpatialContext().seconds(position);
	}

	private SpatialGroup generateTimeline(Vector origin) {
		SpatialGroup timeline = new SpatialGroup(origin);

		for (int i = 0, s = 0; i < scene.getTotalBeats(); i++) {
			// Resets are checked only at measure boundaries, against the measure index: with a
			// measure size of 4 and a reset at measure 2, s returns to 0 at beat 8.
			if (i % (scene.getMeasureSize()) == 0 && scene.getTimeManager().getResets().contains(i / scene.getMeasureSize()))
				s = 0;

			// The position is in measures, so beat 6 with a measure size of 4 lands at 1.5.
			double t = 1.0 * i / scene.getMeasureSize();
			timeline.getElements().add(new SpatialValue(
					getSpatialContext()
							.position(t, -1.0, 0.0, 0.0),
					(double) s / (4 * scene.getTotalBeats())));
			s++;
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
			// Each channel's patterns with at least one layer form one row; the channel coordinate
			// is i / 6, so channel 3 sits at 0.5.
			channels.getElements().add(generateChannel(1.0 * i / 6, origin, active));
		}

		return channels;
	}

	private SpatialGroup generateChannel(double ch, Vector origin, List<PatternLayerManager> patterns) {
		SpatialGroup channel = new SpatialGroup();

		// Patterns take consecutive layer indices in list order.
		int layer = 0;
		for (PatternLayerManager p : patterns) {
			channel.getElements().add(generatePattern(ch, layer, origin, p));
			layer++;
		}

		return channel;
	}

	private SpatialGroup generatePattern(double channel, int layer, Vector origin, PatternLayerManager pattern) {
		SpatialGroup group = new SpatialGroup(origin);

		int s = 0;
		int l = 0;

		// Each break is the measure just after a section ends.
		List<Integer> breaks = scene.getSectionManager().getSections().stream()
				.map(section -> section.getPosition() + section.getLength()).toList();

		for (int i = 0; i < scene.getTotalMeasures(); i++) {
			// At each break, s advances to the next section index and l restarts the count of
			// measures in that section.
			if (breaks.contains(i)) {
				s++;
				l = 0;
			}

			l++;
			// Measures beyond the pattern's duration within a section are marked alt: with a
			// duration of 4, the fifth and later measures of a section are alt.
			boolean alt = l > pattern.getDuration();

			SpatialValue element = new SpatialValue<>(getSpatialContext().position(i, channel, layer, 0.0), 0.0);
			element.setIndex(s);
			element.setAlt(alt);
			group.getElements().add(element);
		}

		return group;
	}
}
