/*
 * The kind of object a scene holds: a surface that light can be shaded on.
 */
package org.galbenia.color;

/**
 * A surface in a scene, which lights and shaders can colour.
 */
public interface ShadableSurface {
}
