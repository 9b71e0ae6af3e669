/*
 * Tests that the project settings reach scene-settings.json: the arrangement is loaded and
 * prepared as RingsJavaFX does, which readies its SceneSettingsController over the scene; the
 * tempo typed into its field, the key, the chord progression length and the scale traversal depth
 * chosen in its boxes go into the scene, and the arrangement's Save button writes them to
 * scene-settings.json in the local folder (read back by a new scene, whose library is set up at the
 * saved root), the categories to pattern-factory.json, and the library root to the shared config.json.
 */
package com.galbenia.audio.pattern.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbenia.arrange.ArrangementController;
import com.galbenia.audio.SceneSettingsController;
import com.galbenia.audio.ui.LibraryUiFixture;
import com.galbenia.audio.ui.RatioStrings;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.FxTestSupport;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.galbenia.persist.assets.CombinedAssetInfoProvider;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.studio.AudioScene;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SceneSettingsSaveTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Rule public LibraryUiFixture fixture = new LibraryUiFixture(8000);

	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	@Test
	public void settingsAreSavedToSceneSettingsJson() throws Exception {
		File root = folder.newFolder("samples");
		AudioScene<?> scene = new AudioScene<>(null, 120.0, 2, 0, 8000);
		FXMLLoader view = LibraryUiFixture.arrangement(scene, new CombinedAssetInfoProvider());
		ArrangementController arrange = view.getController();
		LibraryController library = arrange.getLibrary();
		FxTestSupport.onFx(() -> { arrange.start(9, () -> { }, mode -> { }); return null; });
		SceneSettingsController settings = library.getSceneSettings();
		library.setLibraryRoot(root);
		FxTestSupport.await(() -> library.getTreeView().getRoot() != null && !AppStatus.isBusy());

		RatioStrings ratios = new RatioStrings(4);
		ratios.addPowerConstants(5);
		FxTestSupport.onFx(() -> {
			settings.getBpm().setText("96");
			settings.getBpm().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			// Twice the length keeps each chord's length, so the progression has twice the chords.
			settings.getChordProgressionDurationSelection().getSelectionModel().select(ratios.getText(16.0));
			settings.getScaleTraversalDepthSelection().getSelectionModel().select(Integer.valueOf(5));
			// A choice from the list fires the box's action, which an unshown box does not do itself.
			settings.getNoteSelection().getSelectionModel().select("D");
			settings.getNoteSelection().fireEvent(new ActionEvent());
			settings.getScaleSelection().getSelectionModel().select(SceneSettingsController.MINOR);
			settings.getScaleSelection().fireEvent(new ActionEvent());
			((Button) view.getNamespace().get("saveButton")).fire();
			return null;
		});
		assertEquals(96.0, scene.getBPM(), 0.0);
		assertEquals(8, scene.getChordProgression().getSize());

		ObjectMapper json = new ObjectMapper();
		JsonNode saved = json.readTree(new File(fixture.local(), SceneSettingsController.SETTINGS_FILE));
		assertEquals(96.0, saved.get("bpm").asDouble(), 0.0);
		assertEquals(16.0, saved.get("chordProgressionDuration").asDouble(), 0.0);
		assertEquals(8, saved.get("chordCount").asInt());
		assertEquals(5, saved.get("chordDepth").asInt());
		assertTrue(json.readTree(new File(fixture.local(), SceneSettingsController.CHOICES_FILE)).isArray());
		assertEquals(root.getCanonicalPath(), new File(json.readTree(new File(fixture.shared(),
				SceneSettingsController.CONFIG_FILE)).get("libraryRoot").asText()).getCanonicalPath());

		AudioScene<?> next = new AudioScene<>(null, 120.0, 2, 0, 8000);
		// As the next start loads them: the library is set up at the saved root and becomes the scene's.
		next.loadSettings(new File(fixture.local(), SceneSettingsController.SETTINGS_FILE), r -> library.setupLibrary(r, null), null);
		assertEquals(96.0, next.getBPM(), 0.0);
		assertEquals(root.getCanonicalPath(), new File(next.getLibrary().getRoot().getResourcePath()).getCanonicalPath());
		assertEquals(5, next.getChordProgression().getChordDepth());
		// D minor: the third is F, three semitones above D.
		assertEquals(WesternChromatic.D1, next.getChordProgression().getKey().valueAt(0));
		assertEquals(WesternChromatic.F1, next.getChordProgression().getKey().valueAt(2));
	}
}
