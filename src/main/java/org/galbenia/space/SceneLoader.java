/*
 * Loads a scene given its name, such as a path on the file system.
 */
package org.galbenia.space;

import java.util.function.Function;

/**
 * Gives the scene stored under a name, or {@code null} if it cannot be loaded.
 */
public interface SceneLoader extends Function<String, Scene<?>> {
}
