/*
 * A scene whose contents change as time passes.
 */
package org.galbenia.space;

import org.galbenia.color.ShadableSurface;

/**
 * A scene whose surfaces are replaced while it plays, as the spatial views of the project do
 * when new data is published.
 *
 * @param <T> the type of the surfaces
 */
public class Animation<T extends ShadableSurface> extends Scene<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * An empty animation with no lights and no camera.
	 */
	public Animation() { }
}
