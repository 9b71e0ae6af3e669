/*
 * Tests the audio model manager generating clips through the Stable Audio 3 stand-in: a text-only
 * one shot of one measure (2 s at 120 BPM) is saved as a stereo 44.1 kHz WAV file in the generated
 * folder and added to the library's model outputs, and progress ends at 1; a model with neither
 * text nor usable audio is refused, and progress still ends at 1.
 */
package com.galbenia.audio.generative.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galbenia.audio.sculpting.MediaBrushMerge;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.SharedStableAudio3Encoder;
import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galbenia.audio.data.WaveData;
import org.galbenia.ml.StateDictionary;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.generate.AudioModel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library, manager and progress list are static and shared by both tests. JUnit does not fix
 * the order of the tests, so the first test checks only the last progress value, and the second
 * test clears the list before it starts.
 */
public class AudioModelManagerTest {
	private static AudioLibraryUI library;
	/**
	 * A copy-on-write list, so the manager's monitor can add values from any thread while the test
	 * thread reads the list.
	 */
	private static List<Double> progress;
	private static AudioModelManager manager;
	private static String previousLocal;

	@BeforeClass
	public static void setUp() throws Exception {
		// Keeps the earlier value so tearDown can restore it, or clear it if it was unset.
		previousLocal = System.getProperty("AR_LOCAL_DESTINATION");
		System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("model-local").toString());
		FxTestSupport.startFx();
		library = new AudioLibraryUI(44100);
		// Accepts every path, so any file written under the root belongs to the library.
		library.setFilter(path -> true);
		library.setRoot(Files.createTempDirectory("model-library").toFile());
		progress = new CopyOnWriteArrayList<>();
		// Overrides createAudioGenerator so that generation runs on a generator built from empty
		// state dictionaries, which means no weight files have to be loaded.
		manager = new AudioModelManager(new AudioScene<>(null, 120.0, 1, 0, 44100), library, new MediaBrushMerge()) {
			@Override
			protected StableAudio3Generator createAudioGenerator() {
				StateDictionary empty = new StateDictionary(Map.of());
				return new StableAudio3Generator(empty, empty, empty, SharedStableAudio3Encoder.of(empty),
						null, 4, AudioModel.DIM, 42);
			}
		};
		// Every overall progress value is recorded; step progress is accepted and dropped.
		manager.setProgressMonitor(progress::add);
		manager.setStepProgressMonitor(p -> { });
	}

	@AfterClass
	public static void tearDown() {
		library.dispose();
		if (previousLocal == null) System.clearProperty("AR_LOCAL_DESTINATION");
		else System.setProperty("AR_LOCAL_DESTINATION", previousLocal);
	}

	@Test
	public void generatesATextClipIntoTheLibrary() throws Exception {
		AudioModel model = new AudioModel();
		model.setName("pad");
		model.setTextConditions(List.of("warm pad"));
		model.setDuration(1.0);
		model.setSeed(3);

		manager.generate(model, 1);

		File[] files = library.getGeneratedOutput().listFiles((d, n) -> n.endsWith(".wav"));
		assertEquals(1, files.length);
		WaveData clip = WaveData.load(files[0]);
		assertEquals(2, clip.getChannelCount());
		// 2 s at 44100 frames per second gives 88200 frames.
		assertEquals(88200, clip.getFrameCount());
		assertTrue(clip.peak() > 0.01);

		// Model outputs are read on the FX thread.
		assertEquals(1, (int) FxTestSupport.onFx(() -> library.getModelOutputs().size()));
		assertEquals("pad", FxTestSupport.onFx(() -> library.getModelOutputs().get(0).getModelName()));
		// Runs an empty task on the FX thread and waits for it, so any task queued before it has
		// finished before progress is read.
		FxTestSupport.onFx(() -> null);
		assertEquals(1.0, progress.get(progress.size() - 1), 0);
	}

	@Test
	public void aModelWithoutConditionsIsRefused() throws Exception {
		// Drains FX work left by an earlier test before progress is cleared, so none of it lands
		// in this test's list.
		FxTestSupport.onFx(() -> null);
		progress.clear();
		AudioModel model = new AudioModel();
		model.setName("empty");

		try {
			manager.generate(model, 1);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("No usable audio or text conditions are available for generation", e.getMessage());
		}

		FxTestSupport.onFx(() -> null);
		// A refused generation still reports completion, and reports it exactly once.
		assertEquals(List.of(1.0), progress);
	}
}
