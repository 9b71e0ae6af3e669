package com.galbenia.audio.auhost;

/**
 * Metadata about an Audio Unit plugin discovered by the host.
 *
 * <p>Instances are created from the response to the
 * {@code list_plugins} command sent to RingsAUHost.</p>
 *
 * @see AUHostManager#listPlugins()
 */
public class AUPluginInfo {

    private final String name;
    private final String manufacturer;
    private final String identifier;

    /**
     * Creates a new plugin info record.
     *
     * @param name human-readable plugin name
     * @param manufacturer human-readable manufacturer name
     * @param identifier component descriptor string
     *                   (e.g., "aubl/nsyn/appl")
     */
    public AUPluginInfo(String name, String manufacturer, String identifier) {
        this.name = name;
        this.manufacturer = manufacturer;
        this.identifier = identifier;
    }

    /**
     * Returns the human-readable plugin name.
     *
     * @return plugin name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the human-readable manufacturer name.
     *
     * @return manufacturer name
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Returns the component descriptor identifier string.
     *
     * @return identifier (e.g., "aubl/nsyn/appl")
     */
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        // Used for display; a null name or identifier appears as the text "null".
        return name + " [" + identifier + "]";
    }
}
