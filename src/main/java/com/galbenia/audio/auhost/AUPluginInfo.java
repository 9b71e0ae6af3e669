/*
 * Holds the name, manufacturer and identifier decoded from one list_plugins entry; any of them is
 * null when the entry lacks it. getDisplayName builds a label from the name or, failing that, the
 * identifier.
 */
package com.galbenia.audio.auhost;

/**
 * Information about a discovered Audio Unit plugin.
 *
 * @see AUHostManager#listPlugins()
 */
public class AUPluginInfo {

    /** Display name of the plugin (e.g. "My Synth"). */
    private final String name;

    /** Manufacturer or developer name. */
    private final String manufacturer;

    /**
     * Plugin identifier, used for loading the specific plugin via AUHostManager.
     */
    private final String identifier;

    /**
     * Create a new AUPluginInfo.
     *
     * @param name         display name of the plugin
     * @param manufacturer developer name
     * @param identifier   plugin identifier
     */
    public AUPluginInfo(String name, String manufacturer, String identifier) {
        this.name = name;
        this.manufacturer = manufacturer;
        this.identifier = identifier;
    }

    /**
     * Decode plugin info from one element of a {@code list_plugins} reply.
     *
     * @param entry a single plugin object from the {@code plugins} array
     */
    AUPluginInfo(AUHostReply entry) {
        // Each field uses getString with a null default, so an absent or non-string value becomes
        // null.
        this(
            entry.getString("name", null),
            entry.getString("manufacturer", null),
            entry.getString("identifier", null)
        );
    }

    /** Get the display name of the plugin. */
    public String getName() { return name; }

    /** Get the manufacturer/developer name. */
    public String getManufacturer() { return manufacturer; }

    /** Get the plugin identifier. */
    public String getIdentifier() { return identifier; }

    /**
     * Get a human-friendly display name.
     *
     * <p>Uses the name, or the identifier when the name is missing or blank, and strips
     * everything up to the first colon if something follows it.</p>
     */
    public String getDisplayName() {
        // A null or blank name falls back to the identifier.
        final String raw = (name != null && !name.isBlank()) ? name : (identifier != null ? identifier : "");
        // Strip "Manufacturer: " prefix if present
        final int colonIdx = raw.indexOf(':');
        // Only text after the first colon is kept, and only when something follows it: "Acme:
        // Synth" gives "Synth", "A:B:C" gives "B:C", and "Acme:" is returned unchanged.
        if (colonIdx >= 0 && colonIdx < raw.length() - 1) {
            return raw.substring(colonIdx + 1).trim();
        }
        return raw;
    }

    @Override
    public String toString() {
        // Null fields are printed as the text null.
        return name + " [" + identifier + "]";
    }
}
