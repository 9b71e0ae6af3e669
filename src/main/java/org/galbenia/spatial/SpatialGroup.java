/*
 * A group of spatial elements sharing an origin: the viewer builds one JavaFX group for it,
 * moved to the group's position, holding one node per element.
 */
package org.galbenia.spatial;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.algebra.Vector;

/**
 * An element made of other elements; the group's position offsets all of them.
 */
public class SpatialGroup extends SpatialElement {
	private final List<SpatialElement> elements = new ArrayList<>();

	/** An empty group at the origin. */
	public SpatialGroup() { super(); }

	/** An empty group at the given origin. */
	public SpatialGroup(Vector origin) { super(origin); }

	/** The elements of the group, in order; callers add to this list. */
	public List<SpatialElement> getElements() { return elements; }
}
