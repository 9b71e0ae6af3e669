/*
 * Tests of the similarity tree: over three sounds the test writes (sines at 440 Hz and 450 Hz and
 * one at 3000 Hz), the children of the 440 Hz sound put the nearer 450 Hz sound first, and a child
 * does not lead back to the sounds above it.
 */
package org.galbenia.audio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.collect.PackedCollection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveDetailsNodeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static File sine(File dir, String name, double hz) {
		int frames = 4000;
		double[] x = new double[frames];
		for (int i = 0; i < frames; i++) x[i] = 0.5 * Math.sin(2 * Math.PI * hz * i / 8000.0);
		PackedCollection data = new PackedCollection(1, frames);
		data.setMem(0, x);
		File f = new File(dir, name);
		new WaveData(data, 8000).save(f);
		return f;
	}

	@Test
	public void nearerSoundComesFirst() throws Exception {
		File root = folder.newFolder("samples");
		File a440 = sine(root, "a440.wav", 440);
		File a450 = sine(root, "a450.wav", 450);
		File high = sine(root, "high.wav", 3000);

		AudioLibrary library = new AudioLibrary(new FolderTree(root), 8000, null);
		try {
			library.refresh().get(30, TimeUnit.SECONDS);

			// Without features, sounds compare by their mean spectrum: 32 bands of 125 Hz put
			// both low sines in the band from 375 to 500 Hz and the high one 20 bands away.
			WaveDetailsNode node = new WaveDetailsNode(library, a440.getPath());
			List<WaveDetailsNode> children = node.getChildren();
			assertEquals(List.of(a450.getPath(), high.getPath()),
					children.stream().map(WaveDetailsNode::getResourcePath).toList());
			assertTrue(children.get(0).getSimilarity() > 0.9);
			assertTrue(children.get(1).getSimilarity() < 0.1);

			// Below the 450 Hz sound only the high one is left: the sounds above are excluded.
			assertEquals(List.of(high.getPath()),
					children.get(0).getChildren().stream().map(WaveDetailsNode::getResourcePath).toList());
		} finally {
			library.stop(5);
		}
	}
}
