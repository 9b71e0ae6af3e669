/*
 * Wraps a spatial element so it can be held in a Scene: RingsViewerWorld.refreshScene turns each
 * SpatialSurface in the scene into nodes through its element.
 */
package org.galbenia.spatial;

import org.galbenia.color.ShadableSurface;

/**
 * A scene surface holding one spatial element (usually a group).
 */
public class SpatialSurface implements ShadableSurface {
	private final SpatialElement element;

	/**
	 * A surface for the given element.
	 */
	public SpatialSurface(SpatialElement element) {
		this.element = element;
	}

	/** The element this surface shows. */
	public SpatialElement getElement() { return element; }
}
