/*
 * Tests the Combine mode as the program joins it: the combine view (Combine.fxml) prepares its
 * ChannelPatternController over a scene as the program makes it, with only the pattern layers the
 * scene starts with. Generate renders N random patterns for the chosen channel from clones of the
 * scene into WAV files in the generated folder and shows them in the first pattern column, or N
 * variations of the selected pattern under it; Remove and Clear delete them again. Editing the channel's settings (melodic,
 * scale traversal depth, chord traversal, effects) reaches the scene's layer and every scene the
 * live session plays from once a pattern plays live. The Creative option (experimental) makes the
 * patterns from the SkyTNT stand-in's MIDI instead.
 */
package com.galbenia.audio.pattern.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.collect.PackedCollection;
import org.galbenia.music.notes.FileNoteSource;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.music.pattern.PatternLayerManager;
import org.galbenia.music.pattern.ScaleTraversalStrategy;
import org.galbenia.studio.SampleMixer;
import org.galbenia.studio.ScheduledOutputAudioPlayer;
import org.galbenia.studio.AudioScene;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galbenia.audio.PlayerSettingsManager;
import com.galbenia.audio.generative.ui.AudioModelController;
import com.galbenia.audio.ml.SkyTntWeights;
import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.audio.pattern.live.LivePatternSession;
import com.galbenia.audio.pattern.live.PlayerLivePlaybackHandle;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.SynthesizeRegion;
import com.galbenia.config.ExperimentalFeatures;
import com.galbenia.config.FeatureProperties;
import com.galbenia.config.PersistentProperties;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.FxTestSupport;

public class CombineGenerateTest {
	private static String previousLocal;
	private static AudioLibraryUI library;

	@Before
	public void setUp() throws Exception {
		previousLocal = System.getProperty("AR_LOCAL_DESTINATION");
		System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("combine-local").toString());
		FxTestSupport.startFx();
		library = new AudioLibraryUI(1000);
		library.setFilter(path -> true);
		library.setRoot(Files.createTempDirectory("combine-library").toFile());
	}

	@After
	public void tearDown() {
		library.dispose();
		if (previousLocal == null) System.clearProperty("AR_LOCAL_DESTINATION");
		else System.setProperty("AR_LOCAL_DESTINATION", previousLocal);
	}

	/**
	 * 120 BPM at 1000 Hz: one measure of 2 s; a seed choice of channel 0 (as a category makes it)
	 * plays a 200-frame ramp.
	 */
	static AudioScene<?> scene() throws Exception {
		PackedCollection data = new PackedCollection(1, 200);
		for (int i = 0; i < 200; i++) data.setMem(i, i / 200.0);
		File ramp = File.createTempFile("ramp", ".wav");
		ramp.deleteOnExit();
		new WaveData(data, 1000).save(ramp);

		AudioScene<?> scene = new AudioScene<>(null, 120.0, 2, 0, 1000);
		scene.setTotalMeasures(1);
		scene.setChannelNames(Arrays.asList("Bass", "Lead"));
		NoteAudioChoice choice = new NoteAudioChoice("ramp");
		choice.getChannels().add(0);
		choice.setSeed(true);
		choice.getSources().add(new FileNoteSource(ramp.getPath(), WesternChromatic.C4));
		scene.getPatternManager().getChoices().add(choice);
		scene.setPatternActivityBias(1.0);
		return scene;
	}

	/** Loads the combine view over the scene, as LibraryController.prepare joins it, on channel 0. */
	static FXMLLoader combine(AudioScene<?> scene, int count) throws Exception {
		FXMLLoader loader = new FXMLLoader(CombineController.class.getResource("Combine.fxml"));
		FxTestSupport.onFx(() -> {
			loader.load();
			CombineController c = loader.getController();
			c.prepare(scene, 3, null);
			c.getChannelPatterns().setLibrary(library);
			c.getChannelPatterns().updateChannelSelection();
			c.getChannelSelection().getSelectionModel().select(0);
			((Slider) loader.getNamespace().get("generateCountSlider")).setValue(count);
			return null;
		});
		return loader;
	}

	/** Presses Generate and waits until the first column shows the count of patterns. */
	static void generate(CombineController combine, int count) throws Exception {
		generate(combine, () -> combine.getFirstPatternColumn().getItems().size() == count);
	}

	/** Presses Generate and waits until generation is over and the condition holds. */
	static void generate(CombineController combine, BooleanSupplier done) throws Exception {
		FxTestSupport.onFx(() -> { combine.getGenerateButton().fire(); return null; });
		FxTestSupport.await(() -> !AppStatus.isBusy() && done.getAsBoolean());
		settle();
	}

	/**
	 * Lets the pattern columns finish refreshing. A refresh runs in two passes, each posted to the
	 * FX thread, and a pass still queued when another completes is dropped as outdated; a user's
	 * clicks always come after both passes, so the test waits for them too.
	 */
	static void settle() throws Exception {
		FxTestSupport.onFx(() -> null);
		FxTestSupport.onFx(() -> null);
	}

	@Test
	public void generatesRendersRemovesAndClearsPatterns() throws Exception {
		AudioScene<?> scene = scene();
		FXMLLoader loader = combine(scene, 2);
		CombineController combine = loader.getController();
		ChannelPatternController patterns = combine.getChannelPatterns();
		assertFalse(FxTestSupport.onFx(() -> combine.getGenerateButton().isDisabled()));
		// The chosen channel has the scene's layers, so its settings show.
		assertTrue(FxTestSupport.onFx(() -> loader.getNamespace().get("patternPane") instanceof Node n && n.isVisible()));

		generate(combine, 2);

		// Two patterns of the Bass channel, each a 2 s (2000 frame) WAV in the generated folder.
		File[] wavs = library.getGeneratedOutput().listFiles((d, n) -> n.endsWith(".wav"));
		assertEquals(2, wavs.length);
		for (GeneratedPattern p : combine.getFirstPatternColumn().getItems()) {
			assertTrue(new File(p.getWavFile()).getName().startsWith("Bass pattern"));
			assertEquals(2000, WaveData.load(new File(p.getWavFile())).getFrameCount());
			assertFalse(p.hasEmptyPattern());
		}

		// Remove the selected pattern: one stays, and the removed file is gone. Remove is enabled
		// again by the busy listener, which runs after the busy flag has cleared.
		Button remove = (Button) loader.getNamespace().get("removePatternButton");
		FxTestSupport.await(() -> !remove.isDisabled());
		FxTestSupport.onFx(() -> { combine.getFirstPatternColumn().getSelectionModel().select(0); return null; });
		settle();
		GeneratedPattern removed = FxTestSupport.onFx(() -> {
			GeneratedPattern first = patterns.getSelectedPattern();
			remove.fire();
			return first;
		});
		FxTestSupport.await(() -> combine.getFirstPatternColumn().getItems().size() == 1);
		FxTestSupport.await(() -> !new File(removed.getWavFile()).exists());

		// Variations of the pattern left: two more, under it.
		FxTestSupport.onFx(() -> { combine.getFirstPatternColumn().getSelectionModel().select(0); return null; });
		settle();
		GeneratedPattern parent = FxTestSupport.onFx(() -> {
			((RadioButton) loader.getNamespace().get("similarGenerateChoice")).fire();
			return patterns.getSelectedPattern();
		});
		assertTrue(combine.isVariationOfSelected());
		generate(combine, () -> parent.getChildren().size() == 2);
		assertEquals(3, library.getGeneratedOutput().listFiles((d, n) -> n.endsWith(".wav")).length);

		// Clear all; a press while the removal still runs is dropped, so it is pressed again
		// until the column is empty.
		FxTestSupport.await(() -> {
			if (combine.getFirstPatternColumn().getItems().isEmpty()) return true;
			((Button) loader.getNamespace().get("clearPatternsButton")).fire();
			return false;
		});
		assertEquals(0, library.getGeneratedOutput().listFiles((d, n) -> n.endsWith(".wav")).length);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void editsReachTheSceneAndTheLivePlayback() throws Exception {
		AudioScene<?> scene = scene();
		FXMLLoader loader = combine(scene, 1);
		CombineController combine = loader.getController();
		ChannelPatternController patterns = combine.getChannelPatterns();
		generate(combine, 1);

		// Live playback on: selecting the pattern opens a live session on channel 0 of the player.
		String previous = PersistentProperties.getProperty(FeatureProperties.LIVE_PATTERN_PLAYBACK);
		PersistentProperties.setProperty(FeatureProperties.LIVE_PATTERN_PLAYBACK, "enabled");
		PlayerSettingsManager settings = new PlayerSettingsManager(scene, 2, true);
		ScheduledOutputAudioPlayer player = new ScheduledOutputAudioPlayer(new SampleMixer(2, 4000), 1000, 500, null);
		try {
			patterns.setLivePlaybackHandle(new PlayerLivePlaybackHandle(settings, () -> settings.setAudioPlayer(player)));
			FxTestSupport.onFx(() -> { combine.getFirstPatternColumn().getSelectionModel().select(0); return null; });
			FxTestSupport.await(() -> patterns.getLiveSession() != null && patterns.getLiveSession().getPreviewScene() != null);
			LivePatternSession session = patterns.getLiveSession();
			assertEquals(0, session.getChannel());

			// Melodic, scale traversal depth 3, chord traversal and effects: each lands on the
			// channel's layer in the scene and in every scene the live session plays from.
			FxTestSupport.onFx(() -> {
				((CheckBox) loader.getNamespace().get("patternMelodicBox")).setSelected(true);
				((ComboBox<Integer>) loader.getNamespace().get("patternScaleTraversalDepthSelection")).setValue(3);
				((RadioButton) loader.getNamespace().get("chordTraversalChoice")).setSelected(true);
				((CheckBox) loader.getNamespace().get("efxBox")).setSelected(true);
				return null;
			});
			List<AudioScene<?>> scenes = new ArrayList<>(session.getEditTargets());
			assertFalse(scenes.isEmpty());
			scenes.add(scene);
			for (AudioScene<?> s : scenes) {
				PatternLayerManager layer = s.getPatternManager().getPatterns().stream()
						.filter(p -> p.getChannel() == 0).findFirst().get();
				assertTrue(layer.isMelodic());
				assertEquals(3, layer.getScaleTraversalDepth());
				assertEquals(ScaleTraversalStrategy.CHORD, layer.getScaleTraversalStrategy());
			}
			assertTrue(scene.getEfxManager().getWetChannels().contains(0));
		} finally {
			FxTestSupport.onFx(() -> { patterns.endLiveSession(); return null; });
			PersistentProperties.setProperty(FeatureProperties.LIVE_PATTERN_PLAYBACK, previous == null ? "" : previous);
		}
	}

	@Test
	public void creativePatternsComeFromTheMidiModel() throws Exception {
		System.setProperty(SkyTntWeights.PROPERTY, Files.createTempDirectory("skytnt").toString());
		ExperimentalFeatures.setEnabled(true);
		try {
			FXMLLoader loader = combine(scene(), 2);
			CombineController combine = loader.getController();
			FxTestSupport.onFx(() -> {
				FXMLLoader synthesize = new FXMLLoader(SynthesizeRegion.class.getResource("SynthesizeRegion.fxml"));
				synthesize.load();
				AudioModelController models = new AudioModelController();
				((SynthesizeRegion) synthesize.getController()).attach(models);
				models.initialize();
				combine.setModelController(models);
				CheckBox creative = (CheckBox) loader.getNamespace().get("mlCreativeBox");
				assertTrue(creative.isVisible());
				creative.setSelected(true);
				return null;
			});
			generate(combine, 2);

			// No other channel plays, so the model continues an empty prompt on the Bass track: an
			// eighth note (240 of the measure's 1920 ticks) each, of which the first 8 fall in the
			// one-measure pattern, at 0, 1/8, ... 7/8 of it, rendered to 2000 frames.
			for (GeneratedPattern p : combine.getFirstPatternColumn().getItems()) {
				List<PatternElement> elements = p.getPatternElements();
				assertEquals(8, elements.size());
				for (int i = 0; i < 8; i++) {
					assertEquals(i / 8.0, elements.get(i).getPosition(), 1e-9);
				}
				WaveData wave = WaveData.load(new File(p.getWavFile()));
				assertEquals(2000, wave.getFrameCount());
				assertTrue(Arrays.stream(wave.getChannelArray(0)).anyMatch(v -> v != 0.0));
			}
		} finally {
			System.clearProperty(SkyTntWeights.PROPERTY);
			ExperimentalFeatures.setEnabled(false);
		}
	}
}
