/*
 * Enumerates the five workspaces; declaration order sets the switcher button order, and getTitle
 * supplies each button's text.
 */
package com.galbenia.audio.ui;

/**
 * Identifies the workspace that a UI area belongs to.
 */
public enum WorkspaceMode {
	EXPLORE("Explore"),
	COMBINE("Combine"),
	SYNTHESIZE("Synthesize"),
	RECORD("Record"),
	ARRANGE("Arrange");

	private final String title;

	WorkspaceMode(String title) {
		this.title = title;
	}

	public String getTitle() { return title; }
}
