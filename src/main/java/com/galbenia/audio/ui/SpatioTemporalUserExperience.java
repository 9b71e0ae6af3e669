/*
 * Keeps the selected timeseries and a map of published timeseries by index, and turns them into
 * one SpatialGroup placed in a Scene. The selection and publish callbacks only update this state;
 * nothing is redrawn until updateScene is called. Each published index is drawn as its own layer
 * further along z. The selected timeseries sits at the group origin unless an entry with the same
 * key is already published.
 */
package com.galbenia.audio.ui;

import java.util.HashMap;
import java.util.Map;

import org.galbenia.algebra.Vector;
import org.galbenia.color.ShadableSurface;
import org.galbenia.space.Scene;
import org.galbenia.spatial.SpatialData;
import org.galbenia.spatial.SpatialDataListener;
import org.galbenia.spatial.SpatialGroup;
import org.galbenia.spatial.SpatialSelectionListener;
import org.galbenia.spatial.SpatialSurface;
import org.galbenia.spatial.SpatialTimeseries;
import org.galbenia.spatial.TemporalSpatialContext;

public class SpatioTemporalUserExperience implements SpatialSelectionListener<SpatialTimeseries>,
															SpatialDataListener<SpatialTimeseries> {
	protected final double upShift = 30.0;
	protected final double leftShift = 180.0;
	protected final double depth = 0.0;
	protected final double depthGap = 40.0;

	private Scene<ShadableSurface> scene;
	private TemporalSpatialContext spatialContext;

	private SpatialTimeseries selected;
	/**
	 * Keyed by published index, and a publish with a null timeseries removes that index. As a
	 * HashMap, its iteration order, and so the order of layers in the group, need not follow the
	 * index.
	 */
	private Map<Integer, SpatialTimeseries> persistent;
	private boolean showSelected = true;
	/**
	 * Null shows every published layer; otherwise only indices up to and including this value are
	 * drawn.
	 */
	private Integer persistentMaxVisibleIndex;

	public SpatioTemporalUserExperience(Scene<ShadableSurface> scene, TemporalSpatialContext spatialContext) {
		this.scene = scene;
		this.spatialContext = spatialContext;
		this.persistent = new HashMap<>();
	}

	public TemporalSpatialContext getSpatialContext() { return spatialContext; }
	public void setSpatialContext(TemporalSpatialContext spatialContext) { this.spatialContext = spatialContext; }

	public SpatialTimeseries getSelected() { return selected; }

	public boolean isShowSelected() { return showSelected; }
	public void setShowSelected(boolean show) { this.showSelected = show; }

	public Integer getPersistentMaxVisibleIndex() { return persistentMaxVisibleIndex; }
	public void setPersistentMaxVisibleIndex(Integer max) { this.persistentMaxVisibleIndex = max; }

	@Override
	public void selected(SpatialTimeseries info) {
		selected = info;
	}

	@Override
	public void published(SpatialData<SpatialTimeseries> data) {
		if (data.getTimeseries() == null) {
			persistent.remove(data.getIndex());
		} else {
			persistent.put(data.getIndex(), data.getTimeseries());
		}
	}

	public void updateScene() {
		SpatialGroup group = generateElements();
		// The group is built before the lock is taken, so clearing and refilling the scene is one
		// short synchronized step.
		synchronized (scene) {
			scene.clear();
			scene.add(new SpatialSurface(group));
		}
	}

	public SpatialGroup generateElements() {
		return generateTimeseries(getOrigin());
	}

	protected SpatialGroup generateTimeseries(Vector origin) {
		SpatialGroup group = new SpatialGroup(origin);

		// Skipped when the selected series is already published, so it is not drawn twice; a null
		// selection still adds an empty group.
		if (showSelected && !isSelectedPublished())
			group.getElements().add(generateTimeseries(new Vector(0.0, 0.0, 0.0), selected));

		persistent.forEach((i, t) -> {
			if (persistentMaxVisibleIndex == null || i <= persistentMaxVisibleIndex)
				group.getElements().add(generateTimeseries(new Vector(0.0, 0.0, layerOffset(i)), t));
		});

		return group;
	}

	private boolean isSelectedPublished() {
		if (selected == null) return false;

		String key = selected.getKey();
		if (key == null) return false;

		return persistent.values().stream()
				.filter(t -> t != null)
				.map(SpatialTimeseries::getKey)
				.anyMatch(key::equals);
	}

	protected SpatialGroup generateTimeseries(Vector origin, SpatialTimeseries timeseries) {
		SpatialGroup group = new SpatialGroup(origin);

		if (timeseries != null) {
			timeseries.elements(spatialContext).forEach(group.getElements()::add);
		}

		return group;
	}

	/**
	 * Layer 0 sits at 40 and layer 2 at 120; the +1 keeps every published layer off the selected
	 * series at z offset 0.
	 */
	protected double layerOffset(int index) { return (index + 1) * depthGap; }

	/**
	 * With the origin's z of 0 this equals layerOffset; for example, index 1 gives 80.
	 */
	public double layerDepth(int index) {
		return getOrigin().getZ() + layerOffset(index);
	}

	/**
	 * Returns a new Vector on each call, so changing a returned vector never moves the origin used
	 * later.
	 */
	public Vector getOrigin() { return new Vector(- leftShift, -100.0, depth); }
}
