/*
 * Declares how an object receives a new location as a vector.
 */
package org.galbenia.geometry;

import org.galbenia.algebra.Vector;

public interface Locatable {
	public void setLocation(Vector v);
}
