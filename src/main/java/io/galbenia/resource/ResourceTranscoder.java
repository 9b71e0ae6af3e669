/*
 * Turns one kind of resource into another, such as a text file format into the data it describes.
 */
package io.galbenia.resource;

import java.io.IOException;

/**
 * Converts resources of one kind into resources of another.
 *
 * @param <IN>  the kind read
 * @param <OUT> the kind produced
 */
public interface ResourceTranscoder<IN extends Resource<?>, OUT extends Resource<?>> {
	/**
	 * Converts the given resource.
	 *
	 * @throws IOException if the resource cannot be read or is not of the expected form
	 */
	OUT transcode(IN r) throws IOException;
}
