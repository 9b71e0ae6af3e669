/*
 * Checks that the reader of the Audio Unit host's shared ring turns the interleaved floats in the
 * segment "<location>_in" into a planar channel-by-frame matrix, continuing where the last read
 * ended.
 */
package com.galbenia.audio.auhost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.galbenia.audio.line.BufferDefaults;
import org.junit.Test;

public class SharedRingAudioReaderTest {
	@Test
	public void readsInterleavedRingAsPlanarFrames() throws Exception {
		Path dir = Files.createTempDirectory("ring");
		String location = dir.resolve("ring").toString();

		// Interleaved stereo: frame f holds (f, -f)
		ByteBuffer data = ByteBuffer.allocate(BufferDefaults.defaultBufferSize * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int f = 0; f < 5; f++) data.putFloat(f).putFloat(-f);
		try (RandomAccessFile file = new RandomAccessFile(location + "_in", "rw")) {
			file.write(data.array());
		}

		try (SharedRingAudioReader reader = new SharedRingAudioReader(location, 2)) {
			assertEquals(location + "_in", reader.ringPath());
			assertEquals(BufferDefaults.defaultBufferSize / 2, reader.frameCapacity());

			float[][] first = reader.readFrames(3);
			assertArrayEquals(new float[] { 0, 1, 2 }, first[0], 0);
			assertArrayEquals(new float[] { 0, -1, -2 }, first[1], 0);

			float[][] next = reader.readFrames(2);
			assertArrayEquals(new float[] { 3, 4 }, next[0], 0);
			assertArrayEquals(new float[] { -3, -4 }, next[1], 0);
		} finally {
			Files.deleteIfExists(Path.of(location + "_in"));
			Files.deleteIfExists(dir);
		}
	}
}
