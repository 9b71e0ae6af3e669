/*
 * Checks that a device output line writes the frames it is given as interleaved signed 16-bit
 * PCM in the byte order of the device's format, clipped to -1..1, with a mono buffer heard on both
 * channels, and that it reports the format's sample rate. The device line is a proxy that keeps
 * the bytes written to it.
 */
package org.galbenia.audio.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class SourceDataOutputLineTest {
	/** A device line of the given format that keeps what is written to it. */
	private static SourceDataLine device(AudioFormat format, ByteArrayOutputStream written) {
		return (SourceDataLine) Proxy.newProxyInstance(SourceDataLine.class.getClassLoader(),
				new Class<?>[] { SourceDataLine.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getFormat": return format;
						case "write":
							written.write((byte[]) args[0], (int) args[1], (int) args[2]);
							return args[2];
						default:
							Class<?> type = method.getReturnType();
							if (type == boolean.class) return false;
							if (type == int.class) return 0;
							if (type == long.class) return 0L;
							if (type == float.class) return 0f;
							return null;
					}
				});
	}

	@Test
	public void writesInterleavedPcmAtTheFormatRate() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputLine line = new SourceDataOutputLine(device(new AudioFormat(8000, 16, 2, true, false), bytes));
		assertEquals(8000, line.getSampleRate());

		PackedCollection stereo = new PackedCollection(2, 2);
		// left: 0.5, -1.5 (clipped to -1); right: 1.0, 0.0
		stereo.setMem(0, 0.5, -1.5, 1.0, 0.0);
		line.write(stereo);

		// 0.5 -> 16384 (0x4000), 1.0 -> 32767 (0x7FFF), -1 -> -32767 (0x8001), little-endian
		assertArrayEquals(new byte[] { 0x00, 0x40, (byte) 0xFF, 0x7F, 0x01, (byte) 0x80, 0x00, 0x00 },
				bytes.toByteArray());
	}

	@Test
	public void monoBufferOnBothChannelsBigEndian() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputLine line = new SourceDataOutputLine(device(new AudioFormat(44100, 16, 2, true, true), bytes));

		PackedCollection mono = new PackedCollection(1);
		mono.setMem(0, -0.5);
		line.write(mono);

		// -0.5 * 32767 rounds to -16383 (0xC001), big-endian, on both channels
		assertArrayEquals(new byte[] { (byte) 0xC0, 0x01, (byte) 0xC0, 0x01 }, bytes.toByteArray());
	}

	@Test
	public void refusesOtherFormats() {
		assertThrows(IllegalArgumentException.class, () ->
				new SourceDataOutputLine(device(new AudioFormat(44100, 8, 2, true, false), new ByteArrayOutputStream())));
	}
}
