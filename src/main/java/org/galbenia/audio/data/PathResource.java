/*
 * Names something that stands for a place on disk: a file or folder of the sample library, or a
 * node of a tree built over one.
 */
package org.galbenia.audio.data;

/**
 * A resource found at a file system path.
 */
public interface PathResource {
	/** The path of the resource, or null when it has none. */
	String getResourcePath();
}
