/*
 * Parses a feature switch string. Null or blank means off. "enabled"/"true" and "disabled"/"false"
 * match after trimming and root-locale lower-casing, and any other value returns empty.
 */
package com.galbenia.config;

import java.util.Locale;
import java.util.Optional;

public final class FeatureSwitchValue {
	public static final String ENABLED = "enabled";
	public static final String DISABLED = "disabled";

	private FeatureSwitchValue() {
	}

	public static Optional<Boolean> parse(String value) {
		if (value == null || value.isBlank()) return Optional.of(false);

		return switch (value.trim().toLowerCase(Locale.ROOT)) {
			case ENABLED, "true" -> Optional.of(true);
			case DISABLED, "false" -> Optional.of(false);
			default -> Optional.empty();
		};
	}
}
