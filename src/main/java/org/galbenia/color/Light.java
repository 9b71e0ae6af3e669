/*
 * A source of light in a scene.
 */
package org.galbenia.color;

/**
 * A source of light that a scene holds beside its surfaces.
 */
public interface Light {
}
