/*
 * The viewpoint a scene is seen from.
 */
package org.galbenia.space;

/**
 * A viewpoint that a scene holds beside its surfaces and lights.
 */
public interface Camera {
}
