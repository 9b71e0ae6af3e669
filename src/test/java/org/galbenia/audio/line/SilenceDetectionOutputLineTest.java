/*
 * Checks where silence detection splits a stream: silence starts once the input has been quiet
 * (every channel within 0.001 of zero) for a quarter of a second at the line's rate, ends at the
 * first loud frame, and is decided before the buffer reaches the line behind it.
 */
package org.galbenia.audio.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class SilenceDetectionOutputLineTest {
	/** A 1000 Hz line that notes, for each buffer it receives, whether the detector saw silence. */
	private static class Recorder implements OutputLine {
		SilenceDetectionOutputLine detector;
		final List<Boolean> silence = new ArrayList<>();
		int frames;

		@Override
		public int getSampleRate() { return 1000; }

		@Override
		public void write(PackedCollection sample) {
			silence.add(detector.isSilence());
			frames += sample.getShape().length(sample.getShape().getDimensions() - 1);
		}
	}

	private static PackedCollection constant(int channels, int frames, double value) {
		PackedCollection c = new PackedCollection(channels, frames);
		c.fill(value);
		return c;
	}

	@Test
	public void splitsAfterAQuarterSecondOfQuiet() {
		Recorder recorder = new Recorder();
		SilenceDetectionOutputLine line = new SilenceDetectionOutputLine(recorder);
		recorder.detector = line;
		assertTrue(line.isSilence());

		line.write(constant(2, 100, 0.5));
		line.write(constant(2, 200, 0.0));   // 200 quiet frames: not yet 250
		line.write(constant(2, 50, 0.001));  // 250 quiet frames, 0.001 still counts as quiet
		line.write(constant(2, 10, 0.0));

		assertEquals(List.of(false, false, true, true), recorder.silence);
		assertEquals(360, recorder.frames);

		// A single loud frame, the last one, on the second channel ends the silence
		PackedCollection loud = new PackedCollection(2, 3);
		loud.setMem(0, 0, 0, 0, 0, 0, -0.002);
		line.write(loud);
		assertFalse(line.isSilence());

		line.write(constant(1, 249, 0.0));
		assertFalse(line.isSilence());
		line.write(constant(1, 1, 0.0));
		assertTrue(line.isSilence());
	}
}
