/*
 * The switch for experimental features (the settings window's check box). Its value is kept by
 * PersistentProperties under FeatureProperties.AR_EXPERIMENTAL_FEATURES_ENABLED as "enabled" or
 * "disabled"; controllers that show experimental controls listen for changes.
 */
package com.galbenia.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static access to the experimental-features switch.
 */
public final class ExperimentalFeatures {
	private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	private ExperimentalFeatures() { }

	/**
	 * Whether experimental features are on; off when unset or when the stored value is not a
	 * switch value.
	 */
	public static boolean isEnabled() {
		String value = PersistentProperties.getProperty(FeatureProperties.AR_EXPERIMENTAL_FEATURES_ENABLED);
		return FeatureSwitchValue.parse(value).orElse(false);
	}

	/**
	 * Turns experimental features on or off, stores the value and tells the listeners when it
	 * changed.
	 */
	public static void setEnabled(boolean enabled) {
		boolean changed = isEnabled() != enabled;
		PersistentProperties.setProperty(FeatureProperties.AR_EXPERIMENTAL_FEATURES_ENABLED,
				enabled ? FeatureSwitchValue.ENABLED : FeatureSwitchValue.DISABLED);
		if (changed) listeners.forEach(Runnable::run);
	}

	/**
	 * Adds a listener run after each change; it reads the value with {@link #isEnabled()}.
	 */
	public static void addListener(Runnable listener) {
		listeners.add(listener);
	}
}
