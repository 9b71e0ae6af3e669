/*
 * Holds the main window's saved size per view mode, the last view mode and the window position,
 * and reads and writes them as JSON with Jackson. Jackson maps the getSizes, getViewMode and
 * getPosition getters and their setters to JSON properties. getSize and setSize take a view-mode
 * argument, so they sit outside that mapping and work on the same map. load builds an instance
 * from the file and save writes one back. A failure only produces a warning and leaves defaults or
 * the file as it was.
 */
package com.galbenia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.SystemUtils;

/**
 * Persisted size and placement of the main window, kept once per view mode so
 * each view can restore its own dimension.
 *
 * <p>Stored in the local destination as {@code window-settings.json}.
 * Read and write failures are reported through {@link ConsoleFeatures#warn}
 * rather than silently swallowed.</p>
 */
@JsonIgnoreProperties(value = { "logClass" }, ignoreUnknown = true)
public class WindowSettings implements ConsoleFeatures {
	/** Filename for persisted window settings. */
	public static final String SETTINGS_FILE = "window-settings.json";

	// Keys are view-mode numbers written as strings, matching JSON object keys. Each value is a
	// width and height pair.
	private Map<String, double[]> sizes = new HashMap<>();
	private Integer viewMode;
	private double[] position;

	public Map<String, double[]> getSizes() {
		return sizes;
	}

	public void setSizes(Map<String, double[]> sizes) {
		// Copying into a new HashMap keeps later setSize calls from changing the caller's map, and
		// a null map read from JSON becomes empty.
		this.sizes = sizes == null ? new HashMap<>() : new HashMap<>(sizes);
	}

	/** @return the recorded width and height for a view mode, or null. */
	public double[] getSize(int viewMode) {
		// An entry that is not exactly two long, such as one from a hand-edited file, is treated
		// as absent.
		double[] size = sizes.get(String.valueOf(viewMode));
		return size != null && size.length == 2 ? size : null;
	}

	/** Record a view mode's size. */
	public void setSize(int viewMode, double width, double height) {
		sizes.put(String.valueOf(viewMode), new double[] {width, height});
	}

	public Integer getViewMode() {
		return viewMode;
	}

	public void setViewMode(Integer viewMode) {
		this.viewMode = viewMode;
	}

	/** @return the recorded x and y, or null. */
	public double[] getPosition() {
		// Same length check as getSize. The stored array itself is returned.
		return position != null && position.length == 2 ? position : null;
	}

	/** Record the window position. */
	public void setPosition(double[] position) {
		// The array is stored as given, without a length check; the check happens on read.
		this.position = position;
	}

	/** Persist to the local settings file; write failure is reported, not fatal. */
	public void save() {
		save(file());
	}

	/** Persist to an arbitrary file; write failure is reported, not fatal. */
	public void save(File file) {
		try {
			// Writes every bean property of this object, creating or overwriting the file.
			new ObjectMapper().writeValue(file, this);
		} catch (IOException e) {
			warn("Unable to save window settings: " + e.getMessage());
		}
	}

	/** Load persisted window settings, or empty settings when none exist. */
	public static WindowSettings load() {
		return load(file());
	}

	/** Load from an arbitrary file, or empty settings when none exist or it cannot be read. */
	public static WindowSettings load(File file) {
		// A missing file is the normal first-run case and yields empty settings with no warning.
		if (!file.exists()) return new WindowSettings();

		try {
			return new ObjectMapper().readValue(file, WindowSettings.class);
		} catch (IOException e) {
			// A fresh instance gives the static method a receiver for warn, and the caller still
			// gets default settings.
			WindowSettings settings = new WindowSettings();
			settings.warn("Unable to read window settings: " + e.getMessage());
			return settings;
		}
	}

	private static File file() {
		// The path is resolved under the local destination on every call.
		return new File(SystemUtils.getLocalDestination(SETTINGS_FILE));
	}
}
