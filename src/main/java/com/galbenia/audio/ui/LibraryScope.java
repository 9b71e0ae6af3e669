package com.galbenia.audio.ui;

/**
 * The levels the library surface can target.
 *
 * @see LibraryScopeGroup
 */
public enum LibraryScope {
	/**
	 * Scope levels are mapped one to one onto radio buttons by LibraryScopeGroup; adding a level
	 * needs a matching button there.
	 */
	ALL,
	CATEGORY,
	SOURCE,
	UNCATEGORIZED
}
