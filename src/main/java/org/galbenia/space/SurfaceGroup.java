/*
 * Several surfaces treated as one, such as all the triangles read from one file.
 */
package org.galbenia.space;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.List;

import org.galbenia.color.ShadableSurface;

/**
 * A surface made of other surfaces.
 */
public class SurfaceGroup implements ShadableSurface {
	private final List<ShadableSurface> surfaces;

	/**
	 * The group of the given surfaces, in their order.
	 */
	@ConstructorProperties({ "surfaces" })
	public SurfaceGroup(Collection<? extends ShadableSurface> surfaces) {
		this.surfaces = List.copyOf(surfaces);
	}

	/** The surfaces of the group; the list cannot be changed. */
	public List<ShadableSurface> getSurfaces() { return surfaces; }
}
