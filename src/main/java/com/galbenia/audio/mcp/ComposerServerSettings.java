/*
 * Holds the MCP server's toggle and port exactly as stored, as raw strings. Values are parsed only
 * on read: the `parse` methods return empty when a value is unreadable, while `isEnabled` and
 * `getPort` log a warning and fall back. Setters change only the in-memory strings; nothing
 * reaches `PersistentProperties` until `save` is called, so callers set values and then save.
 */
package com.galbenia.audio.mcp;

import com.galbenia.config.FeatureProperties;
import com.galbenia.config.FeatureSwitchValue;
import com.galbenia.config.PersistentProperties;

import java.util.Optional;

import org.galbenia.io.ConsoleFeatures;

/**
 * The persisted state of the MCP composer server: whether it runs, and where.
 *
 * <p>{@code enabled} is read through {@link FeatureSwitchValue#parse(String)},
 * and an unrecognised value means off. {@code port} falls back to
 * {@link ComposerServerPort#DEFAULT}.</p>
 */
public class ComposerServerSettings implements ConsoleFeatures {
	/** The value the toggle takes when on. */
	public static final String ENABLED = "enabled";

	/** The value the toggle takes when off. */
	public static final String DISABLED = "disabled";

	/**
	 * Raw text is kept rather than parsed values, so a bad value can be quoted in warnings and is
	 * written back unchanged unless a setter replaces it.
	 */
	private String enabled;
	private String port;

	/**
	 * @param enabled the raw stored value for the toggle, or {@code null} when absent
	 * @param port    the raw stored value for the port, or {@code null} when absent
	 */
	public ComposerServerSettings(String enabled, String port) {
		this.enabled = enabled;
		this.port = port;
	}

	/** Reads the current settings from the persistent properties. */
	public static ComposerServerSettings load() {
		return new ComposerServerSettings(
				PersistentProperties.getProperty(FeatureProperties.AR_MCP_SERVER_ENABLED),
				PersistentProperties.getProperty(FeatureProperties.AR_MCP_SERVER_PORT));
	}

	/** The toggle, or empty when it cannot be read. */
	public Optional<Boolean> parseEnabled() { return FeatureSwitchValue.parse(enabled); }

	/**
	 * Whether the server should run.
	 *
	 * <p>An unreadable value means off, with a warning naming what was written.</p>
	 */
	public boolean isEnabled() {
		// `orElseGet` runs the warning only when the value is unreadable, and it warns again on
		// every such call.
		return parseEnabled().orElseGet(() -> {
			warn("Invalid " + FeatureProperties.AR_MCP_SERVER_ENABLED
					+ " '" + enabled + "' (expected enabled or disabled); the MCP server stays off");
			return false;
		});
	}

	/**
	 * Reads the port.
	 *
	 * @return the port, the default when none has been chosen, or empty when the
	 *         stored value is not a legal port
	 */
	public Optional<ComposerServerPort> parsePort() {
		// A missing or blank port means the default without a warning; only non-empty text that
		// fails to parse yields empty.
		if (port == null || port.isBlank()) return Optional.of(ComposerServerPort.DEFAULT);
		return ComposerServerPort.parse(port);
	}

	/**
	 * Reads the port, naming an unreadable value before falling back.
	 *
	 * @return the stored port, or the default when none is stored or it is unreadable
	 */
	public ComposerServerPort getPort() {
		// For example, a stored value of "abc" logs a warning that quotes it and returns
		// `DEFAULT`.
		return parsePort().orElseGet(() -> {
			warn("Invalid " + FeatureProperties.AR_MCP_SERVER_PORT
					+ " '" + port + "'; using port " + ComposerServerPort.DEFAULT);
			return ComposerServerPort.DEFAULT;
		});
	}

	/**
	 * Records whether the server should run. Persisted by {@link #save()}.
	 *
	 * @param enabled {@code true} to run the server
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled ? ENABLED : DISABLED;
	}

	/**
	 * Records the port. Persisted by {@link #save()}.
	 *
	 * @param port the port chosen
	 */
	public void setPort(ComposerServerPort port) {
		// The port's string form is its bare number, so it reads back through
		// `ComposerServerPort.parse`.
		this.port = port.toString();
	}

	/** Writes the settings back to the persistent properties. */
	public void save() {
		// Null fields are skipped, so a setting that was never stored or set stays absent rather
		// than being written.
		if (enabled != null) {
			PersistentProperties.setProperty(FeatureProperties.AR_MCP_SERVER_ENABLED, enabled);
		}

		if (port != null) {
			PersistentProperties.setProperty(FeatureProperties.AR_MCP_SERVER_PORT, port);
		}
	}
}
