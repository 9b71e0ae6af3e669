/*
 * Enumerates feature setting keys read and written through PersistentProperties.
 */
package com.galbenia.config;

public enum FeatureProperties implements PersistentProperties.Property {
	AR_EXPERIMENTAL_FEATURES_ENABLED,
	AR_MCP_SERVER_ENABLED,
	AR_MCP_SERVER_PORT
}
