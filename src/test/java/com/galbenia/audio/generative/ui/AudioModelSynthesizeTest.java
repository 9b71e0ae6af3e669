/*
 * Tests Synthesize generation through the audio model manager and the Stable Audio 3 stand-in with
 * conditions beyond text: a reference sound of the library, weighted by the media brush merge,
 * gives clips placed at the merge's position; removing
 * an output saves the list (model-patterns.json) without it and deletes its file. Also the
 * BatchLevelGuard rules that retry a too-quiet clip.
 */
package com.galbenia.audio.generative.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.StateDictionary;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.generate.AudioModel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galbenia.audio.sculpting.MediaBrushMerge;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.SharedStableAudio3Encoder;
import com.galbenia.ui.FxTestSupport;

import org.galbenia.spatial.series.AudioModelOutput;

public class AudioModelSynthesizeTest {
	private AudioLibraryUI library;
	private File root;
	private MediaBrushMerge merge;
	private AudioModelManager manager;
	private String previousLocal;

	@Before
	public void setUp() throws Exception {
		previousLocal = System.getProperty("AR_LOCAL_DESTINATION");
		System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("synthesize-local").toString());
		FxTestSupport.startFx();
		root = Files.createTempDirectory("synthesize-library").toFile();
		library = new AudioLibraryUI(44100);
		library.setFilter(path -> true);
		library.setRoot(root);
		merge = new MediaBrushMerge();
		manager = new AudioModelManager(new AudioScene<>(null, 120.0, 1, 0, 44100), library, merge) {
			@Override
			protected StableAudio3Generator createAudioGenerator() {
				StateDictionary empty = new StateDictionary(Map.of());
				return new StableAudio3Generator(empty, empty, empty, SharedStableAudio3Encoder.of(empty),
						null, 4, AudioModel.DIM, 42);
			}
		};
		manager.setProgressMonitor(p -> { });
		manager.setStepProgressMonitor(p -> { });
	}

	@After
	public void tearDown() {
		library.dispose();
		if (previousLocal == null) System.clearProperty("AR_LOCAL_DESTINATION");
		else System.setProperty("AR_LOCAL_DESTINATION", previousLocal);
	}

	@Test
	public void aWeightedReferenceConditionsTheClips() throws Exception {
		// A 1 s 220 Hz stereo reference in the library.
		PackedCollection tone = new PackedCollection(2, 44100);
		for (int i = 0; i < 44100; i++) {
			double v = 0.5 * Math.sin(2 * Math.PI * 220 * i / 44100.0);
			tone.setMem(i, v);
			tone.setMem(44100 + i, v);
		}
		File reference = new File(root, "reference.wav");
		new WaveData(tone, 44100).save(reference);
		String referenceId = new FileWaveDataProvider(reference).getIdentifier();

		AudioModel model = new AudioModel();
		model.setName("keys");
		model.setTextConditions(List.of("bright keys"));
		model.addAudioCondition(referenceId);
		model.setDuration(1.0);
		model.setSeed(5);
		merge.setContribution(referenceId, 0.5);

		manager.generate(model, 2);
		FxTestSupport.onFx(() -> null);

		List<AudioModelOutput> outputs = FxTestSupport.onFx(() -> List.copyOf(library.getModelOutputs()));
		assertEquals(2, outputs.size());
		for (AudioModelOutput output : outputs) {
			assertEquals("keys", output.getModelName());
			// The merge's position: one per embedding dimension.
			assertEquals(Collections.nCopies(AudioModel.DIM, 1.0), output.getEmbed());
			WaveData clip = WaveData.load(new File(library.fileForOutput(output)));
			assertEquals(2, clip.getChannelCount());
			assertEquals(88200, clip.getFrameCount());
			assertTrue(BatchLevelGuard.dbfs(BatchLevelGuard.rms(clip)) > BatchLevelGuard.FLOOR_DBFS);
		}

		// Removing one saves the list without it and deletes its file.
		File removed = new File(library.fileForOutput(outputs.get(0)));
		assertTrue(FxTestSupport.onFx(() -> library.removeModelOutputs(List.of(outputs.get(0)))));
		assertEquals(1, (int) FxTestSupport.onFx(() -> library.getModelOutputs().size()));
		String saved = Files.readString(new File(System.getProperty("AR_LOCAL_DESTINATION"), "model-patterns.json").toPath());
		assertFalse(saved.contains(outputs.get(0).getKey()));
		assertTrue(saved.contains(outputs.get(1).getKey()));
		long end = System.currentTimeMillis() + 10000;
		while (removed.exists() && System.currentTimeMillis() < end) Thread.sleep(50);
		assertFalse(removed.exists());
	}

	private static WaveData constant(double level) {
		PackedCollection data = new PackedCollection(1, 100);
		data.fill(level);
		return new WaveData(data, 100);
	}

	@Test
	public void quietClipsAreRetriedOnceAndTheLouderKept() {
		BatchLevelGuard guard = new BatchLevelGuard();
		AtomicInteger seeds = new AtomicInteger();
		// RMS 0.5 (-6 dBFS) is kept at once.
		WaveData loud = constant(0.5);
		assertSame(loud, guard.generate(seed -> loud, seeds::incrementAndGet));
		assertEquals(0, guard.getRetries());

		// 0.05 is -26 dBFS: above the -40 floor, but more than 15 dB below the loudest, so it is
		// retried with the next seed, and the louder retry (0.2) is kept.
		WaveData quiet = constant(0.05), retry = constant(0.2);
		assertSame(retry, guard.generate(seed -> seed == 2 ? quiet : retry, seeds::incrementAndGet));
		assertEquals(1, guard.getRetries());
		assertEquals(3, seeds.get());

		// A fresh batch: 0.005 (-46 dBFS) is below the floor; a quieter retry keeps the first.
		BatchLevelGuard fresh = new BatchLevelGuard();
		WaveData faint = constant(0.005);
		assertSame(faint, fresh.generate(seed -> seed == 4 ? faint : constant(0.001), seeds::incrementAndGet));
		assertEquals(1, fresh.getRetries());
		// Exactly -40 dBFS is not below the floor.
		assertFalse(fresh.isQuiet(0.01));
	}
}
