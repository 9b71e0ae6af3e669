/*
 * A field over space whose gradient, the surface normal, is known at every position.
 */
package org.galbenia.geometry;

import org.galbenia.algebra.Gradient;
import org.galbenia.collect.PackedCollection;

/**
 * A field with a normal direction at every position.
 */
public interface ContinuousField extends Gradient<PackedCollection> {
}
