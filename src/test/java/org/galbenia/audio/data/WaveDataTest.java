/*
 * Tests of WaveData and WavFile: a WAV the test writes is loaded, resampled and saved again; the
 * unity note of a saved file; a file in the extensible format; conforming to other channel and
 * frame counts; the peak level; and the failures of reading a file that is not WAV and of writing
 * where no file can be made.
 */
package org.galbenia.audio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.galbenia.audio.WavFile;
import org.galbenia.collect.PackedCollection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveDataTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Stereo audio at 8000 Hz: a 440 Hz sine of amplitude 0.5 on the left, 0.25 on the right. */
	private static WaveData sineAndConstant(int frames) {
		PackedCollection data = new PackedCollection(2, frames);
		double[] left = new double[frames];
		double[] right = new double[frames];
		for (int i = 0; i < frames; i++) {
			left[i] = 0.5 * Math.sin(2 * Math.PI * 440 * i / 8000.0);
			right[i] = 0.25;
		}
		data.setMem(0, left);
		data.setMem(frames, right);
		return new WaveData(data, 8000);
	}

	@Test
	public void loadResampleAndSave() throws IOException {
		File original = folder.newFile("tone.wav");
		assertTrue(sineAndConstant(800).save(original));

		WaveData loaded = WaveData.load(original);
		assertEquals(8000, loaded.getSampleRate());
		assertEquals(2, loaded.getChannelCount());
		assertEquals(800, loaded.getFrameCount());
		// Frame 5 of the sine is 0.5 sin(2 pi 440 5 / 8000) = 0.5 sin(1.7279) = 0.4938; 16 bits
		// keep it to within 1 / 32767.
		assertEquals(0.4938, loaded.getChannelData(0).toDouble(5), 1e-4);
		assertEquals(0.25, loaded.getChannelData(1).toDouble(5), 1e-4);

		WaveData half = loaded.resample(4000);
		assertEquals(4000, half.getSampleRate());
		assertEquals(400, half.getFrameCount());
		// At 4000 Hz frame 105 is time 105 / 4000, where the sine is 0.5 sin(2 pi 11.55) =
		// 0.5 sin(2 pi 0.55) = -0.1545; the constant stays 0.25 away from the edges.
		assertEquals(-0.1545, half.getChannelData(0).toDouble(105), 0.005);
		assertEquals(0.25, half.getChannelData(1).toDouble(200), 0.005);

		File resampled = new File(folder.getRoot(), "half.wav");
		assertTrue(half.save(resampled));
		try (WavFile wav = WavFile.openWavFile(resampled)) {
			assertEquals(4000, wav.getSampleRate());
			assertEquals(400, wav.getNumFrames());
			assertEquals(2, wav.getNumChannels());
			assertEquals(16, wav.getValidBits());
			assertEquals(-1, wav.getRootNote());
		}
		// 44 header bytes and 400 frames of 2 channels of 2 bytes.
		assertEquals(44 + 1600, resampled.length());
	}

	@Test
	public void oneChannelResampledAlone() {
		WaveData mono = sineAndConstant(800).resample(1, 16000);
		assertEquals(1, mono.getChannelCount());
		assertEquals(1600, mono.getFrameCount());
		assertEquals(0.25, mono.getChannelData(0).toDouble(800), 0.005);
	}

	@Test
	public void savesTheUnityNote() throws IOException {
		File f = new File(folder.getRoot(), "c4.wav");
		assertTrue(sineAndConstant(100).save(f, 60));

		try (WavFile wav = WavFile.openWavFile(f)) {
			assertEquals(60, wav.getRootNote());
			assertEquals(100, wav.getNumFrames());
		}
		assertEquals(100, WaveData.load(f).getFrameCount());
	}

	@Test
	public void loadsTheExtensibleFormat() throws IOException {
		// Mono 16-bit PCM at 8000 Hz with a 40-byte format chunk (format 0xFFFE, 22 extra bytes
		// ending in the PCM sub-format), then two frames: 0.5 and -0.5.
		ByteBuffer b = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(64).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(40);
		b.putShort((short) 0xFFFE).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
		b.putShort((short) 22).putShort((short) 16).putInt(4);
		b.put(new byte[] { 1, 0, 0, 0, 0, 0, 0x10, 0, (byte) 0x80, 0, 0, (byte) 0xAA, 0, 0x38, (byte) 0x9B, 0x71 });
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(4).putShort((short) 16384).putShort((short) -16384);
		File f = folder.newFile("extensible.wav");
		Files.write(f.toPath(), b.array());

		WaveData loaded = WaveData.load(f);
		assertEquals(2, loaded.getFrameCount());
		assertEquals(0.5, loaded.getChannelData(0).toDouble(0), 1e-4);
		assertEquals(-0.5, loaded.getChannelData(0).toDouble(1), 1e-4);
	}

	@Test
	public void conformsChannelsAndFrames() {
		PackedCollection mono = new PackedCollection(3);
		mono.setMem(0, 0.1, 0.2, 0.3);
		WaveData wave = new WaveData(mono, 8000);

		// Mono doubled to two channels, padded with silence to five frames.
		PackedCollection stereo = wave.conform(2, 5);
		assertEquals("[0.1, 0.2, 0.3, 0.0, 0.0, 0.1, 0.2, 0.3, 0.0, 0.0]",
				java.util.Arrays.toString(stereo.toArray()));

		// Two channels mixed to their mean and cut to two frames: (0.5 + 0.25) / 2.
		PackedCollection mixed = sineAndConstant(10).conform(1, 2);
		assertEquals(0.125, mixed.toDouble(0), 1e-12);
	}

	@Test
	public void peakLevel() {
		// The sine peaks near 0.5 over 800 frames: 20 log10(0.5) = -6.02 dB.
		assertEquals(-6.02, sineAndConstant(800).peakDbfs(), 0.01);
		assertEquals(Double.NEGATIVE_INFINITY, new WaveData(new PackedCollection(1, 4), 8000).peakDbfs(), 0);
	}

	@Test
	public void rejectsWhatIsNotWav() throws IOException {
		File text = folder.newFile("notes.wav");
		Files.writeString(text.toPath(), "not audio at all");
		assertThrows(IOException.class, () -> WaveData.load(text));

		File noFolder = new File(new File(folder.getRoot(), "missing"), "x.wav");
		assertFalse(sineAndConstant(10).save(noFolder));
	}
}
