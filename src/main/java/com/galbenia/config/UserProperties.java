package com.galbenia.config;

import com.galbenia.ui.FXApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.galbenia.io.SystemUtils;

/**
 * General-purpose user-facing property persistence.
 * This class manages a simple key-value store for application preferences
 * that persists to a file in the local resource directory.
 *
 * <p>
 * Unlike {@link PersistentProperties}, this class uses un-enumerated string
 * keys.
 * </p>
 */
public class UserProperties {
    private static final String FILE_NAME = "user.properties";
    private static final String FILE_COMMENT = "Rings Desktop User Properties";

    /**
     * Stays null until the first accessor calls ensureLoaded.
     */
    private static Properties properties;
    private static boolean loaded = false;
    /**
     * Neither flag is volatile and the setters are not synchronized, so concurrent writers rely on
     * the locked ensureLoaded and save for visibility.
     */
    private static boolean modified = false;
    private static boolean loadFailed = false;

    static {
        // Saves at JVM exit only when something changed, so a file that failed to load is not
        // rewritten for nothing.
        Runtime.getRuntime().addShutdownHook(new Thread(UserProperties::saveIfModified));
    }

    /**
     * Returns the file where user properties are stored.
     *
     * @return The properties file
     */
    public static File getFile() {
        return new File(SystemUtils.getLocalDestination(FILE_NAME));
    }

    /**
     * Synchronized so concurrent first calls cannot each create a fresh Properties and lose
     * entries.
     */
    private static synchronized void ensureLoaded() {
        if (loaded) return;

        properties = new Properties();

        File file = getFile();
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                properties.load(fis);
                FXApp.console.features(UserProperties.class)
                        .log("Loaded user properties from " + file.getAbsolutePath());
            } catch (IOException e) {
                // A failed load still marks the store loaded; it starts from whatever was read,
                // and saving is skipped so the file on disk is kept.
                loadFailed = true;
                FXApp.console.features(UserProperties.class)
                        .warn("Failed to load user properties", e);
            }
        }

        loaded = true;
    }

    /**
     * Gets a property value.
     *
     * @param key The property key
     * @return The property value, or null if not set
     */
    public static String getProperty(String key) {
        ensureLoaded();
        return properties.getProperty(key);
    }

    /**
     * Gets a property value with a default.
     *
     * @param key The property key
     * @param defaultValue The default value to return if key not found
     * @return The property value, or defaultValue if not set
     */
    public static String getProperty(String key, String defaultValue) {
        ensureLoaded();
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Sets a property value.
     * The change is persisted when {@link #save()} is called or on JVM shutdown.
     *
     * @param key The property key
     * @param value The property value
     */
    public static void setProperty(String key, String value) {
        ensureLoaded();
        // A null key or value makes Properties throw NullPointerException.
        properties.setProperty(key, value);
        modified = true;
    }

    /**
     * Removes a property.
     *
     * @param key The property key to remove
     */
    public static void removeProperty(String key) {
        ensureLoaded();
        properties.remove(key);
        modified = true;
    }

    /**
     * Checks if a property exists.
     *
     * @param key The property key
     * @return true if the property exists
     */
    public static boolean hasProperty(String key) {
        ensureLoaded();
        return properties.containsKey(key);
    }

    /**
     * Saves the properties to disk immediately.
     */
    public static synchronized void save() {
        // Nothing has been read, or the file could not be read, so saving would replace its contents.
        if (!loaded || properties == null || loadFailed) return;

        try (FileOutputStream fos = new FileOutputStream(getFile())) {
            properties.store(fos, FILE_COMMENT);
            // Cleared only after a successful store, so a failed save is tried again at shutdown.
            modified = false;
            FXApp.console.features(UserProperties.class).log("Saved user properties");
        } catch (IOException e) {
            FXApp.console.features(UserProperties.class)
                    .warn("Failed to save user properties", e);
        }
    }

    private static void saveIfModified() {
        if (modified) {
            save();
        }
    }
}
