/*
 * The capture staging area of Record mode, as the program joins it: ArrangementView.fxml (which
 * includes RecordRegion.fxml) is loaded and prepared with a scene and the mixer, as RingsJavaFX
 * does, over a staged capture session the test writes and a library folder. The sessions list
 * shows the session, choosing it lists its layers, choosing a layer previews its WAV, Save promotes
 * the whole capture to the library under the name given in the Add to Library dialog, and Clear,
 * once confirmed, empties the staging area and leaves the promoted samples in the library.
 */
package com.galbenia.audio.auhost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbenia.arrange.ArrangementController;
import com.galbenia.audio.auhost.AUCaptureStaging;
import com.galbenia.audio.pattern.ui.LibraryController;
import com.galbenia.audio.ui.LibraryUiFixture;
import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.persist.assets.CombinedAssetInfoProvider;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.persistence.AudioLayerPitch;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AUStagingViewTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/** Keeps the program's local and shared folders in temporary folders. */
	@Rule public LibraryUiFixture destinations = new LibraryUiFixture(44100);

	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	@Test
	@SuppressWarnings("unchecked")
	public void listPreviewPromoteAndClear() throws Exception {
		// A staged capture of two notes of a "Sine Tone" instrument, 4000 frames each.
		PackedCollection audio = new PackedCollection(1, 4000);
		audio.fill(0.5);
		WaveData wave = new WaveData(audio, 8000);
		AUCaptureStaging.StagingSession session = AUCaptureStaging.beginSession("Sine Tone");
		session.addLayer("Sine Tone C4", wave, layer(60));
		session.addLayer("Sine Tone E4", wave, layer(64));
		session.finalizeSession();
		File root = folder.newFolder("samples");

		AudioScene scene = new AudioScene<>(null, 120.0, 2, 0, 8000);
		ArrangementController arrange = LibraryUiFixture.arrangement(scene, new CombinedAssetInfoProvider()).getController();
		FxTestSupport.onFx(() -> {
			new javafx.scene.Scene(arrange.getTop());
			arrange.getTop().applyCss();
			return null;
		});
		LibraryController library = arrange.getLibrary();
		library.setLibraryRoot(root);
		FxTestSupport.await(() -> library.getLibrary().getRoot() != null);

		ListView<AUCaptureStaging.StagedGroup> sessions =
				FxTestSupport.onFx(() -> (ListView<AUCaptureStaging.StagedGroup>) arrange.getTop().lookup("#recordingColumn1"));
		ListView<Audio.AudioLayer> layers =
				FxTestSupport.onFx(() -> (ListView<Audio.AudioLayer>) arrange.getTop().lookup("#recordingColumn2"));
		Button save = FxTestSupport.onFx(() -> (Button) arrange.getTop().lookup("#saveRecordingButton"));
		Button clear = FxTestSupport.onFx(() -> (Button) arrange.getTop().lookup("#clearRecordingButton"));

		// List: the session appears; choosing it lists its layers.
		FxTestSupport.await(() -> sessions.getItems().size() == 1);
		assertEquals(session.getKey(), FxTestSupport.onFx(() -> sessions.getItems().get(0).getKey()));
		List<String> layerIds = FxTestSupport.onFx(() -> {
			sessions.getSelectionModel().select(0);
			return layers.getItems().stream().map(Audio.AudioLayer::getLayerId).toList();
		});
		assertEquals(2, layerIds.size());

		// Preview: choosing the second layer publishes its WAV.
		File e4 = FxTestSupport.onFx(() -> {
			layers.getSelectionModel().select(1);
			return sessions.getItems().get(0).resolveWavForLayer(layers.getItems().get(1));
		});
		assertEquals(new File(session.getDirectory().toFile(), "Sine Tone E4.wav"), e4);
		FxTestSupport.await(() -> SoundDataHub.getCurrent().getSelected() != null
				&& e4.getAbsolutePath().equals(SoundDataHub.getCurrent().getSelected().getFile()));

		// Promote: Save asks what to add; the whole capture is added as "Lead".
		Platform.runLater(save::fire);
		DialogPane prompt = awaitDialog();
		FxTestSupport.onFx(() -> {
			((TextField) prompt.lookup(".text-field")).setText("Lead");
			ButtonType add = prompt.getButtonTypes().stream()
					.filter(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE).findFirst().orElseThrow();
			((Button) prompt.lookupButton(add)).fire();
			return null;
		});
		// The members are written first, then the group is recorded.
		FxTestSupport.await(() -> Set.of("Lead C4.wav", "Lead E4.wav").equals(names(root))
				&& List.of("Lead").equals(library.getLibrary().allGroups().stream()
						.map(Audio.AudioLayerGroup::getKey).toList()));

		// Clear: confirmed, the staging area empties and the library keeps the samples.
		Platform.runLater(clear::fire);
		DialogPane confirm = awaitDialog();
		FxTestSupport.onFx(() -> {
			confirm.getButtonTypes().stream().filter(b -> b.getText().equals("Yes"))
					.map(confirm::lookupButton).map(Button.class::cast).findFirst().orElseThrow().fire();
			return null;
		});
		FxTestSupport.await(() -> sessions.getItems().isEmpty() && layers.getItems().isEmpty());
		assertTrue(AUCaptureStaging.listGroups().isEmpty());
		assertEquals(Set.of("Lead C4.wav", "Lead E4.wav"), names(root));
	}

	private static Audio.AudioLayer layer(int note) {
		return Audio.AudioLayer.newBuilder()
				.setAudio(Audio.WaveDetailData.newBuilder().setIdentifier("take-" + note))
				.setCapturedPitch(AudioLayerPitch.toKeyPositionData(AudioLayerPitch.midiToKeyPosition(note)))
				.setAuState(Audio.AudioUnitParameterState.newBuilder().setDisplayName("Sine Tone"))
				.build();
	}

	private static Set<String> names(File dir) {
		String[] names = dir.list((d, n) -> n.endsWith(".wav"));
		return names == null ? Set.of() : Set.of(names);
	}

	/** The pane of the dialog that is showing. */
	private static DialogPane awaitDialog() throws Exception {
		DialogPane[] pane = new DialogPane[1];
		FxTestSupport.await(() -> {
			pane[0] = Window.getWindows().stream().filter(Window::isShowing)
					.map(w -> w.getScene() == null ? null : w.getScene().getRoot())
					.filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
					.findFirst().orElse(null);
			return pane[0] != null;
		});
		return pane[0];
	}

}
