/*
 * Turns a stored feature-property string into an on or off decision for live pattern playback,
 * warning on unparseable values.
 */
package com.galbenia.audio.pattern.live;

import com.galbenia.config.FeatureProperties;
import com.galbenia.config.FeatureSwitchValue;
import com.galbenia.config.PersistentProperties;

import org.galbenia.io.ConsoleFeatures;

/**
 * Parses the live pattern playback switch. The value must be an explicit
 * enabled/disabled choice; absent, blank and malformed values leave it disabled.
 */
public final class LivePlaybackSwitch implements ConsoleFeatures {
	/**
	 * Used for absent, blank and unparseable values alike.
	 */
	public static final boolean DEFAULT_ENABLED = false;

	private final String value;

	public LivePlaybackSwitch(String value) {
		this.value = value;
	}

	public static LivePlaybackSwitch load() {
		return new LivePlaybackSwitch(PersistentProperties.getProperty(FeatureProperties.LIVE_PATTERN_PLAYBACK));
	}

	public boolean isEnabled() {
		// Blank or null values fall back quietly, without a warning.
		if (value == null || value.isBlank()) return DEFAULT_ENABLED;
		// Only a value FeatureSwitchValue cannot parse reaches the warning, and it is warned about
		// on every call.
		return FeatureSwitchValue.parse(value).orElseGet(() -> {
			warn("Invalid " + FeatureProperties.LIVE_PATTERN_PLAYBACK + " '" + value +
					"' (expected enabled or disabled)");
			return DEFAULT_ENABLED;
		});
	}
}
