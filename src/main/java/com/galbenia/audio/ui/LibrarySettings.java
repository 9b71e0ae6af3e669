/*
 * The library part of the shared config.json that the scene settings save: the folder that is the
 * root of the sample library. A plain Jackson bean; with no library the root is null.
 */
package com.galbenia.audio.ui;

/**
 * Settings of the sample library, written with Jackson.
 */
public class LibrarySettings {
	private String libraryRoot;

	/** Settings with no library root. */
	public LibrarySettings() { }

	/**
	 * Settings for the library at the given root.
	 *
	 * @param libraryRoot the path of the library's root folder
	 */
	public LibrarySettings(String libraryRoot) {
		this.libraryRoot = libraryRoot;
	}

	/** The path of the library's root folder, or null. */
	public String getLibraryRoot() { return libraryRoot; }

	/** Sets the path of the library's root folder. */
	public void setLibraryRoot(String libraryRoot) { this.libraryRoot = libraryRoot; }
}
