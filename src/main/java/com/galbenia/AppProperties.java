/*
 * Application settings kept by PersistentProperties (app.properties in the local folder) that
 * belong to the 3D modelling views rather than to audio: the folder of textures the Materials
 * window offers.
 */
package com.galbenia;

import com.galbenia.config.PersistentProperties;

/**
 * Keys of the modelling views' persistent settings.
 */
public enum AppProperties implements PersistentProperties.Property {
	/** The folder the Materials window lists textures from. */
	TEXTURE_LIBRARY_URI
}
