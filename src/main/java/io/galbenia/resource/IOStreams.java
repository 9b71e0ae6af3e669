/*
 * The two directions of a connection, over which resources are sent and received.
 */
package io.galbenia.resource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input and an output stream that together make one connection.
 */
public class IOStreams {
	/** The side data is received from. */
	public final DataInputStream in;

	/** The side data is sent to. */
	public final DataOutputStream out;

	/**
	 * A connection of the given streams; either may be {@code null} for a one-way connection.
	 */
	public IOStreams(InputStream in, OutputStream out) {
		this.in = in == null ? null : new DataInputStream(in);
		this.out = out == null ? null : new DataOutputStream(out);
	}
}
