/*
 * Keeps application settings in two Properties tables, loaded once from a defaults file and a user
 * file. On lookup, a user value takes precedence over the default. Loading runs in the static
 * initializer, which also registers a shutdown hook that writes only the user table back. The
 * apply methods copy selected settings into JVM system properties, first seeding built-in defaults
 * for the hardware driver and the sample rate. Callers read and write through Property keys, whose
 * toString gives the stored key name.
 */
package com.galbenia.config;

import com.galbenia.ui.FXApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import org.galbenia.io.SystemUtils;

public abstract class PersistentProperties {
	public static final String DEFAULT_PROPERTIES_FILE = SystemUtils.getLocalDestination("app.properties.default");
	public static final String PROPERTIES_FILE = SystemUtils.getLocalDestination("app.properties");

	private static final Properties DEFAULT_PROPERTIES = new Properties();
	private static final Properties PROPERTIES = new Properties();
	/**
	 * Set when the user file exists but fails to load, so saving cannot replace a partly read
	 * file.
	 */
	private static boolean userFileUnreadable = false;

	static {
		loadProperties();
		// The hook runs at JVM exit, so setProperty changes persist without any explicit save
		// call.
		Runtime.getRuntime().addShutdownHook(new Thread(PersistentProperties::saveProperties));
	}

	private static void loadProperties() {
		FXApp.console.features(PersistentProperties.class).log("Loading application properties...");

		try (FileInputStream defaultProperties = new FileInputStream(DEFAULT_PROPERTIES_FILE)) {
			DEFAULT_PROPERTIES.load(defaultProperties);
		} catch (Exception e) {
			FXApp.console.features(PersistentProperties.class).warn("Unable to load default application properties", e);
		}

		// A missing user file only logs a warning and leaves the flag clear, so the first shutdown
		// creates the file.
		try (FileInputStream properties = new FileInputStream(PROPERTIES_FILE)) {
			PROPERTIES.load(properties);
		} catch (FileNotFoundException e) {
			FXApp.console.features(PersistentProperties.class).warn("Unable to load application properties!");
		} catch (Exception e) {
			// The user file is kept as it is rather than overwritten with partial values.
			userFileUnreadable = true;
			FXApp.console.features(PersistentProperties.class).warn("Unable to load application properties!", e);
		}
	}

	private static void saveProperties() {
		// Writes on every shutdown, whether or not anything changed, unless the user file could not be read.
		if (userFileUnreadable) {
			FXApp.console.features(PersistentProperties.class).warn("Application properties not saved; the existing file could not be read");
			return;
		}
		try (FileOutputStream properties = new FileOutputStream(PROPERTIES_FILE)) {
			FXApp.console.features(PersistentProperties.class).log("Saving application properties");
			// Only the user table is stored, so defaults seeded by the apply methods stay in
			// memory only.
			PROPERTIES.store(properties, null);
		} catch (Exception e) {
			FXApp.console.features(PersistentProperties.class).warn("Unable to save application properties");
		}
	}

	public static void applyHardwareProperties() {
		// The built-in "*" is added only when the defaults file lacks the key, so a value from the
		// file or a user value still wins.
		if (!DEFAULT_PROPERTIES.containsKey(HardwareProperties.AR_HARDWARE_DRIVER.toString()))
			DEFAULT_PROPERTIES.setProperty(HardwareProperties.AR_HARDWARE_DRIVER.toString(), "*");

		applyProperty(HardwareProperties.AR_HARDWARE_DRIVER);
	}

	public static void applyAudioProperties() {
		if (!DEFAULT_PROPERTIES.containsKey(AudioProperties.AR_AUDIO_SAMPLE_RATE.toString()))
			DEFAULT_PROPERTIES.setProperty(AudioProperties.AR_AUDIO_SAMPLE_RATE.toString(), "44100");

		applyProperty(AudioProperties.AR_AUDIO_SAMPLE_RATE);
	}

	/**
	 * Applies the general key first, then channels 1 to 8. A blank value clears the system
	 * property so that an earlier value does not linger.
	 */
	public static void applyOutputDeviceProperties() {
		applyOutputDeviceProperty(OutputDeviceProperties.AR_OUTPUT_DEVICE);
		for (int i = 1; i <= 8; i++) {
			applyOutputDeviceProperty(OutputDeviceProperties.forChannel(i));
		}
	}

	private static void applyOutputDeviceProperty(Property key) {
		String value = getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			System.clearProperty(key.toString());
		} else {
			System.setProperty(key.toString(), value);
		}
	}

	/**
	 * Unlike the output keys, a null leaves any existing system property untouched, while an empty
	 * string is still set.
	 */
	public static void applyProperty(Property key) {
		String k = getProperty(key);

		if (k != null) {
			System.setProperty(key.toString(), k);
		}
	}

	/**
	 * Returns the user value if present, else the default, else null. An empty user value counts
	 * as present and hides the default.
	 */
	public static String getProperty(Property key) {
		String value = PROPERTIES.getProperty(key.toString());
		if (value == null) {
			return DEFAULT_PROPERTIES.getProperty(key.toString());
		}
		return value;
	}

	/**
	 * Changes only the in-memory user table. The apply methods must run again before the change
	 * reaches system properties.
	 */
	public static void setProperty(Property key, String value) {
		PROPERTIES.setProperty(key.toString(), value);
	}

	public interface Property { }
}
