/*
 * The name and description that identify an operation, for profiles and diagnostics.
 */
package io.galbenia.profile;

/**
 * Identifies an operation.
 */
public class OperationMetadata {
	private final String name;
	private final String description;

	/**
	 * Metadata with the given name and description.
	 */
	public OperationMetadata(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/** The name of the operation. */
	public String getName() { return name; }

	/** What the operation does. */
	public String getDescription() { return description; }

	@Override
	public String toString() { return name + " (" + description + ")"; }
}
