/*
 * Loads a scene from a file path as a SceneLoader, decoding it with ModelData type 2 and reporting
 * decoding problems as ConsoleFeatures warnings.
 */
package org.galbenia.space.format;

import java.io.FileInputStream;
import java.io.IOException;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.space.Scene;
import org.galbenia.space.SceneLoader;

public class FileSystemSceneLoader implements SceneLoader, ConsoleFeatures {
	@Override
	public Scene apply(String pathname) {
		try (FileInputStream in = new FileInputStream(pathname)) {
			return ModelData.decodeScene(in, 2,
											e -> warn("Problem decoding " + pathname, e));
		} catch (IOException e) {
			// A missing or unreadable file gives null instead of an exception.
			warn("Unable to load scene from " + pathname, e);
			return null;
		}
	}
}
