/*
 * Tests Synthesize as Rings joins it: the synthesize view (SynthesizeRegion.fxml) hands its controls
 * to an AudioModelController started over a library whose Stable Audio 3 assets the test writes
 * (weight files for the stand-in, a one-piece tokenizer). A category's model with a reference sound
 * of the library, weighted through the media brush merge, is bound and given a typed description;
 * Generate makes the chosen count of clips in the generated folder, listed in the output column at
 * the merge's position; Remove, once confirmed, takes an output off the list and out of
 * model-patterns.json and deletes its file. A drawing made with the brush toolbar over the 3D
 * viewer, for a model with no other condition, is captured by the toolbar's Generate and blended as
 * the clip's only source. Also the BatchLevelGuard rules that retry a quiet clip.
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
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.layout.Region;
import javafx.stage.Window;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.color.ShadableSurface;
import org.galbenia.persist.assets.Asset;
import org.galbenia.persist.assets.AssetGroup;
import org.galbenia.persist.assets.AssetInfoProvider;
import org.galbenia.space.Animation;
import org.galbenia.spatial.TemporalSpatialContext;
import org.galbenia.spatial.series.AudioModelOutput;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.generate.AudioModel;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galbenia.arrange.BrushToolbarController;
import com.galbenia.arrange.SpatialDrawingController;
import com.galbenia.audio.pattern.ui.LibraryController;
import com.galbenia.audio.sculpting.DrawingCanvas;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.AudioSceneUserExperience;
import com.galbenia.audio.ui.LibraryUiFixture;
import com.galbenia.audio.ui.SynthesizeRegion;
import com.galbenia.scenetree.ScenePresentation;
import com.galbenia.ui.FxTestSupport;
import com.galbenia.viewer.RingsViewerModel;
import com.galbenia.viewer.RingsViewerWorld;

public class SynthesizeRegionTest {
	@Rule
	public final LibraryUiFixture fixture = new LibraryUiFixture(44100);

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startFx() {
		FxTestSupport.startFx();
	}

	/** The five Stable Audio 3 groups, each one file; the tokenizer holds one BPE piece, "a". */
	private AssetInfoProvider stableAudio3Assets() throws Exception {
		File assets = folder.newFolder("assets");
		for (String group : List.of("dit", "conditioner", "t5gemma", "autoencoder")) {
			assertTrue(new File(assets, group).createNewFile());
		}
		Files.write(new File(assets, "tokenizer").toPath(),
				new byte[] { 0x0A, 0x03, 0x0A, 0x01, 'a', 0x12, 0x02, 0x18, 0x02 });
		return new AssetInfoProvider() {
			@Override
			public Optional<AssetGroup> getAssetGroup(String name) {
				File f = new File(assets, name.replace("stable-audio-3-", ""));
				return name.startsWith("stable-audio-3-") && f.isFile()
						? Optional.of(new AssetGroup(name, List.of(new Asset(f)))) : Optional.empty();
			}
		};
	}

	@Test
	@SuppressWarnings("unchecked")
	public void generatesIntoTheOutputListAndRemovesOnConfirm() throws Exception {
		AudioLibraryUI library = fixture.library();
		library.setAssetProvider(stableAudio3Assets());
		File root = folder.newFolder("library");
		library.setRoot(root);
		String reference = new FileWaveDataProvider(
				LibraryUiFixture.tone(root, "reference.wav", 220, 44100, 44100)).getIdentifier();

		FXMLLoader loader = new FXMLLoader(SynthesizeRegion.class.getResource("SynthesizeRegion.fxml"));
		AudioModelController models = new AudioModelController();
		AudioModel model = new AudioModel();
		model.setName("keys");
		model.setDuration(1.0);
		model.setSeed(5);
		model.addAudioCondition(reference);
		Slider count = FxTestSupport.onFx(() -> {
			loader.load();
			((SynthesizeRegion) loader.getController()).attach(models);
			models.initialize();
			// 120 BPM: one measure lasts 2 s.
			models.start(new AudioScene<>(null, 120.0, 1, 0, 44100), new LibraryController() {
				@Override
				public AudioLibraryUI getLibrary() { return library; }
			});
			// As the category editor binds the category's model, and the merge slider weighs it.
			models.bindToModel(model);
			models.getMediaBrushMerge().setContribution(reference, 0.5);
			TextArea description = (TextArea) loader.getNamespace().get("modelConditionsArea");
			description.setText("bright keys");
			description.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER,
					false, false, false, false));
			return (Slider) loader.getNamespace().get("modelGenerateCountSlider");
		});
		double previousCount = count.getValue();
		ListView<AudioModelOutput> outputs = (ListView<AudioModelOutput>) loader.getNamespace().get("modelPatternColumn1");
		Button generate = (Button) loader.getNamespace().get("modelGenerateButton");
		try {
			assertEquals(List.of("bright keys"), model.getTextConditions());
			FxTestSupport.onFx(() -> { count.setValue(2); generate.fire(); return null; });
			FxTestSupport.await(() -> outputs.getItems().size() == 2 && !generate.isDisabled());
		} finally {
			FxTestSupport.onFx(() -> { count.setValue(previousCount); return null; });
		}

		for (AudioModelOutput output : outputs.getItems()) {
			assertEquals("keys", output.getModelName());
			// The reference was blended through the merge: the clip sits at the merge's position.
			assertEquals(Collections.nCopies(AudioModel.DIM, 1.0), output.getEmbed());
			File file = new File(library.fileForOutput(output));
			assertEquals(library.getGeneratedOutput(), file.getParentFile());
			WaveData clip = WaveData.load(file);
			assertEquals(2, clip.getChannelCount());
			assertEquals(88200, clip.getFrameCount());
			assertTrue(BatchLevelGuard.dbfs(BatchLevelGuard.rms(clip)) > BatchLevelGuard.FLOOR_DBFS);
		}

		// Remove the first, answering Yes to the confirmation.
		AudioModelOutput removed = outputs.getItems().get(0);
		FxTestSupport.onFx(() -> { outputs.getSelectionModel().select(removed); return null; });
		Platform.runLater(((Button) loader.getNamespace().get("removeModelPatternButton"))::fire);
		FxTestSupport.await(() -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane));
		FxTestSupport.onFx(() -> {
			DialogPane dialog = (DialogPane) Window.getWindows().stream().filter(w -> w.getScene() != null).map(w -> w.getScene().getRoot())
					.filter(r -> r instanceof DialogPane).findFirst().get();
			ButtonType yes = dialog.getButtonTypes().stream().filter(b -> b.getText().equals("Yes")).findFirst().get();
			((Button) dialog.lookupButton(yes)).fire();
			return null;
		});
		FxTestSupport.await(() -> outputs.getItems().size() == 1);
		String saved = Files.readString(new File(System.getProperty("AR_LOCAL_DESTINATION"), "model-patterns.json").toPath());
		assertFalse(saved.contains(removed.getKey()));
		assertTrue(saved.contains(outputs.getItems().get(0).getKey()));
		File removedFile = new File(library.fileForOutput(removed));
		long end = System.currentTimeMillis() + 10000;
		while (removedFile.exists() && System.currentTimeMillis() < end) Thread.sleep(50);
		assertFalse(removedFile.exists());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aDrawingAloneIsBlendedIntoTheClip() throws Exception {
		AudioLibraryUI library = fixture.library();
		library.setAssetProvider(stableAudio3Assets());
		library.setRoot(folder.newFolder("library"));
		AudioModel model = new AudioModel();
		model.setName("sketch");
		model.setDuration(1.0);
		model.setSeed(5);

		FXMLLoader synth = new FXMLLoader(SynthesizeRegion.class.getResource("SynthesizeRegion.fxml"));
		FXMLLoader brushes = new FXMLLoader(BrushToolbarController.class.getResource("BrushToolbar.fxml"));
		AudioModelController models = new AudioModelController();
		DrawingCanvas canvas = FxTestSupport.onFx(() -> {
			synth.load();
			((SynthesizeRegion) synth.getController()).attach(models);
			models.initialize();
			AudioScene<ShadableSurface> scene = new AudioScene<>(new Animation<>(), 120.0, 1, 0, 44100);
			models.start(scene, new LibraryController() {
				@Override
				public AudioLibraryUI getLibrary() { return library; }
			});

			// The viewer and drawing controller as the arrangement makes them, laid out at 500 x 500.
			Region viewer = (Region) new ScenePresentation("synthesize-drawing").getViewer().getView();
			new Scene(viewer, 500, 500);
			viewer.resize(500, 500);
			viewer.layout();
			RingsViewerWorld world = RingsViewerModel.getCurrent().getWorld("synthesize-drawing");
			world.setScene(scene.getScene());
			TemporalSpatialContext context = new TemporalSpatialContext(() -> 1.0 / scene.getMeasureDuration(), true);
			SpatialDrawingController drawing = new SpatialDrawingController();
			drawing.initialize(world, new AudioSceneUserExperience(scene, context), context);
			brushes.load();
			BrushToolbarController toolbar = brushes.getController();
			toolbar.setDrawingController(drawing);
			toolbar.setModelController(models);
			models.setModelChangeListener(toolbar::updateSelectedModel);
			models.bindToModel(model);
			toolbar.setDrawingModeEnabled(true);

			// The Region brush, drawn twice over the same stretch of the toolbar's target band, lays
			// the band down strongly enough to count as a condition.
			SubScene view = (SubScene) viewer.getChildrenUnmodifiable().get(0);
			((ComboBox<String>) brushes.getNamespace().get("brushTypeCombo")).setValue("Region");
			for (int i = 0; i < 2; i++) {
				for (double x : new double[] { 30, 110 }) {
					EventType<MouseEvent> type = x == 30 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_RELEASED;
					Event.fireEvent(view, new MouseEvent(view, view, type, x, 220, x, 220, MouseButton.PRIMARY, 1,
							false, false, false, false, x == 30, false, false, false, false, false,
							new PickResult(view, x, 220)));
				}
			}
			((Button) brushes.getNamespace().get("generateButton")).fire();
			return drawing.getEditableTimeseries();
		});
		assertTrue(canvas.isUsableAsCondition());

		// The drawing's audio is the blend's one source, so the clip has a position; without it
		// a model with no text or audio is refused and nothing is listed.
		ListView<AudioModelOutput> outputs = (ListView<AudioModelOutput>) synth.getNamespace().get("modelPatternColumn1");
		FxTestSupport.await(() -> outputs.getItems().size() == 1);
		assertEquals(AudioModel.DIM, outputs.getItems().get(0).getEmbed().size());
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
