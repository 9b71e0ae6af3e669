/*
 * Tests that categories made in CategoryController become the scene's note audio choices, and
 * that the category scope narrows the library to the sounds a category plays.
 */
package com.galbenia.audio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.util.List;

import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.galbenia.audio.data.FileWaveDataProviderFilter;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.generate.AudioCategory;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test points the AR_LOCAL_DESTINATION system property at a fresh temporary folder and puts
 * the earlier value back afterwards, so anything resolved through that property during a test
 * lands in the test's own folder.
 */
public class CategoryControllerTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The property's value before the test; null means it was unset, and tearDown then clears it,
	 * because System.setProperty refuses a null value.
	 */
	private String previousLocal;

	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	@Before
	public void setUp() throws Exception {
		previousLocal = System.getProperty("AR_LOCAL_DESTINATION");
		System.setProperty("AR_LOCAL_DESTINATION", folder.newFolder("local").getPath());
	}

	@After
	public void tearDown() {
		if (previousLocal == null) System.clearProperty("AR_LOCAL_DESTINATION");
		else System.setProperty("AR_LOCAL_DESTINATION", previousLocal);
	}

	@Test
	public void acceptedSuggestionBecomesASceneChoiceAndScopesTheLibrary() throws Exception {
		File samples = folder.newFolder("samples");
		String kick = AudioLibraryUITest.tone(samples, "kick.wav", 60).getCanonicalPath();
		String snare = AudioLibraryUITest.tone(samples, "snare.wav", 200).getCanonicalPath();
		// This path is never written, so the suggestion below carries one existing file and one
		// that does not exist.
		String missing = new File(samples, "gone.wav").getCanonicalPath();
		AudioScene<?> scene = new AudioScene<>(null, 120.0, 2, 0, 1000);

		// The controls are made and used on the JavaFX application thread, so all the controller
		// work runs inside onFx, and the callable returns null because only its assertions matter.
		FxTestSupport.onFx(() -> {
			CategoryController categories = new CategoryController();
			// The name and channel columns of the library region's category table.
			TableView<AudioCategory> table = new TableView<>();
			table.getColumns().add(new TableColumn<>("Name"));
			table.getColumns().add(new TableColumn<>("Channel"));
			categories.setChoiceTable(table);
			// The table is set before initialize is called, the order an FXML loader would give:
			// injected fields first, then initialize.
			categories.initialize();
			categories.start(scene, null, () -> { }, null);
			// refresh is overridden to do nothing, so changing scope here only records the
			// selection without redrawing anything.
			categories.setScopes(new LibraryScopeGroup(new RadioButton(), new RadioButton(),
					new RadioButton(), new RadioButton()) {
				@Override
				protected void refresh() { }
			});
			List<NoteAudioChoice> choices = scene.getPatternManager().getChoices();
			// The starting count is read rather than assumed to be zero, since the scene may
			// already hold choices.
			int before = choices.size();

			// The missing path is skipped; the one file becomes the category's only source.
			AudioCategory drums = categories.acceptSuggestion(
					new CategorySuggestion("kick", List.of(kick, missing)));
			assertEquals(before + 1, choices.size());
			assertTrue(choices.contains(drums.getChoice()));
			assertEquals(1, drums.getSources().size());

			// Accepting narrows the library to the category: its sound passes, another does not.
			assertTrue(categories.isInScope(kick));
			assertFalse(categories.isInScope(snare));

			// removeCategory takes no argument; the test expects it to remove the category just
			// accepted, so the choice list returns to its starting size.
			categories.removeCategory();
			assertFalse(choices.contains(drums.getChoice()));
			assertEquals(before, choices.size());
			return null;
		});
	}

	@Test
	public void sourceScopePassesTheSamplesItsFilterKeeps() throws Exception {
		File samples = folder.newFolder("samples");
		String kick = AudioLibraryUITest.tone(samples, "kick.wav", 60).getCanonicalPath();
		String snare = AudioLibraryUITest.tone(samples, "snare.wav", 200).getCanonicalPath();
		AudioScene<?> scene = new AudioScene<>(null, 120.0, 2, 0, 1000);
		// This test gives the controller a real library whose filter accepts every path, so the
		// tree source below has files to match.
		AudioLibraryUI library = new AudioLibraryUI(44100);
		library.setFilter(path -> true);
		library.setRoot(samples);

		// The finally block disposes the library even when an assertion on the FX thread fails.
		try {
			FxTestSupport.onFx(() -> {
				CategoryController categories = new CategoryController();
				TableView<AudioCategory> table = new TableView<>();
				table.getColumns().add(new TableColumn<>("Name"));
				table.getColumns().add(new TableColumn<>("Channel"));
				categories.setChoiceTable(table);
				categories.setNoteSourceList(new ListView<>());
				categories.initialize();
				categories.start(scene, library, () -> { }, null);
				LibraryScopeGroup scopes = new LibraryScopeGroup(new RadioButton(), new RadioButton(),
						new RadioButton(), new RadioButton()) {
					@Override
					protected void refresh() { }
				};
				categories.setScopes(scopes);

				// A category whose tree source keeps the library samples named like "kick".
				AudioCategory kicks = categories.addCategoryWithFilter(new FileWaveDataProviderFilter(
						FileWaveDataProviderFilter.FilterOn.NAME,
						FileWaveDataProviderFilter.FilterType.CONTAINS, "kick"));
				// The new category's first source is the filtered tree source; once it is selected
				// and the SOURCE scope is chosen, "kick.wav" passes because its name contains
				// "kick", and "snare.wav" does not.
				categories.setSelectedSource(kicks.getSources().get(0));
				scopes.select(LibraryScope.SOURCE);
				assertTrue(categories.isInScope(kick));
				assertFalse(categories.isInScope(snare));
				return null;
			});
		} finally {
			library.dispose();
		}
	}
}
