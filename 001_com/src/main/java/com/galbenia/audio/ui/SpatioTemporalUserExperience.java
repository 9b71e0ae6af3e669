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

/**
 * Manages a spatial layout of timeseries cells in a 3-D scene.
 *
 * <p>Every cell -- including the current selection (depth 0) and any persisted results
 * (depth {@code depthGap * (index + 1)}) -- is built by
 * {@link #generateTimeseries(Vector, SpatialTimeseries)}, so persisted cells stack
 * behind the current selection along the Z axis.</p>
 */
public class SpatioTemporalUserExperience implements
		SpatialSelectionListener<SpatialTimeseries>, SpatialDataListener<SpatialTimeseries> {
	/**
	 * Vertical shift for a render row (not currently applied).
	 */
	protected final double upShift = 30.0;

	/**
	 * Horizontal shift for a render row (not currently applied).
	 */
	protected final double leftShift = 180.0;

	/**
	 * Base Z-depth for the current selection (depth 0 = front-most).
	 */
	protected final double depth = 0.0;

	/**
	 * Per-cell Z-axis gap between persisted cells. Each persisted entry is offset by
	 * {@code depth + depthGap * (index + 1)}.
	 */
	protected final double depthGap = 40.0;

	private Scene<ShadableSurface> scene;
	private TemporalSpatialContext spatialContext;
	private SpatialTimeseries selected;
	/**
	 * Plain HashMap and unsynchronised fields, so published, selected and updateScene are expected
	 * on one thread or externally serialised.
	 */
	private Map<Integer, SpatialTimeseries> persistent;
	private boolean showSelected = true;

	/**
	 * When non-null, only persistent entries with index {@code <=} this value are
	 * rendered. {@code null} disables the filter (all entries shown).
	 */
	private Integer persistentMaxVisibleIndex;

	/**
	 * Construct a new {@code SpatioTemporalUserExperience} bound to {@code scene}.
	 *
	 * @param scene          target scene where rendered cells are added
	 * @param spatialContext the context used to evaluate spatial elements
	 */
	public SpatioTemporalUserExperience(Scene<ShadableSurface> scene,
										TemporalSpatialContext spatialContext) {
		this.scene = scene;
		this.spatialContext = spatialContext;
		this.persistent = new HashMap<>();
	}

	/**
	 * Returns the context used to evaluate spatial elements.
	 *
	 * @return spatial/temporal context
	 */
	public TemporalSpatialContext getSpatialContext() { return spatialContext; }

	/**
	 * Replaces the context used to evaluate spatial elements.
	 *
	 * @param spatialContext new context
	 */
	public void setSpatialContext(TemporalSpatialContext spatialContext) {
		this.spatialContext = spatialContext;
	}

	/**
	 * Returns the current selection's {@link SpatialTimeseries}, or {@code null} if no
	 * selection has been made yet.
	 *
	 * @return selected timeseries or {@code null}
	 */
	public SpatialTimeseries getSelected() { return selected; }

	/**
	 * Returns whether the current selection is rendered in the scene.
	 *
	 * @return {@code true} if the current selection is visible
	 */
	public boolean isShowSelected() { return showSelected; }

	/**
	 * Sets whether the current selection is rendered in the scene. Toggling this affects
	 * only the current-selection cell; persisted cells are controlled via
	 * {@link #published(org.galbenia.spatial.SpatialData)} which pairs a
	 * {@code null} timeseries with the matching index to remove a single cell.
	 *
	 * @param showSelected {@code true} to show the current selection
	 */
	public void setShowSelected(boolean showSelected) {
		this.showSelected = showSelected;
	}

	/**
	 * Returns the highest persistent entry index that will be rendered, or {@code null}
	 * if all entries are rendered.
	 *
	 * @return max visible index, or {@code null}
	 */
	public Integer getPersistentMaxVisibleIndex() { return persistentMaxVisibleIndex; }

	/**
	 * Sets the highest persistent entry index that will be rendered. {@code null}
	 * disables the filter so all entries render.
	 *
	 * @param persistentMaxVisibleIndex new max visible index or {@code null}
	 */
	public void setPersistentMaxVisibleIndex(Integer persistentMaxVisibleIndex) {
		this.persistentMaxVisibleIndex = persistentMaxVisibleIndex;
	}

	/**
	 * Records the supplied {@link SpatialTimeseries} as the current selection. The
	 * timeseries is not rendered until the next {@link #updateScene()} call.
	 *
	 * @param info selected timeseries
	 */
	@Override
	public void selected(SpatialTimeseries info) {
		this.selected = info;
	}

	/**
	 * Records (or clears) a persistent entry at {@code data.getIndex()}. Publishing a
	 * non-{@code null} timeseries adds (or replaces) the matching cell; publishing
	 * {@code null} removes the cell at the supplied index.
	 *
	 * @param data payload describing the persistent entry to add / replace / clear
	 */
	@Override
	public void published(SpatialData<SpatialTimeseries> data) {
		if (data.getTimeseries() == null) {
			// Removing an absent index is a no-op.
			persistent.remove(data.getIndex());
		} else {
			persistent.put(data.getIndex(), data.getTimeseries());
		}
	}

	/**
	 * Regenerate the visible scene from the current selection plus all visible persistent
	 * entries. The scene is cleared and a single {@link SpatialSurface} wrapping the
	 * generated {@link SpatialGroup} is added.
	 */
	public void updateScene() {
		// Elements are generated outside the scene lock so rendering threads are blocked only for
		// the swap.
		SpatialGroup group = generateElements();

		// The scene monitor serialises clear and add with any renderer that locks the scene while
		// it iterates.
		synchronized (scene) {
			scene.clear();
			scene.add(new SpatialSurface(group));
		}
	}

	/**
	 * Generate the rendered world-space group from the current selection and persistent
	 * entries. The returned group is positioned at {@link #getOrigin()}.
	 *
	 * @return positioned group containing one rendered cell per (selection ∪ persistent) entry
	 */
	public SpatialGroup generateElements() {
		return generateTimeseries(getOrigin());
	}

	/**
	 * Renders all (selection ∪ persistent) entries.
	 *
	 * <ul>
	 *   <li>Current selection (if {@link #showSelected} is {@code true} and the selection
	 *       is not currently published as a persistent entry) is rendered at depth
	 *       {@code 0} (front-most).</li>
	 *   <li>Each persistent entry whose index is {@code <=}
	 *       {@link #persistentMaxVisibleIndex} (if non-{@code null}) is rendered at depth
	 *       {@code depth + depthGap * (index + 1)}, stacking behind the current selection.</li>
	 * </ul>
	 *
	 * @param origin world-space origin the group is positioned to
	 * @return positioned {@link SpatialGroup}
	 */
	protected SpatialGroup generateTimeseries(Vector origin) {
		SpatialGroup group = new SpatialGroup(origin);

		if (showSelected && !isSelectedPublished()) {
			// A null selection still yields an empty group at the origin, since generateTimeseries
			// accepts null.
			group.getElements().add(
					generateTimeseries(new Vector(0, 0, 0), selected));
		}

		// HashMap iteration order is unspecified, so cells are added in arbitrary order; only
		// their Z offsets place them.
		persistent.forEach((i, t) -> {
			// Visibility filter: only draw entries up to and including the max visible index.
			if (persistentMaxVisibleIndex != null && i > persistentMaxVisibleIndex) return;

			group.getElements().add(
					generateTimeseries(new Vector(0, 0, depth + depthGap * (i + 1)), t));
		});

		return group;
	}

	/**
	 * Returns {@code true} when the current selection's key is also present among the
	 * persistent set. In that case the selection is rendered via the persistent set
	 * instead, so we skip the depth-0 entry to avoid having two overlapping cells.
	 *
	 * @return whether the selection is also persisted
	 */
	private boolean isSelectedPublished() {
		if (selected == null) return false;
		String selectedKey = selected.getKey();
		if (selectedKey == null) return false;

		// A persisted copy hidden by persistentMaxVisibleIndex still suppresses the selection
		// cell, so the selection can disappear entirely.
		return persistent.values().stream()
				.filter(t -> t != null)
				.map(SpatialTimeseries::getKey)
				.anyMatch(selectedKey::equals);
	}

	/**
	 * Render a single cell by adding every element in
	 * {@code timeseries.elements(spatialContext)} to a fresh {@link SpatialGroup} positioned
	 * at {@code origin}.
	 *
	 * @param origin     world-space origin for this cell
	 * @param timeseries the timeseries to render (may be {@code null})
	 * @return the positioned {@link SpatialGroup}
	 */
	protected SpatialGroup generateTimeseries(Vector origin, SpatialTimeseries timeseries) {
		SpatialGroup group = new SpatialGroup(origin);

		if (timeseries != null) {
			timeseries.elements(spatialContext).forEach(group.getElements()::add);
		}

		return group;
	}

	/**
	 * Get the origin coordinate for the spatial interface.
	 *
	 * @return world-space origin for the gallery
	 */
	public Vector getOrigin() {
		// The whole gallery is offset to (-180, -100, 0); each cell's Z offset is added to this
		// origin.
		return new Vector(-180, -100, 0);
	}
}
