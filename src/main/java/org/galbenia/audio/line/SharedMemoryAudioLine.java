/*
 * Reads audio that another program writes into shared memory: the ring segment that the Audio
 * Unit host fills. The segment for a location is the file named by the location with "_in"
 * appended; a location without a folder lies in /dev/shm (the shared-memory folder of Linux),
 * or in the temporary folder where that does not exist. The segment holds
 * BufferDefaults.defaultBufferSize little-endian 32-bit floats, the frames interleaved by channel,
 * used as a ring: the reader takes values from where its last read ended and wraps around to the
 * start. A segment that does not exist yet is created, zeroed, at that size.
 */
package org.galbenia.audio.line;

import io.galbenia.lifecycle.Destroyable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.galbenia.collect.PackedCollection;

/**
 * A reader of an audio ring in shared memory.
 */
public class SharedMemoryAudioLine implements Destroyable {
	/** The suffix of the segment that is read. */
	public static final String INPUT_SUFFIX = "_in";

	private final Path segment;
	private FileChannel channel;
	private FloatBuffer ring;
	private int position;

	/**
	 * Attaches to the ring at a location, creating the segment when it does not exist.
	 *
	 * @param location the segment location: a path, or a name in the shared-memory folder
	 * @throws UncheckedIOException when the segment cannot be opened or created
	 */
	public SharedMemoryAudioLine(String location) {
		this.segment = resolve(location + INPUT_SUFFIX);

		try {
			int bytes = BufferDefaults.defaultBufferSize * Float.BYTES;
			channel = FileChannel.open(segment, StandardOpenOption.CREATE, StandardOpenOption.READ,
					StandardOpenOption.WRITE);
			if (channel.size() < bytes) channel.truncate(bytes);
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, bytes);
			ring = map.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to attach to " + segment, e);
		}
	}

	/** The file of the segment that is read. */
	public Path getSegment() {
		return segment;
	}

	/**
	 * Fills a collection with the next values of the ring, in order, wrapping at its end.
	 *
	 * @param sample the collection to fill; all its values are written
	 * @throws IllegalStateException when the line was destroyed
	 */
	public synchronized void read(PackedCollection sample) {
		if (ring == null) throw new IllegalStateException("The line was destroyed");

		int size = ring.capacity();
		double[] values = new double[sample.getMemLength()];
		for (int i = 0; i < values.length; i++) {
			values[i] = ring.get(position);
			position = (position + 1) % size;
		}

		sample.setMem(0, values);
	}

	/** Detaches from the segment; the segment itself is left for the program that writes it. */
	@Override
	public synchronized void destroy() {
		ring = null;
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} finally {
				channel = null;
			}
		}
	}

	/** The file of a segment name: a path as given, or a bare name in the shared-memory folder. */
	private static Path resolve(String name) {
		Path path = Path.of(name);
		if (path.isAbsolute() || path.getParent() != null) return path;

		Path shm = Path.of("/dev/shm");
		return (Files.isDirectory(shm) ? shm : Path.of(System.getProperty("java.io.tmpdir"))).resolve(name);
	}
}
