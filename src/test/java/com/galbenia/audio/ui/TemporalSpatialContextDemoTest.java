/*
 * Tests the temporal-spatial context demo's panel: built as its main builds it (the frequency data
 * of a sound file, 32 bins a slice, one slice every 2 seconds), it paints one pixel column a slice
 * and one row a bin, and nothing else; each cell is grey by its magnitude, black at 0 or below and
 * white from 32, with the lowest bin at the bottom. (The main reads a fixed path; the test
 * writes its own sound.)
 */
package com.galbenia.audio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDetailsFactory;
import org.galbenia.collect.PackedCollection;
import org.galbenia.spatial.TemporalSpatialContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemporalSpatialContextDemoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static BufferedImage paint(TemporalSpatialContextDemo panel) {
		BufferedImage image = new BufferedImage(TemporalSpatialContextDemo.width,
				TemporalSpatialContextDemo.height, BufferedImage.TYPE_INT_RGB);
		panel.setSize(image.getWidth(), image.getHeight());
		Graphics2D g = image.createGraphics();
		panel.paint(g);
		g.dispose();
		return image;
	}

	private static int grey(BufferedImage image, int x, int y) {
		return image.getRGB(x, y) & 0xff;
	}

	@Test
	public void paintsOneColumnASliceAndOneRowABinLowestAtTheBottom() throws Exception {
		// 4 s of a 1 kHz sine at 8 kHz: two slices.
		PackedCollection data = new PackedCollection(1, 32000);
		for (int i = 0; i < 32000; i++) data.setMem(i, 0.9 * Math.sin(2 * Math.PI * 1000 * i / 8000.0));
		File wav = folder.newFile("tone.wav");
		new WaveData(data, 8000).save(wav);
		FileWaveDataProvider provider = new FileWaveDataProvider(wav.getPath());
		PackedCollection fft = new WaveDetailsFactory(32, 0.5, provider.getSampleRate())
				.forProvider(provider).getFreqData();

		BufferedImage image = paint(new TemporalSpatialContextDemo(fft, new TemporalSpatialContext(() -> 1.0, true)));
		for (int x = 0; x <= 2; x++) {
			for (int y = 0; y <= 32; y++) {
				// The background is white; a cell is grey, far from white for any sound.
				boolean cell = x < 2 && y < 32;
				assertEquals(x + "," + y, cell, grey(image, x, y) < 128);
			}
		}

		// Two slices of three bins by hand: 10 is grey (80, drawn through the grey image's linear
		// scale), 50 white, below 0 black.
		PackedCollection cells = new PackedCollection(2, 3);
		cells.setMem(0, 10.0, 0.0, 0.0, 50.0, -1.0, 0.0);
		image = paint(new TemporalSpatialContextDemo(cells, new TemporalSpatialContext(() -> 1.0, true)));
		assertTrue(grey(image, 0, 2) > 0 && grey(image, 0, 2) < 255);
		assertEquals(0, grey(image, 0, 0));
		assertEquals(255, grey(image, 1, 2));
		assertEquals(0, grey(image, 1, 1));
		assertEquals(255, grey(image, 2, 2));
	}
}
