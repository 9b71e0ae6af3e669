/*
 * Where the SkyTNT MIDI continuation weights are found: a declared override (the system property
 * skytnt.weights, else the environment variable SKYTNT_WEIGHTS) or the local assets directory of
 * the skytnt-midi asset group, into which the application downloads them.
 */
package com.galbenia.audio.ml;

import org.galbenia.persist.assets.Asset;

/**
 * Locates the directory of the SkyTNT weights.
 */
public final class SkyTntWeights {
	/** The system property that declares a weights directory. */
	public static final String PROPERTY = "skytnt.weights";
	/** The environment variable that declares a weights directory. */
	public static final String ENVIRONMENT = "SKYTNT_WEIGHTS";
	/** The asset group the weights are downloaded into. */
	public static final String ASSET_GROUP = "skytnt-midi";

	private SkyTntWeights() { }

	/**
	 * The declared weights directory, or null when none is declared. The system property wins
	 * over the environment variable; blank values count as undeclared.
	 */
	public static String override() {
		String value = System.getProperty(PROPERTY);
		if (value == null || value.isBlank()) value = System.getenv(ENVIRONMENT);
		return value == null || value.isBlank() ? null : value.trim();
	}

	/** The declared weights directory if any, else the local assets directory of the group. */
	public static String defaultPath() {
		String override = override();
		return override != null ? override : Asset.getAssetsDirectory(ASSET_GROUP).toString();
	}
}
