/*
 * A piece of data that can be loaded from bytes, a stream or its URI, sent over a stream, saved
 * to a local file, and read back as a stream of its serialized form.
 */
package io.galbenia.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data with a serialized form and an address. Resources held only in memory may refuse the
 * serializing operations.
 *
 * @param <T> the type of the data
 */
public interface Resource<T> {
	/**
	 * Replaces the data with what the input side of the given streams sends (see
	 * {@link #send(IOStreams)}).
	 */
	void load(IOStreams io) throws IOException;

	/**
	 * Replaces the data with its serialized form, given as {@code len} bytes of {@code data} from
	 * {@code offset}.
	 */
	void load(byte[] data, long offset, int len);

	/**
	 * Replaces the data with what is found at {@link #getURI()}.
	 */
	void loadFromURI() throws IOException;

	/**
	 * Writes the serialized form to the output side of the given streams, so that
	 * {@link #load(IOStreams)} at the other end reads it back.
	 */
	void send(IOStreams io) throws IOException;

	/**
	 * Writes the serialized form to the given local file.
	 */
	void saveLocal(String file) throws IOException;

	/**
	 * The address of the resource, or {@code null} if it has none.
	 */
	String getURI();

	/**
	 * Sets the address of the resource.
	 */
	void setURI(String uri);

	/**
	 * The data.
	 */
	T getData();

	/**
	 * A stream of the serialized form.
	 */
	InputStream getInputStream();

	/**
	 * The access rights on this resource.
	 */
	Permissions getPermissions();
}
