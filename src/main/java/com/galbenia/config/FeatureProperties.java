/*
 * Feature switch names whose toString gives the stored key: the explicit key if set, else the
 * constant name, e.g. "live.pattern.playback" versus "AR_MCP_SERVER_PORT".
 */
package com.galbenia.config;

public enum FeatureProperties implements PersistentProperties.Property {
	AR_EXPERIMENTAL_FEATURES_ENABLED,
	AR_MCP_SERVER_ENABLED,
	AR_MCP_SERVER_PORT,
	LIVE_PATTERN_PLAYBACK("live.pattern.playback");

	private final String key;

	FeatureProperties() {
		this(null);
	}

	FeatureProperties(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key == null ? name() : key;
	}
}
