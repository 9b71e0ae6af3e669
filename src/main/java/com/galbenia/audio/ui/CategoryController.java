/*
 * Keeps an observable list of audio categories in step with the scene's pattern-manager choices
 * and with a JSON file of models, and drives a table, an editor pane and a source list from that
 * list. After FXML injection, initialize wires the controls, and start must then supply the scene
 * and library before anything loads. Each editor control writes its value into the selected
 * category and then selects that category again. All creation paths go through register, and every
 * add, remove or rename ends in categoriesUpdated, which recomputes suggestions and notifies the
 * scene change handler and the choice callback. Suggestion coverage and included-sound counts are
 * worked out on snapshots in background jobs, and each publishes on the FX thread only while its
 * generation counter is still current.
 */
package com.galbenia.audio.ui;

import com.galbenia.audio.generative.ui.AudioModelController;
import com.galbenia.audio.pattern.SceneGroupSources;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.CellDoubleClickHandler;
import com.galbenia.ui.ColorManager;
import com.galbenia.ui.FXApp;
import com.galbenia.ui.FXController;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.util.Callback;

import org.galbenia.audio.data.FileWaveDataProviderFilter;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.io.SystemUtils;
import org.galbenia.music.notes.FileNoteSource;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.NoteAudioSource;
import org.galbenia.music.notes.TreeNoteSource;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.generate.AudioCategory;
import org.galbenia.studio.generate.AudioModel;

/**
 * JavaFX controller for the audio category panel: a {@link TableView} of
 * {@link AudioCategory} entries with an editor pane for the selected category
 * and a {@link ListView} of {@link NoteAudioSource} entries for the selected
 * category.
 *
 * <p>Manages the category table and its selection, add/remove of categories
 * and sources, populating {@link AudioCategory} values from the channel,
 * scale, melodic, seed and bias controls, category suggestions, and the
 * double-click "narrow results" navigation that switches the library scope to
 * category/source.</p>
 *
 * <p>Composes a {@link SourceSettingsController} for the source/sample
 * settings of the selected source.</p>
 */
public class CategoryController implements FXController, LibraryFeatures {
	/** Name of the models JSON file. */
	private static final String MODEL_CONFIG_FILE = "models.json";

	/**
	 * These controls come from FXML injection or from the setters below. Every use of them is
	 * null-checked, so the controller still runs with a layout that leaves some of them out.
	 */
	@FXML private TableView<AudioCategory> categoryTable;
	@FXML private Button addChoiceButton;
	@FXML private Button removeChoiceButton;
	@FXML private HBox groupPane;
	@FXML private VBox choicePane;

	@FXML private TextField nameField;
	@FXML private ComboBox<String> channelSelection;
	@FXML private CheckBox melodicBox;
	@FXML private ComboBox<String> minScaleSelection;
	@FXML private ComboBox<String> maxScaleSelection;
	@FXML private ComboBox<Integer> maxScaleTraversalDepthSelection;
	@FXML private CheckBox seedBox;
	@FXML private Slider biasSlider;

	@FXML private ListView<NoteAudioSource> noteSourceList;
	@FXML private Button addTreeSourceButton;
	@FXML private Button removeNotesButton;

	/**
	 * Set only by start. loadCategories, saveCategories, register and removeCategory dereference
	 * it without a check, so start must run before any of them.
	 */
	private AudioScene<?> scene;
	private AudioLibraryUI audioLibrary;
	private AudioModelController modelController;

	/**
	 * The list behind the category table. saveCategories copies its order into the scene's
	 * choices, and saveModelsToFile copies it into the model file.
	 */
	private ObservableList<AudioCategory> categories;
	/**
	 * Holds the text values shared by the min and max scale combo boxes, and converts between
	 * those texts and scale values in both directions.
	 */
	private RatioStrings ratios;
	/**
	 * Created together with this controller, so it exists before FXML injection. Its initialize
	 * call is made from initialize below.
	 */
	private final SourceSettingsController sourceSettings = new SourceSettingsController(this);

	/**
	 * Both callbacks are optional. choiceCallback runs at the end of categoriesUpdated, and
	 * updateLibraryCallback runs when the source selection changes or a filter is applied.
	 */
	private Runnable choiceCallback;
	private Runnable updateLibraryCallback;

	private Consumer<AudioCategory> categorySelectionListener;
	private LibraryScopeGroup scopes;
	private AudioSceneChangeHandler changeHandler;
	private IntConsumer channelSelectionListener;
	/**
	 * True only while selectFirstCategory makes its automatic selection. updateCategoryPane reads
	 * it to hold back the channel selection listener.
	 */
	private boolean selectingFirstCategory;
	/** Render cache wired from outside; this controller only holds it. */
	private RenderOnSelectionCache<Object> renderCache;
	/**
	 * The "Suggested categories" strip, filled from the library's category
	 * candidates ({@link AudioLibraryUI#getCategoryCandidates()}). It is only
	 * visible while there are suggestions, and {@link #refreshSuggestions()}
	 * drops candidates already covered by the current categories.
	 */
	private ListView<CategorySuggestion> suggestionList;
	/**
	 * The filtered suggestions. The suggestion list shows this exact list, and its visibility is
	 * bound to whether the list is empty.
	 */
	private final ObservableList<CategorySuggestion> suggestions = FXCollections.observableArrayList();
	/** The full, unfiltered candidate list behind {@link #suggestions}. */
	private List<CategorySuggestion> suggestionCandidates = List.of();
	/** Labels the user dismissed - kept out for this session even after recomputation. */
	private final Set<String> dismissedSuggestions = new HashSet<>();

	// Suggestion coverage is computed off the FX thread; the generation token
	// ensures only the latest submission publishes its result.
	private int suggestionGeneration;
	/** Header label describing the current library scope. */
	private Label scopeLabel;
	/** Per-category included-sound counts, computed off-FX by {@link #refreshIncludedCounts()}. */
	private Map<AudioCategory, Integer> includedCounts = Map.of();
	/**
	 * Counts the calls to refreshIncludedCounts. A background result is published only if no later
	 * call has bumped this number first.
	 */
	private int countGeneration;

	/** {@inheritDoc} */
	@Override
	public Pane getTop() { return null; }

	/**
	 * Called by FXMLLoader once the fields are injected, which happens before start, so no scene
	 * or library exists yet.
	 */
	@FXML
	public void initialize() {
		categories = FXCollections.observableArrayList();
		// Must exist before initSources, because the scale combo boxes take their items from
		// ratios.textValues().
		ratios = new RatioStrings(7);
		ratios.addPowerConstants(6);

		// Installs the table columns, row factory and selection listener first. initSources then
		// adds the source list and the editor control listeners, which look up the selected
		// category.
		initCategories();
		initSources();
		sourceSettings.initialize();

		// Both panes stay hidden until a category is selected, and updateCategoryPane shows them
		// then.
		if (groupPane != null) groupPane.setVisible(false);
		if (choicePane != null) choicePane.setVisible(false);
	}

	/** Wires the scene, library, library refresh callback and model controller, then loads categories and channels. */
	public void start(AudioScene<?> scene, AudioLibraryUI audioLibrary, Runnable updateLibraryCallback,
					  AudioModelController modelController) {
		// Stores all four references before loading, because loadCategories reads the scene's
		// pattern manager and the selection listener binds the model controller.
		this.scene = scene;
		this.audioLibrary = audioLibrary;
		this.updateLibraryCallback = updateLibraryCallback;
		this.modelController = modelController;

		// Categories load first and the channel combo box is filled afterwards. The channel column
		// text is resolved through channel() against the scene's channel names at render time.
		loadCategories();
		updateChannels();

		// Disable the editing controls while the application is busy.
		AppStatus.addBusyListener(() -> {
			// Reads the busy state afresh each time the listener fires, so the controls are
			// enabled again once the application is idle.
			boolean busy = AppStatus.isBusy();
			if (addChoiceButton != null) addChoiceButton.setDisable(busy);
			if (removeChoiceButton != null) removeChoiceButton.setDisable(busy);
			if (addTreeSourceButton != null) addTreeSourceButton.setDisable(busy);
			if (removeNotesButton != null) removeNotesButton.setDisable(busy);
			sourceSettings.setBusy(busy);
			if (channelSelection != null) channelSelection.setDisable(busy);
			if (minScaleSelection != null) minScaleSelection.setDisable(busy);
			if (maxScaleSelection != null) maxScaleSelection.setDisable(busy);
			if (melodicBox != null) melodicBox.setDisable(busy);
			if (maxScaleTraversalDepthSelection != null) maxScaleTraversalDepthSelection.setDisable(busy);
			if (seedBox != null) seedBox.setDisable(busy);
			if (biasSlider != null) biasSlider.setDisable(busy);
		});
	}

	/** Loads {@link AudioCategory} instances from the pattern manager's choices and the models config file. */
	protected void loadCategories() {
		// Starts from an empty list so that a second load does not duplicate entries.
		categories.clear();

		// Load model configurations from file, keyed by ID
		Map<String, AudioModel> modelsById = loadModelsFromFile();

		// Create categories from pattern choices, pairing with saved models by ID
		List<NoteAudioChoice> choices = scene.getPatternManager().getChoices();
		// For example, if the scene has choices "a" and "b" and the file holds models "b" and "c",
		// then a and b become categories and b gets its saved model. Only "c" is left in the map
		// as an orphan.
		for (NoteAudioChoice choice : choices) {
			AudioCategory category = AudioCategory.fromChoice(choice);
			// Apply saved model if available, removing it so only orphans remain
			AudioModel existingModel = modelsById.remove(choice.getId());
			// When a choice has no saved model, the category keeps whatever model
			// AudioCategory.fromChoice gave it.
			if (existingModel != null) {
				category.setModel(existingModel);
			}
			categories.add(category);
		}

		// Add orphaned models (no matching choice) as new categories
		for (AudioModel orphanModel : modelsById.values()) {
			// Each orphaned model gets a new category, and that category's choice is added to the
			// scene so the scene and this list agree.
			AudioCategory category = AudioCategory.fromModel(orphanModel);
			categories.add(category);
			scene.getPatternManager().getChoices().add(category.getChoice());
		}

		// Items are assigned again because a setter may have replaced the table after
		// initCategories ran.
		if (categoryTable != null) {
			categoryTable.setItems(categories);
		}
		// Runs after the items are in place. The actual selection happens on a later FX pulse.
		selectFirstCategory();
	}

	/**
	 * Selects the first category on a later FX pulse, if there is one and
	 * nothing is selected yet. While this automatic selection is made,
	 * {@link #selectingFirstCategory} keeps {@link #updateCategoryPane()} from
	 * notifying the channel selection listener.
	 *
	 * @see #setChannelSelectionListener(IntConsumer)
	 */
	protected void selectFirstCategory() {
		// Deferred so the table has taken its new items first. The check for an existing selection
		// keeps a choice the user already made.
		Platform.runLater(() -> {
			if (categoryTable != null && getSelectedCategory() == null && !categories.isEmpty()) {
				// The finally block clears the flag even if a selection listener throws, so later
				// refreshes still notify the channel listener.
				selectingFirstCategory = true;
				try {
					setSelectedCategory(categories.get(0));
				} finally {
					selectingFirstCategory = false;
				}
			}
		});
	}

	/** Persists the current category state to the pattern manager and models config file. */
	public void saveCategories() {
		// Save NoteAudioChoice changes back to pattern manager
		List<NoteAudioChoice> sceneChoices = scene.getPatternManager().getChoices();
		// The scene's choices are replaced by the categories' choices in table order, so choices
		// removed from this list disappear from the scene.
		sceneChoices.clear();
		for (AudioCategory category : categories) {
			sceneChoices.add(category.getChoice());
		}

		// Save model configurations to file
		saveModelsToFile();
	}

	/** Loads {@link AudioModel} instances from the models JSON config file, keyed by ID. */
	private Map<String, AudioModel> loadModelsFromFile() {
		// Comes back empty when the file does not exist or cannot be read. In that case every
		// choice keeps its own default model.
		Map<String, AudioModel> result = new HashMap<>();
		try {
			File file = new File(SystemUtils.getLocalDestination(MODEL_CONFIG_FILE));
			if (file.exists()) {
				ObjectMapper mapper = new ObjectMapper();
				// The file holds a JSON array of models, as written by saveModelsToFile.
				AudioModel[] models = mapper.readValue(file, AudioModel[].class);
				for (AudioModel model : models) {
					// Models without an ID cannot be paired, so they are skipped. If two models
					// share an ID, the later one in the file wins.
					if (model.getId() != null) {
						result.put(model.getId(), model);
					}
				}
			}
		} catch (IOException e) {
			// A read failure is only logged. readValue throws before any entry is stored, so the
			// result is the empty map.
			warn("Error loading audio models", e);
		}
		return result;
	}

	/** Writes all {@link AudioModel} instances from the categories list to the models JSON config file. */
	private void saveModelsToFile() {
		try {
			// Collects one model per category in table order.
			List<AudioModel> models = new ArrayList<>();
			for (AudioCategory category : categories) {
				models.add(category.getModel());
			}

			ObjectMapper mapper = new ObjectMapper();
			// The whole file is overwritten on each save, so models of deleted categories are
			// dropped from it.
			mapper.writeValue(new File(SystemUtils.getLocalDestination(MODEL_CONFIG_FILE)), models);
		} catch (IOException e) {
			warn("Error saving audio models", e);
		}
	}

	/**
	 * Does nothing without a table. Column 0 shows the name, column 1 the channel name, and an
	 * optional column 2 the included-sound count.
	 */
	protected void initCategories() {
		if (categoryTable == null) return;
		// Cells are not editable. Renaming goes through nameField and commitName instead.
		categoryTable.setEditable(false);

		((TableColumn) categoryTable.getColumns().get(0)).setCellValueFactory((Callback<TableColumn.CellDataFeatures,
				ObservableValue>) c -> new SimpleStringProperty(((AudioCategory) c.getValue()).getName()));
		((TableColumn) categoryTable.getColumns().get(1)).setCellValueFactory((Callback<TableColumn.CellDataFeatures,
				ObservableValue>) c -> new SimpleStringProperty(channel(((AudioCategory) c.getValue()).getChannels())));
		// Name column shows a dot colored by the category's channel.
		((TableColumn) categoryTable.getColumns().get(0)).setCellFactory(
				(Callback<TableColumn, TableCell>) c -> new CategoryNameCell());
		// The count column is used only when the layout defines a third column. Its text is empty
		// until refreshIncludedCounts publishes.
		if (categoryTable.getColumns().size() > 2) {
			// Included-sound count per category, computed off the FX thread.
			((TableColumn) categoryTable.getColumns().get(2)).setCellValueFactory((Callback<TableColumn.CellDataFeatures,
					ObservableValue>) c -> new SimpleStringProperty(countText((AudioCategory) c.getValue())));
		}

		// Each row gets a double-click handler that narrows the library to that row's category.
		categoryTable.setRowFactory(tv -> new CategoryRow());
		categoryTable.setItems(categories);

		// Order matters here. The name typed for the old category is saved before the pane is
		// refilled with the new one, then the scope label, the model editor and the outside
		// listener follow.
		categoryTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Without this step, a name that was typed but not committed would be overwritten when
			// updateCategoryPane loads the new category's name. No table rebuild is made during a
			// selection change.
			commitName(oldValue, false);
			updateCategoryPane();
			updateScopeLabel();
			// Selecting nothing unbinds the model editor by passing null.
			if (modelController != null) {
				if (newValue != null) {
					modelController.bindToModel(newValue.getModel());
				} else {
					modelController.bindToModel(null);
				}
			}
			if (categorySelectionListener != null) {
				categorySelectionListener.accept(newValue);
			}
		});
		if (addChoiceButton != null) addChoiceButton.setOnAction(event -> addCategory());
		if (removeChoiceButton != null) removeChoiceButton.setOnAction(event -> removeCategory());
		if (nameField != null) {
			// The no-argument commitName applies the field text to whichever category is selected
			// at that moment, then rebuilds the table.
			FXApp.registerTextField(nameField, this::commitName);
		}
	}

	protected void initSources() {
		if (noteSourceList == null) return;
		// Cells show the source name, and a double-click narrows the library to that source.
		noteSourceList.setCellFactory(c -> new SourceCell());

		// Sample-setting edits are saved to the previously selected source before the sample pane
		// is refilled for the new one, and then the library is refreshed.
		noteSourceList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			sourceSettings.commitSampleChanges(oldValue, false);
			sourceSettings.updateSamplePane();
			updateScopeLabel();
			if (updateLibraryCallback != null) updateLibraryCallback.run();
		});

		// Dragging a selected FileNoteSource / TreeNoteSource out offers its
		// audio file(s). The payload is resolved from the live selection at
		// drag time rather than from a captured field.
		DragSupport.installAudioFileDragSource(
				noteSourceList,
				this::resolveNoteSourceDragPayload,
				() -> false
		);

		// Both buttons act on the currently selected category and do nothing without one.
		if (addTreeSourceButton != null) addTreeSourceButton.setOnAction(event -> addTreeSource());
		if (removeNotesButton != null) removeNotesButton.setOnAction(event -> removeSamples());

		if (channelSelection != null) {
			// The drop-down cells and the button cell use the same style, each colored by its
			// channel name, and empty cells have their style cleared.
			channelSelection.setCellFactory(lv -> new ListCell<>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText((empty || item == null) ? null : item);
					setStyle((empty || item == null) ? "" : ColorManager.getChannelRowStyle(item));
				}
			});
			channelSelection.setButtonCell(new ListCell<>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText((empty || item == null) ? null : item);
					setStyle((empty || item == null) ? "" : ColorManager.getChannelRowStyle(item));
				}
			});
			// An index of -1, meaning the selection was cleared, is ignored so that clearing the
			// combo box never changes a category.
			channelSelection.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue != null && newValue.intValue() >= 0) {
					AudioCategory category = getSelectedCategory();
					if (category != null) {
						List<Integer> channels = category.getChannels();
						// A category without a channel list gets a new one attached before the
						// write.
						if (channels == null) {
							channels = new ArrayList<>();
							category.setChannels(channels);
						}
						// A category keeps only one channel from this control. Picking index 2
						// leaves channels as [2].
						channels.clear();
						channels.add(Integer.valueOf(newValue.intValue()));

						// Refresh table to show the new channel name
						updateTable();
						// updateTable clears and refills the items, which drops the table
						// selection, so the same category is selected again.
						setSelectedCategory(category);
					}
				}
			});
		}

		if (minScaleSelection != null) {
			// Both scale boxes share one list of ratio texts. Each selected text is turned back
			// into a scale through ratios.getRatio.
			minScaleSelection.setItems(ratios.textValues());
			minScaleSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue != null) {
					AudioCategory category = getSelectedCategory();
					if (category != null) {
						category.setMinScale(ratios.getRatio(newValue));
						updateTable();
						setSelectedCategory(category);
					}
				}
			});
		}

		if (maxScaleSelection != null) {
			maxScaleSelection.setItems(ratios.textValues());
			maxScaleSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue != null) {
					AudioCategory category = getSelectedCategory();
					if (category != null) {
						category.setMaxScale(ratios.getRatio(newValue));
						updateTable();
						setSelectedCategory(category);
					}
				}
			});
		}

		if (maxScaleTraversalDepthSelection != null) {
			// The traversal depth can only be chosen from 1 to 9 inclusive.
			IntStream.rangeClosed(1, 9).forEach(maxScaleTraversalDepthSelection.getItems()::add);
			maxScaleTraversalDepthSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue != null) {
					AudioCategory category = getSelectedCategory();
					if (category != null) {
						category.setMaxScaleTraversalDepth(newValue);
						updateTable();
						setSelectedCategory(category);
					}
				}
			});
		}

		if (melodicBox != null) {
			// Unlike the combo boxes, the check boxes do not rebuild the table, because neither
			// value shows in a column.
			melodicBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				AudioCategory category = getSelectedCategory();
				if (category != null) {
					category.setMelodic(newValue);
					setSelectedCategory(category);
				}
			});
		}

		if (seedBox != null) {
			seedBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				AudioCategory category = getSelectedCategory();
				if (category != null) {
					category.setSeed(newValue);
					setSelectedCategory(category);
				}
			});
		}

		if (biasSlider != null) {
			biasSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
				AudioCategory category = getSelectedCategory();
				if (category != null) {
					// Maps a slider value v to a bias of v/50 - 1. For example, 0 gives -1, 50
					// gives 0 and 75 gives 0.5. updateCategoryPane applies the inverse mapping.
					category.setBias(newValue.doubleValue() / 50.0 - 1.0);
					setSelectedCategory(category);
				}
			});
		}
	}

	/** Adds a new seeded category named "Untitled". */
	public void addCategory() {
		register(newCategory("Untitled"));
	}

	/** A new category with the given name and seeding enabled. */
	private AudioCategory newCategory(String name) {
		// Every category made in this controller starts with seeding on.
		AudioCategory category = new AudioCategory(name);
		category.setSeed(true);
		return category;
	}

	/**
	 * Installs a category into the table and the scene and selects it - the
	 * single publication point the creation paths ({@link #addCategory},
	 * {@link #addCategoryWithFilter}, {@link #acceptSuggestion}) go through.
	 */
	private AudioCategory register(AudioCategory category) {
		// The category is added to this list and to the scene before it is selected, so the
		// selection listener finds it in both places. categoriesUpdated then runs with the new
		// category included.
		categories.add(category);
		scene.getPatternManager().getChoices().add(category.getChoice());
		setSelectedCategory(category);
		categoriesUpdated();
		return category;
	}

	/** Removes the selected category. */
	public void removeCategory() {
		// Does nothing when no category is selected.
		AudioCategory category = getSelectedCategory();
		if (category == null) return;

		// The category is removed from both this list and the scene's choices, keeping the two in
		// step until the next saveCategories.
		categories.remove(category);
		scene.getPatternManager().getChoices().remove(category.getChoice());
		categoriesUpdated();
	}

	/** Returns the currently selected category from the table, or {@code null} if none. */
	public AudioCategory getSelectedCategory() {
		// Returns null when there is no table or no selection.
		if (categoryTable == null) return null;
		return categoryTable.getSelectionModel().getSelectedItem();
	}

	/** Selects the given category in the table. */
	public void setSelectedCategory(AudioCategory category) {
		if (categoryTable != null) {
			categoryTable.getSelectionModel().select(category);
		}
	}

	/** Returns the {@link NoteAudioChoice} from the currently selected category, or {@code null}. */
	public NoteAudioChoice getSelectedChoice() {
		AudioCategory category = getSelectedCategory();
		return category != null ? category.getChoice() : null;
	}

	/** Returns the currently selected {@link NoteAudioSource} from the source list, or {@code null}. */
	public NoteAudioSource getSelectedSource() {
		if (noteSourceList == null) return null;
		return noteSourceList.getSelectionModel().getSelectedItem();
	}

	/** Selects the given source in the note source list. */
	public void setSelectedSource(NoteAudioSource source) {
		if (noteSourceList != null) {
			noteSourceList.getSelectionModel().select(source);
		}
	}

	/** Returns the currently selected {@link TreeNoteSource}, or {@code null}. */
	public TreeNoteSource getSelectedFilter() {
		NoteAudioSource source = getSelectedSource();
		return (source instanceof TreeNoteSource) ? (TreeNoteSource) source : null;
	}

	/** Returns the embedded {@link SourceSettingsController} for the sample-settings pane. */
	public SourceSettingsController getSourceSettings() {
		return sourceSettings;
	}

	/**
	 * Called after a filter is applied to {@code source}: refreshes the
	 * category pane, reselects the source and refreshes the library.
	 */
	public void filterApplied(TreeNoteSource source) {
		// The pane refresh rebuilds the source list items, so the filtered source is then selected
		// again explicitly.
		updateCategoryPane();
		setSelectedSource(source);
		if (updateLibraryCallback != null) updateLibraryCallback.run();
	}

	/**
	 * Double-click "narrow results": select {@code category} and switch the
	 * library scope to {@link LibraryScope#CATEGORY}.
	 */
	private void narrowToCategory(AudioCategory category) {
		// Selecting first means the CATEGORY scope finds the right category once the scope group
		// reacts.
		setSelectedCategory(category);
		requestScope(LibraryScope.CATEGORY);
	}

	/** Double-click "narrow results" for a source: select it and switch the scope to {@link LibraryScope#SOURCE}. */
	private void narrowToSource(NoteAudioSource source) {
		setSelectedSource(source);
		requestScope(LibraryScope.SOURCE);
	}

	/** Selects a scope on the attached {@link LibraryScopeGroup}, if there is one. */
	private void requestScope(LibraryScope scope) {
		if (scopes != null) scopes.select(scope);
	}

	/**
	 * Whether {@code resource} passes the library scope: CATEGORY and SOURCE
	 * test the selected category's choice or the selected source with
	 * {@link NoteAudioChoice#checkResourceUsed(String) checkResourceUsed};
	 * UNCATEGORIZED passes resources the scene does not use.
	 */
	public boolean isInScope(String resource) {
		// With no scope group or no chosen scope, every resource passes.
		LibraryScope scope = scopes == null ? null : scopes.getScope();
		if (scope == null) return true;
		return switch (scope) {
			case ALL -> true;
			case CATEGORY -> {
				NoteAudioChoice choice = getSelectedChoice();
				// Fails when no category is selected, so an empty selection shows nothing rather
				// than everything.
				yield choice != null && choice.checkResourceUsed(resource);
			}
			case SOURCE -> {
				NoteAudioSource source = getSelectedSource();
				yield source != null && source.checkResourceUsed(resource);
			}
			// Checks against the whole scene and not against the selection, so it passes resources
			// that no choice uses.
			case UNCATEGORIZED -> !scene.checkResourceUsed(resource);
		};
	}

	/** A category row that narrows the library to its category on double-click. */
	private class CategoryRow extends TableRow<AudioCategory> {
		CategoryRow() {
			// The handler attaches itself to this row when it is built, so no reference to it
			// needs to be kept.
			new CellDoubleClickHandler<AudioCategory>(this) {
				@Override
				protected void doubleClicked(AudioCategory item) { narrowToCategory(item); }
			};
		}
	}

	/** A category name cell with a dot colored by the category's channel. */
	private class CategoryNameCell extends TableCell<AudioCategory, String> {
		/**
		 * One dot per cell, reused each time the cell shows a different item.
		 */
		private final Circle dot = new Circle(4);

		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			// The cell value is only the name, so the category has to come from the row to find
			// its channel.
			AudioCategory category = getTableRow() == null ? null : getTableRow().getItem();
			if (empty || category == null) {
				setText(null);
				setGraphic(null);
			} else {
				// A category without a channel resolves to "", and that empty name is what gets
				// passed for the dot color.
				dot.setFill(ColorManager.getChannelDotColor(
						channel(category.getChannels())));
				setText(item);
				setGraphic(dot);
			}
		}
	}

	/** A {@link ListCell} that displays the source's name and dispatches double-click to {@link #narrowToSource}. */
	private class SourceCell extends ListCell<NoteAudioSource> {
		SourceCell() {
			new CellDoubleClickHandler<NoteAudioSource>(this) {
				@Override
				protected void doubleClicked(NoteAudioSource item) { narrowToSource(item); }
			};
		}

		@Override
		protected void updateItem(NoteAudioSource item, boolean empty) {
			super.updateItem(item, empty);
			// Empty cells are given "" so that a reused cell does not keep an old source name.
			setText(empty || item == null ? "" : item.getName());
		}
	}

	/** Adds a tree source to the selected category. */
	public void addTreeSource() {
		// The new tree source is added to the selected category's choice.
		AudioCategory selected = getSelectedCategory();
		if (selected == null) return;

		addTreeSource(selected.getChoice());
	}

	/**
	 * Creates, registers and selects a seeded "Untitled" category with a tree
	 * source using the given filter.
	 */
	public AudioCategory addCategoryWithFilter(FileWaveDataProviderFilter filter) {
		// The source is added before register. The suggestion refresh that register starts through
		// categoriesUpdated then already counts this category's source.
		AudioCategory category = newCategory("Untitled");
		addTreeSource(category.getChoice(), filter);
		return register(category);
	}

	/**
	 * Accepts a suggestion (see {@link CategorySuggestion}): creates a category
	 * named after it, backed by {@link FileNoteSource}s for those of its
	 * canonical paths that are files, registers it and narrows the library to it.
	 */
	public AudioCategory acceptSuggestion(CategorySuggestion suggestion) {
		// The suggestion is removed at once, so the strip drops it before the background refresh
		// finishes.
		suggestions.remove(suggestion);
		AudioCategory category = newCategory(suggestion.displayName());
		// Paths that are missing or are directories are skipped, so the category may end up with
		// fewer sources than the suggestion has paths, or with none.
		suggestion.canonicalPaths().stream()
				.filter(path -> new File(path).isFile())
				.forEach(path -> addFileSource(category.getChoice(), path));
		// Registering after the sources are added lets the suggestion refresh treat these paths as
		// covered.
		register(category);
		narrowToCategory(category);
		return category;
	}

	/**
	 * Adds a {@link FileNoteSource} for a library file to {@code choice},
	 * tuned to the scene, and returns it.
	 */
	public FileNoteSource addFileSource(NoteAudioChoice choice, String canonicalPath) {
		FileNoteSource source = new FileNoteSource(canonicalPath, WesternChromatic.C1);
		source.setTuning(scene.getTuning());
		choice.getSources().add(source);
		return source;
	}

	/** Dismisses a suggestion for the rest of the session. */
	public void dismissSuggestion(CategorySuggestion suggestion) {
		// Dismissal goes by label, so any later candidate with the same label is hidden as well,
		// by both filters in refreshSuggestions.
		dismissedSuggestions.add(suggestion.label());
		suggestions.remove(suggestion);
	}

	/**
	 * Adopts a fresh candidate list from
	 * {@link AudioLibraryUI#getCategoryCandidates()} and recomputes the
	 * filtered suggestions.
	 */
	public void refreshSuggestionCandidates() {
		// Without a library, the candidate list becomes empty. With one, the candidates are copied
		// into an unmodifiable snapshot.
		suggestionCandidates = audioLibrary == null ? List.of()
				: List.copyOf(audioLibrary.getCategoryCandidates());
		refreshSuggestions();
	}

	/** The current suggestion set. */
	public ObservableList<CategorySuggestion> getSuggestions() { return suggestions; }

	/**
	 * Removes the candidates that the user has dismissed or that are already
	 * covered by a category, and publishes the remainder to
	 * {@link #suggestions}.
	 *
	 * <p>The coverage test runs as a background job; only the latest
	 * submission publishes its result on the FX thread.</p>
	 */
	protected void refreshSuggestions() {
		// The counter is bumped even on the early return below, so a job still running from an
		// earlier call cannot overwrite the cleared list.
		int generation = ++suggestionGeneration;
		List<CategorySuggestion> candidates = suggestionCandidates.stream()
				.filter(c -> !dismissedSuggestions.contains(c.label()))
				.toList();
		if (candidates.isEmpty()) {
			suggestions.clear();
			return;
		}
		// Names and sources are taken as snapshots on the calling thread, so the background job
		// never reads the live observable list.
		List<String> names = categories.stream().map(AudioCategory::getName).toList();
		List<NoteAudioSource> sources = categories.stream()
				.flatMap(c -> c.getSources().stream())
				.toList();
		// A candidate counts as covered when isCoveredBy says so, given the current category names
		// and a test of whether any category source uses a path.
		submitImmediate("category-suggestions", () -> {
			// A path is covered if any category source already uses it.
			Predicate<String> pathUsed = path ->
					sources.stream().anyMatch(s -> s.checkResourceUsed(path));
			List<CategorySuggestion> offered = candidates.stream()
					.filter(c -> !c.isCoveredBy(names, pathUsed))
					.toList();
			Platform.runLater(() -> {
				// The result is dropped if a newer refresh started in the meantime.
				if (generation != suggestionGeneration) return;
				// Dismissed labels are filtered again here, because the user may have dismissed a
				// suggestion while the job was running.
				suggestions.setAll(offered.stream()
						.filter(c -> !dismissedSuggestions.contains(c.label()))
						.toList());
			});
		});
	}

	/** Adds a tree source with an empty name-equals filter. */
	public TreeNoteSource addTreeSource(NoteAudioChoice choice) {
		// The new tree source gets a name-equals filter with an empty value, which the user edits
		// afterwards.
		return addTreeSource(choice, new FileWaveDataProviderFilter(
				FileWaveDataProviderFilter.FilterOn.NAME,
				FileWaveDataProviderFilter.FilterType.EQUALS, ""));
	}

	public TreeNoteSource addTreeSource(NoteAudioChoice choice, FileWaveDataProviderFilter filter) {
		// The tuning comes from the scene, so the scene must be set before this is called.
		TreeNoteSource source = new TreeNoteSource();
		source.setTuning(scene.getTuning());
		source.setRoot(WesternChromatic.C1);
		source.getFilters().add(filter);

		// Without a library, the source gets no tree and no synthesizer factory.
		if (audioLibrary != null) {
			source.setTree(audioLibrary.getRoot());
			source.setSynthesizerFactory(audioLibrary::getSynthesizer);
		}

		// The tree source goes into the choice first, and the library's group sources are added to
		// the same choice after it.
		choice.getSources().add(source);
		if (audioLibrary != null) {
			// Also add sources for the library's sample groups to the same choice.
			SceneGroupSources.addGroupSources(
					choice,
					audioLibrary.getGroupLibrary(),
					scene == null ? null : scene.getTuning());
		}
		// Refreshes the pane for whichever category is selected, which need not be the one that
		// owns choice.
		updateCategoryPane();
		return source;
	}

	/** Removes the selected samples from the category's choice. */
	public void removeSamples() {
		AudioCategory selected = getSelectedCategory();
		if (selected == null || noteSourceList == null) return;

		// Removes every selected item, so several sources go at once when the list allows multiple
		// selection.
		selected.getChoice().getSources().removeAll(
				noteSourceList.getSelectionModel().getSelectedItems());
		updateCategoryPane();
	}

	/** Refreshes the category settings pane to reflect the currently selected category. */
	public void updateCategoryPane() {
		// With no selection, both panes, the sample pane and the source list are hidden, and
		// nothing else is refreshed.
		AudioCategory selected = getSelectedCategory();
		if (selected == null) {
			if (groupPane != null) groupPane.setVisible(false);
			if (choicePane != null) choicePane.setVisible(false);
			sourceSettings.hideSamplePane();
			if (noteSourceList != null) noteSourceList.setVisible(false);
			return;
		}

		// The first channel is used, or -1 when the category has none.
		int channel = selected.getChannels() != null && !selected.getChannels().isEmpty()
				? selected.getChannels().get(0) : -1;

		if (noteSourceList != null) {
			// The items are rebuilt from the category's sources. The first source is selected only
			// when the list has sources and nothing is selected yet.
			noteSourceList.getItems().clear();
			noteSourceList.getItems().addAll(selected.getSources());
			if (!selected.getSources().isEmpty() && noteSourceList.getSelectionModel().getSelectedItem() == null) {
				noteSourceList.getSelectionModel().select(0);
			}
		}

		// Setting these controls fires the listeners registered in initSources, which write the
		// displayed values back into this same category.
		if (nameField != null) nameField.setText(selected.getName());
		if (channelSelection != null) channelSelection.getSelectionModel().select(channel);
		if (minScaleSelection != null) minScaleSelection.setValue(ratios.getText(selected.getMinScale()));
		if (maxScaleSelection != null) maxScaleSelection.setValue(ratios.getText(selected.getMaxScale()));
		if (melodicBox != null) melodicBox.setSelected(selected.isMelodic());
		if (maxScaleTraversalDepthSelection != null) maxScaleTraversalDepthSelection.setValue(selected.getMaxScaleTraversalDepth());
		if (seedBox != null) seedBox.setSelected(selected.isSeed());
		// Inverse of the slider mapping. A bias of -1 gives 0, a bias of 0 gives 50, and a bias of
		// 0.5 gives 75.
		if (biasSlider != null) biasSlider.setValue((selected.getBias() + 1.0) * 50.0);

		if (groupPane != null) groupPane.setVisible(true);
		if (choicePane != null) choicePane.setVisible(true);
		if (noteSourceList != null) noteSourceList.setVisible(true);

		// The automatic first selection when categories load does not notify
		// the listener (see selectFirstCategory/#selectingFirstCategory)
		if (channelSelectionListener != null && !selectingFirstCategory) {
			channelSelectionListener.accept(channel);
		}
		// Runs on every refresh, including the automatic first selection.
		sourceSettings.updateFilterPane();
	}

	/** Re-adds all categories so the table redraws after a category property update. */
	public void updateTable() {
		// Clearing and re-adding every category makes the table rebuild its rows with the changed
		// values. This also drops the selection, so callers select the category again afterwards.
		List<AudioCategory> temp = new ArrayList<>(categories);
		categories.clear();
		categories.addAll(temp);
	}

	/** Repopulates the channel combo box from the scene's channel names. */
	public void updateChannels() {
		if (channelSelection == null || scene == null) return;

		// The combo box index equals the scene's channel index, which the channel listener stores
		// directly into the category.
		channelSelection.getItems().clear();
		channelSelection.getItems().addAll(scene.getChannelNames());
	}

	protected void commitName() {
		commitName(getSelectedCategory(), true);
	}

	protected void commitName(AudioCategory category, boolean updateTable) {
		// Does nothing without a category or a name field.
		if (category == null || nameField == null) return;
		String newName = nameField.getText();
		category.setName(newName);
		if (updateTable) updateTable();
		categoriesUpdated();
		// The table rebuild cleared the selection, so the renamed category is selected again.
		if (updateTable) categoryTable.getSelectionModel().select(category);
	}

	/** Refreshes the suggestions and invokes {@link AudioSceneChangeHandler#getAudioChoicesUpdated} and this controller's choice callback, if registered. */
	protected void categoriesUpdated() {
		// Suggestions are recomputed first, so that a new or renamed category hides the candidates
		// it now covers.
		refreshSuggestions();
		if (changeHandler != null && changeHandler.getAudioChoicesUpdated() != null) {
			changeHandler.getAudioChoicesUpdated().run();
		}
		if (choiceCallback != null) choiceCallback.run();
	}

	/** Resolves the first channel index of a category's channel list to its display name. */
	protected String channel(List<Integer> c) {
		// For example, with channel names [A, B, C], [1] gives "B", while [5], [-1] or an empty
		// list gives "".
		if (c == null || c.isEmpty()) return "";
		if (c.get(0) < 0) return "";
		return scene != null && scene.getChannelNames().size() > c.get(0) ?
				scene.getChannelNames().get(c.get(0)) : "";
	}

	/** Returns the observable list of the underlying {@link AudioCategory} instances. */
	public ObservableList<AudioCategory> getCategories() { return categories; }

	/**
	 * Registers a callback invoked whenever categories are added, removed or
	 * renamed.
	 *
	 * @param choiceCallback the callback, or {@code null} to clear.
	 */
	public void setChoiceCallback(Runnable choiceCallback) { this.choiceCallback = choiceCallback; }

	/** Registers a listener fired whenever the category selection changes, passing the newly selected category (possibly {@code null}). */
	public void setCategorySelectionListener(Consumer<AudioCategory> listener) {
		this.categorySelectionListener = listener;
	}

	/** Attaches the library scope group and keeps the scope label in sync with it. */
	public void setScopes(LibraryScopeGroup scopes) {
		// Each change of toggle updates the label, and the label is also set once right away.
		this.scopes = scopes;
		scopes.selectedToggleProperty().addListener((observable, oldValue, newValue) -> updateScopeLabel());
		updateScopeLabel();
	}

	public void setScopeLabel(Label scopeLabel) {
		this.scopeLabel = scopeLabel;
		updateScopeLabel();
	}

	/**
	 * Spells out what the library is showing for the current scope; with no
	 * scope group attached it reads as the ALL scope.
	 */
	protected void updateScopeLabel() {
		// Does nothing until a label is attached.
		if (scopeLabel == null) return;
		LibraryScope scope = scopes == null ? null : scopes.getScope();
		// A missing scope group or scope reads as ALL, the same as in isInScope.
		String text = switch (scope == null ? LibraryScope.ALL : scope) {
			case ALL -> "Every sound in the library";
			case CATEGORY -> {
				AudioCategory category = getSelectedCategory();
				yield category == null ? "Choose a category to show its sounds"
						: "In " + category.getName();
			}
			case SOURCE -> {
				NoteAudioSource source = getSelectedSource();
				yield source == null ? "Choose a source in Synthesize to show its sounds"
						: "From " + source.getName();
			}
			case UNCATEGORIZED -> "Sounds in no category";
		};
		scopeLabel.setText(text);
	}

	/**
	 * Recomputes the per-category included-sound counts (the size of each
	 * category choice's notes) in the background, so the FX thread is not
	 * stalled. The generation token discards results from superseded
	 * recomputations.
	 */
	public void refreshIncludedCounts() {
		// Skipped before initialize has created the list.
		if (categories == null) return;
		int generation = ++countGeneration;
		// Works on a snapshot, so categories added later stay uncounted until the next refresh.
		List<AudioCategory> counted = List.copyOf(categories);
		submitImmediate("category-included-counts", () -> {
			// Keyed by object identity, so getIncludedCount only matches the same category objects
			// that were counted.
			Map<AudioCategory, Integer> counts = new IdentityHashMap<>();
			counted.forEach(c -> counts.put(c,
					c.getChoice() == null ? 0 : c.getChoice().getAllNotes().size()));
			Platform.runLater(() -> {
				if (generation != countGeneration) return;
				includedCounts = counts;
				// refresh reruns the cell value factories, so the count column picks up the new
				// map.
				if (categoryTable != null) categoryTable.refresh();
			});
		});
	}

	/** The precomputed included-sound count for {@code category}, or {@code null} before its async refresh lands. */
	public Integer getIncludedCount(AudioCategory category) {
		// Returns null for categories that are missing from the latest published map.
		return includedCounts.get(category);
	}

	private String countText(AudioCategory category) {
		Integer count = getIncludedCount(category);
		// Formats with grouping separators, so 12345 is shown as "12,345" in a locale that uses
		// commas. A missing count is shown as "".
		return count == null ? "" : "%,d".formatted(count);
	}

	/**
	 * Registers the change handler whose {@link AudioSceneChangeHandler#getAudioChoicesUpdated}
	 * is invoked by {@link #categoriesUpdated}.
	 */
	public void setSceneChangeHandler(AudioSceneChangeHandler changeHandler) { this.changeHandler = changeHandler; }

	/**
	 * Registers a callback receiving the selected category's channel index
	 * whenever the category pane is refreshed, except for the automatic first
	 * selection.
	 */
	public void setChannelSelectionListener(IntConsumer consumer) { this.channelSelectionListener = consumer; }

	public TableView<AudioCategory> getCategoryTable() { return categoryTable; }
	public void setCategoryTable(TableView<AudioCategory> categoryTable) { this.categoryTable = categoryTable; }

	public void setChoiceTable(TableView<AudioCategory> choiceTable) { this.categoryTable = choiceTable; }

	public ListView<CategorySuggestion> getSuggestionList() { return suggestionList; }

	public void setSuggestionList(ListView<CategorySuggestion> suggestionList) {
		// A null list is stored and nothing more is done.
		this.suggestionList = suggestionList;
		if (suggestionList == null) return;
		suggestionList.setItems(suggestions);
		suggestionList.setCellFactory(v -> new CategorySuggestionCell(this));
		// The strip is only shown, and only takes layout space, while there
		// are suggestions.
		suggestionList.visibleProperty().bind(Bindings.isNotEmpty(suggestions));
		// Binding managed to visible means the hidden strip takes no layout space.
		suggestionList.managedProperty().bind(suggestionList.visibleProperty());
	}

	public Button getAddChoiceButton() { return addChoiceButton; }
	public void setAddChoiceButton(Button addChoiceButton) { this.addChoiceButton = addChoiceButton; }

	public Button getRemoveChoiceButton() { return removeChoiceButton; }
	public void setRemoveChoiceButton(Button removeChoiceButton) { this.removeChoiceButton = removeChoiceButton; }

	public HBox getGroupPane() { return groupPane; }
	public void setGroupPane(HBox groupPane) { this.groupPane = groupPane; }

	public VBox getChoicePane() { return choicePane; }
	public void setChoicePane(VBox choicePane) { this.choicePane = choicePane; }

	public TextField getNameField() { return nameField; }
	public void setNameField(TextField nameField) { this.nameField = nameField; }

	public ComboBox<String> getChannelSelection() { return channelSelection; }
	public void setChannelSelection(ComboBox<String> channelSelection) { this.channelSelection = channelSelection; }

	public CheckBox getMelodicBox() { return melodicBox; }
	public void setMelodicBox(CheckBox melodicBox) { this.melodicBox = melodicBox; }

	public ComboBox<String> getMinScaleSelection() { return minScaleSelection; }
	public void setMinScaleSelection(ComboBox<String> minScaleSelection) { this.minScaleSelection = minScaleSelection; }

	public ComboBox<String> getMaxScaleSelection() { return maxScaleSelection; }
	public void setMaxScaleSelection(ComboBox<String> maxScaleSelection) { this.maxScaleSelection = maxScaleSelection; }

	public ComboBox<Integer> getMaxScaleTraversalDepthSelection() { return maxScaleTraversalDepthSelection; }
	public void setMaxScaleTraversalDepthSelection(ComboBox<Integer> maxScaleTraversalDepthSelection) { this.maxScaleTraversalDepthSelection = maxScaleTraversalDepthSelection; }

	public CheckBox getSeedBox() { return seedBox; }
	public void setSeedBox(CheckBox seedBox) { this.seedBox = seedBox; }

	public Slider getBiasSlider() { return biasSlider; }
	public void setBiasSlider(Slider biasSlider) { this.biasSlider = biasSlider; }

	public ListView<NoteAudioSource> getNoteSourceList() { return noteSourceList; }
	public void setNoteSourceList(ListView<NoteAudioSource> noteSourceList) { this.noteSourceList = noteSourceList; }

	public Button getAddTreeSourceButton() { return addTreeSourceButton; }
	public void setAddTreeSourceButton(Button addTreeSourceButton) { this.addTreeSourceButton = addTreeSourceButton; }

	public Button getRemoveNotesButton() { return removeNotesButton; }
	public void setRemoveNotesButton(Button removeNotesButton) { this.removeNotesButton = removeNotesButton; }

	/**
	 * Sets the render cache held by this controller.
	 *
	 * @param cache the render cache, or {@code null} to detach.
	 */
	public void setRenderCache(RenderOnSelectionCache<Object> cache) { this.renderCache = cache; }

	/** Returns the render cache, or {@code null} if not yet set. */
	public RenderOnSelectionCache<Object> getRenderCache() { return renderCache; }

	/**
	 * Builds the audio-file drag payload for the note source list's current
	 * selection.
	 *
	 * <p>An empty payload means "no audio file to contribute": used when
	 * nothing is selected, when the source is neither a file nor a tree
	 * source, or when it has no usable origin.</p>
	 *
	 * <p>The selection is read fresh on each gesture, so there is no cache
	 * to invalidate.</p>
	 */
	private DragSupport.AudioFilePayload resolveNoteSourceDragPayload() {
		// Each check below falls back to the empty payload rather than failing the drag.
		if (noteSourceList == null) return DragSupport.AudioFilePayload.EMPTY;
		NoteAudioSource source =
				noteSourceList.getSelectionModel().getSelectedItem();
		if (source == null) return DragSupport.AudioFilePayload.EMPTY;

		if (source instanceof FileNoteSource fileSource) {
			String origin = fileSource.getOrigin();
			// A file source needs a non-blank origin that names an existing regular file.
			if (origin == null || origin.isBlank()) {
				return DragSupport.AudioFilePayload.EMPTY;
			}
			File file = new File(origin);
			if (!file.exists() || file.isDirectory()) {
				return DragSupport.AudioFilePayload.EMPTY;
			}
			return DragSupport.AudioFilePayload.fromFile(file);
		}

		if (source instanceof TreeNoteSource treeSource) {
			// A tree source contributes its origin string with an empty file list, and the
			// directory on disk is never checked.
			String origin = treeSource.getOrigin();
			if (origin == null || origin.isBlank()) {
				return DragSupport.AudioFilePayload.EMPTY;
			}
			return new DragSupport.AudioFilePayload(List.of(), origin);
		}

		// Any other source type offers nothing to drag.
		return DragSupport.AudioFilePayload.EMPTY;
	}
}
