/*
 * A rule that colours a surface under the lights of a scene.
 */
package org.galbenia.color;

/**
 * One step in colouring a surface. A surface lists the shaders applied to it; an empty list
 * leaves it its plain colour.
 */
public interface Shader {
}
