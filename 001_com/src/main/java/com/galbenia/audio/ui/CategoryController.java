/*
 * A JavaFX controller for editing audio categories, where each category pairs a NoteAudioChoice
 * from the scene's pattern manager with an AudioModel kept in a JSON file. initialize runs first:
 * it attaches listeners to whichever FXML controls were injected, and it skips any control that is
 * null. start then supplies the scene and library, loads the categories and fills the channel
 * list. Selecting a row in the category table fills the source list and the settings controls
 * through updateCategoryPane. Selecting a source fills the sample and filter panes. Each control
 * writes its value straight into the selected category or source, and saveCategories copies the
 * categories back into the scene and the file.
 */
package com.galbenia.audio.ui;

import com.galbenia.audio.SceneSettingsController;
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
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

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
 * The warn calls used for load and save errors are not declared in this class, so they come from
 * the implemented interfaces.
 */
public class CategoryController implements FXController, LibraryFeatures {
	/**
	 * Both loadModelsFromFile and saveModelsToFile resolve this name through
	 * SystemUtils.getLocalDestination, so reads and writes always use the same path.
	 */
	private static final String MODEL_CONFIG_FILE = "models.json";

	@FXML private TableView<AudioCategory> categoryTable;
	@FXML private Button addChoiceButton;
	@FXML private Button removeChoiceButton;
	@FXML private HBox groupPane;
	@FXML private Accordion settingsAccordion;
	@FXML private VBox choicePane;
	@FXML private GridPane samplePane;
	@FXML private GridPane filterPane;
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
	@FXML private ComboBox<FileWaveDataProviderFilter.FilterOn> filterOnSelection;
	@FXML private ComboBox<FileWaveDataProviderFilter.FilterType> filterTypeSelection;
	@FXML private TextField filterTextField;
	@FXML private Button applyFilterButton;
	@FXML private Label sampleLabel;
	@FXML private TextField sampleField;
	@FXML private Label samplePitchLabel;
	@FXML private ComboBox<String> samplePitchSelection;
	@FXML private Label sampleBpmLabel;
	@FXML private TextField sampleBpmField;
	@FXML private CheckBox sampleForwardBox;
	@FXML private CheckBox sampleReverseBox;
	@FXML private CheckBox sampleSynthBox;
	@FXML private Label splitDurationLabel;
	@FXML private ComboBox<String> splitDurationSelection;

	/**
	 * Set only by start. loadCategories, saveCategories, addCategory and addTreeSource use it
	 * without a null check, so start must run before any of them.
	 */
	private AudioScene<?> scene;
	private AudioLibraryUI audioLibrary;
	private AudioModelController modelController;
	private ObservableList<AudioCategory> categories;
	/**
	 * Converts between ratio values and their display text in both directions. The min-scale,
	 * max-scale and split-duration combos all share this one table.
	 */
	private RatioStrings ratios;

	/**
	 * Run by categoriesUpdated after the change handler, whenever a category is added, removed or
	 * renamed.
	 */
	private Runnable choiceCallback;
	private Runnable updateLibraryCallback;
	private Consumer<AudioCategory> categorySelectionListener;
	/**
	 * When no scope group is set, isInScope treats every resource as visible, and the double-click
	 * narrowing does not change the scope.
	 */
	private LibraryScopeGroup scopes;
	private AudioSceneChangeHandler changeHandler;
	/**
	 * Called by updateCategoryPane with the first channel index of the selected category, or -1
	 * when the category has no channels.
	 */
	private IntConsumer channelSelectionListener;

	/**
	 * Only stored and returned by this class. No method here reads it.
	 */
	private RenderOnSelectionCache<Object> renderCache;

	@Override
	public Pane getTop() { return null; }

	@FXML
	public void initialize() {
		this.categories = FXCollections.observableArrayList();
		this.ratios = new RatioStrings(7);
		this.ratios.addPowerConstants(6);

		initCategories();
		initSources();
		initFilters();
		initSampleSettings();

		if (groupPane != null) groupPane.setVisible(false);
		if (choicePane != null) choicePane.setVisible(false);
		if (samplePane != null) samplePane.setVisible(false);
		if (filterPane != null) filterPane.setVisible(false);
	}

	/**
	 * Call this after initialize. Each call reloads the categories from the scene and the models
	 * file, and adds a busy listener to AppStatus.
	 */
	public void start(AudioScene<?> scene, AudioLibraryUI audioLibrary,
					 Runnable updateLibraryCallback,
					 AudioModelController modelController) {
		this.scene = scene;
		this.audioLibrary = audioLibrary;
		this.updateLibraryCallback = updateLibraryCallback;
		this.modelController = modelController;

		loadCategories();
		updateChannels();

		// While AppStatus reports busy, this disables the editing buttons and settings controls.
		// The category table and source list stay enabled, so selection still works.
		AppStatus.addBusyListener(() -> {
			boolean busy = AppStatus.isBusy();
			if (addChoiceButton != null) addChoiceButton.setDisable(busy);
			if (removeChoiceButton != null) removeChoiceButton.setDisable(busy);
			if (addTreeSourceButton != null) addTreeSourceButton.setDisable(busy);
			if (removeNotesButton != null) removeNotesButton.setDisable(busy);
			if (filterPane != null) filterPane.setDisable(busy);
			if (channelSelection != null) channelSelection.setDisable(busy);
			if (minScaleSelection != null) minScaleSelection.setDisable(busy);
			if (maxScaleSelection != null) maxScaleSelection.setDisable(busy);
			if (melodicBox != null) melodicBox.setDisable(busy);
			if (maxScaleTraversalDepthSelection != null) maxScaleTraversalDepthSelection.setDisable(busy);
			if (seedBox != null) seedBox.setDisable(busy);
			if (biasSlider != null) biasSlider.setDisable(busy);
			if (sampleBpmField != null) sampleBpmField.setDisable(busy);
			if (sampleForwardBox != null) sampleForwardBox.setDisable(busy);
			if (sampleReverseBox != null) sampleReverseBox.setDisable(busy);
			if (sampleSynthBox != null) sampleSynthBox.setDisable(busy);
			if (samplePitchSelection != null) samplePitchSelection.setDisable(busy);
			if (splitDurationSelection != null) splitDurationSelection.setDisable(busy);
		});
	}

	/**
	 * Rebuilds the category list from the scene's choices, then pairs each one with the saved
	 * model that has the same id. For example, a file with models A and B and a scene with choices
	 * A and C gives category A with model A, then category C, then category B built from model B.
	 * Choice B is added to the scene for that last category. Scene choices keep their scene order,
	 * but orphans follow HashMap iteration order, which is not defined.
	 */
	protected void loadCategories() {
		categories.clear();

		// Load models from models.json file
		Map<String, AudioModel> modelsById = loadModelsFromFile();

		// Match choices with models by ID and create/populate categories
		List<NoteAudioChoice> choices = scene.getPatternManager().getChoices();
		for (NoteAudioChoice choice : choices) {
			AudioCategory category = AudioCategory.fromChoice(choice);

			// Match with model if found
			AudioModel existingModel = modelsById.remove(choice.getId());
			if (existingModel != null) {
				category.setModel(existingModel);
			}

			categories.add(category);
		}

		// Orphan models (exist in file but have no matching choice)
		// get a new category and choice
		for (AudioModel orphanModel : modelsById.values()) {
			AudioCategory category = AudioCategory.fromModel(orphanModel);
			categories.add(category);
			// Propagate to scene (create the corresponding choice)
			scene.getPatternManager().getChoices().add(category.getChoice());
		}

		if (categoryTable != null) {
			categoryTable.setItems(categories);
		}

		// Runs after the items are in place, so the table has something to select.
		selectFirstCategory();
	}

	protected void selectFirstCategory() {
		// The selection is deferred with Platform.runLater so it happens after the current event
		// finishes. It only fires when nothing is selected and the list is not empty, so it never
		// overrides a user's choice.
		Platform.runLater(() -> {
			if (categoryTable != null && getSelectedCategory() == null && !categories.isEmpty()) {
				setSelectedCategory(categories.get(0));
			}
		});
	}

	/**
	 * Replaces the scene's choice list entirely, in table order, so choices of removed categories
	 * drop out. Then it writes one model entry per category to the file.
	 */
	public void saveCategories() {
		// Update scene's choices from categories
		List<NoteAudioChoice> sceneChoices = scene.getPatternManager().getChoices();
		sceneChoices.clear();
		for (AudioCategory category : categories) {
			sceneChoices.add(category.getChoice());
		}

		// Save models to file
		saveModelsToFile();
	}

	/**
	 * Load AudioModels from the models.json file.
	 *
	 * @return Map of model ID to AudioModel
	 */
	private Map<String, AudioModel> loadModelsFromFile() {
		// Returns an empty map when the file does not exist or cannot be read, because readValue
		// throws before any entry is put. Models whose id is null are skipped. If two models share
		// an id, the later one in the array wins.
		Map<String, AudioModel> result = new HashMap<>();

		try {
			File file = new File(SystemUtils.getLocalDestination(MODEL_CONFIG_FILE));
			if (file.exists()) {
				ObjectMapper mapper = new ObjectMapper();
				// Jackson reads the file as a JSON array of AudioModel.
				AudioModel[] models = mapper.readValue(file, AudioModel[].class);

				for (AudioModel model : models) {
					if (model.getId() != null) {
						result.put(model.getId(), model);
					}
				}
			}
		} catch (IOException e) {
			warn("Error loading audio models", e);
		}

		return result;
	}

	/**
	 * Save AudioModels to the models.json file.
	 */
	private void saveModelsToFile() {
		// Overwrites the whole file with the current models as a JSON array. An IOException is
		// only logged, so callers of saveCategories are not told that the write failed.
		try {
			List<AudioModel> models = new ArrayList<>();
			for (AudioCategory category : categories) {
				models.add(category.getModel());
			}

			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(
					new File(SystemUtils.getLocalDestination(MODEL_CONFIG_FILE)),
					models);
		} catch (IOException e) {
			warn("Error saving audio models", e);
		}
	}

	/**
	 * This assumes the table defines at least two columns: column 0 shows the category name and
	 * column 1 shows the channel name resolved by channel().
	 */
	protected void initCategories() {
		if (categoryTable == null) return;

		categoryTable.setEditable(false);

		((TableColumn<AudioCategory, String>) categoryTable.getColumns().get(0)).setCellValueFactory(c ->
				new SimpleStringProperty(c.getValue().getName()));
		((TableColumn<AudioCategory, String>) categoryTable.getColumns().get(1)).setCellValueFactory(c ->
				new SimpleStringProperty(channel(c.getValue().getChannels())));
		categoryTable.setRowFactory(tv -> new CategoryRow());
		categoryTable.setItems(categories);

		// The order inside this listener matters. commitName first stores the name field's text
		// into the category being left, while the field still shows that category's name. Only
		// then does updateCategoryPane overwrite the field with the new category's values.
		// Reversing the two would give the old category the new one's name.
		categoryTable.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					commitName(oldValue, false);
					updateCategoryPane();
					if (modelController != null) {
						if (newValue != null) {
							modelController.bindToModel(newValue.getModel());
						} else {
							modelController.bindToModel(null);
						}
					}
					if (categorySelectionListener != null) categorySelectionListener.accept(newValue);
				});

		if (addChoiceButton != null) {
			addChoiceButton.setOnAction(event -> addCategory());
		}
		if (removeChoiceButton != null) {
			removeChoiceButton.setOnAction(event -> removeCategory());
		}
		if (nameField != null) {
			// The no-argument commitName overload writes the name into the current selection and
			// refreshes the table.
			FXApp.registerTextField(nameField, this::commitName);
		}
	}

	protected void initSources() {
		if (noteSourceList == null) return;

		noteSourceList.setCellFactory(v -> new SourceCell());

		// Same pattern as the category table: the typed BPM is committed into the source being
		// left before updateSamplePane refills the field for the new source.
		noteSourceList.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					commitSampleChanges(oldValue, false);
					updateSamplePane();
					if (updateLibraryCallback != null) updateLibraryCallback.run();
				});

		DragSupport.installAudioFileDragSource(noteSourceList,
				this::resolveNoteSourceDragPayload, () -> false);

		if (addTreeSourceButton != null) {
			addTreeSourceButton.setOnAction(event -> addTreeSource());
		}
		if (removeNotesButton != null) {
			removeNotesButton.setOnAction(event -> removeSamples());
		}

		if (channelSelection != null) {
			// JavaFX reuses cells. Empty cells must reset both text and style, or they keep a
			// previous channel's colour.
			channelSelection.setCellFactory(lv -> new ListCell<>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(empty || item == null ? null : item);
					setStyle(empty || item == null ? "" : ColorManager.getChannelRowStyle(item));
				}
			});
			channelSelection.setButtonCell(new ListCell<>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(empty || item == null ? null : item);
					setStyle(empty || item == null ? "" : ColorManager.getChannelRowStyle(item));
				}
			});

			// This listener is index-based. Index n in the combo is the n-th scene channel name
			// filled in by updateChannels, and the category's channel list is replaced by that
			// single index. updateTable clears the list, which drops the selection, so the
			// category is selected again afterwards. The re-selection refills the pane with the
			// same index, so this listener does not fire again.
			channelSelection.getSelectionModel().selectedIndexProperty()
					.addListener((observable, oldValue, newValue) -> {
						if (newValue != null && newValue.intValue() >= 0) {
							AudioCategory c = getSelectedCategory();
							if (c != null) {
								List<Integer> channels = c.getChannels();
								if (channels == null) {
									channels = new ArrayList<>();
									c.setChannels(channels);
								}
								channels.clear();
								channels.add(newValue.intValue());
								updateTable();
								setSelectedCategory(c);
							}
						}
					});
		}

		// The shown text is turned back into a value with ratios.getRatio. When updateCategoryPane
		// sets this combo from the category, any change in the shown text also runs this listener,
		// so getText and getRatio must map back to the same value.
		if (minScaleSelection != null) {
			minScaleSelection.setItems(ratios.textValues());
			minScaleSelection.getSelectionModel().selectedItemProperty()
					.addListener((observable, oldValue, newValue) -> {
						if (newValue != null) {
							AudioCategory c = getSelectedCategory();
							if (c != null) {
								c.setMinScale(ratios.getRatio(newValue));
								updateTable();
								setSelectedCategory(c);
							}
						}
					});
		}

		if (maxScaleSelection != null) {
			maxScaleSelection.setItems(ratios.textValues());
			maxScaleSelection.getSelectionModel().selectedItemProperty()
					.addListener((observable, oldValue, newValue) -> {
						if (newValue != null) {
							AudioCategory c = getSelectedCategory();
							if (c != null) {
								c.setMaxScale(ratios.getRatio(newValue));
								updateTable();
								setSelectedCategory(c);
							}
						}
					});
		}

		if (maxScaleTraversalDepthSelection != null) {
			// The depth choices are the integers 1 through 9 inclusive.
			IntStream.rangeClosed(1, 9).forEach(maxScaleTraversalDepthSelection.getItems()::add);
			maxScaleTraversalDepthSelection.getSelectionModel().selectedItemProperty()
					.addListener((observable, oldValue, newValue) -> {
						if (newValue != null) {
							AudioCategory c = getSelectedCategory();
							if (c != null) {
								c.setMaxScaleTraversalDepth(newValue);
								updateTable();
								setSelectedCategory(c);
							}
						}
					});
		}

		if (melodicBox != null) {
			melodicBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				AudioCategory c = getSelectedCategory();
				if (c != null) {
					c.setMelodic(newValue);
					setSelectedCategory(c);
				}
			});
		}

		if (seedBox != null) {
			seedBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				AudioCategory c = getSelectedCategory();
				if (c != null) {
					c.setSeed(newValue);
					setSelectedCategory(c);
				}
			});
		}

		if (biasSlider != null) {
			// Maps the slider value v to v / 50 - 1, and updateCategoryPane applies the inverse,
			// (bias + 1) * 50. For example, bias 0.2 gives slider value 60, and 60 / 50 - 1 gives
			// 0.2 back. Slider values 0, 50 and 100 map to -1, 0 and 1.
			biasSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
				AudioCategory c = getSelectedCategory();
				if (c != null) {
					c.setBias(newValue.doubleValue() / 50 - 1.0);
					setSelectedCategory(c);
				}
			});
		}
	}

	/**
	 * Only NAME and PATH are offered as filter targets. Both combos show readableName text and
	 * parse it back with fromReadableName.
	 */
	protected void initFilters() {
		if (filterOnSelection == null) return;

		filterOnSelection.getItems().addAll(List.of(
				FileWaveDataProviderFilter.FilterOn.NAME,
				FileWaveDataProviderFilter.FilterOn.PATH
		));
		filterOnSelection.setConverter(new StringConverter<>() {
			@Override
			public String toString(FileWaveDataProviderFilter.FilterOn filterOn) {
				return filterOn == null ? "" : filterOn.readableName();
			}

			@Override
			public FileWaveDataProviderFilter.FilterOn fromString(String string) {
				return FileWaveDataProviderFilter.FilterOn.fromReadableName(string);
			}
		});
		// Only the first filter of the selected tree source is edited. Sources with no filters are
		// left unchanged. The source is not refreshed here; applyFilter does that.
		filterOnSelection.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					if (newValue != null) {
						TreeNoteSource source = getSelectedFilter();
						if (source != null && source.getFilters().size() > 0) {
							source.getFilters().get(0).setFilterOn(newValue);
						}
					}
				});

		if (filterTypeSelection != null) {
			filterTypeSelection.getItems().addAll(List.of(
					FileWaveDataProviderFilter.FilterType.EQUALS,
					FileWaveDataProviderFilter.FilterType.EQUALS_IGNORE_CASE,
					FileWaveDataProviderFilter.FilterType.STARTS_WITH,
					FileWaveDataProviderFilter.FilterType.ENDS_WITH,
					FileWaveDataProviderFilter.FilterType.CONTAINS,
					FileWaveDataProviderFilter.FilterType.CONTAINS_IGNORE_CASE
			));
			filterTypeSelection.setConverter(new StringConverter<>() {
				@Override
				public String toString(FileWaveDataProviderFilter.FilterType filterType) {
					return filterType == null ? "" : filterType.readableName();
				}

				@Override
				public FileWaveDataProviderFilter.FilterType fromString(String string) {
					return FileWaveDataProviderFilter.FilterType.fromReadableName(string);
				}
			});
			filterTypeSelection.getSelectionModel().selectedItemProperty()
					.addListener((observable, oldValue, newValue) -> {
						if (newValue != null) {
							TreeNoteSource source = getSelectedFilter();
							if (source != null && source.getFilters().size() > 0) {
								source.getFilters().get(0).setFilterType(newValue);
							}
						}
					});
		}

		if (applyFilterButton != null) {
			applyFilterButton.setOnAction(event -> applyFilter());
		}
		if (filterTextField != null) {
			// Registered without a callback, so the text takes effect only when applyFilter reads
			// it.
			FXApp.registerTextField(filterTextField);
		}
	}

	protected void initSampleSettings() {
		if (samplePitchSelection != null) {
			samplePitchSelection.getItems().addAll(SceneSettingsController.getNotes());
			// Both file and tree sources accept a root note parsed from the note name.
			samplePitchSelection.getSelectionModel().selectedItemProperty()
					.addListener((observable, oldValue, newValue) -> {
						if (newValue != null) {
							NoteAudioSource source = getSelectedSource();
							if (source instanceof FileNoteSource) {
								((FileNoteSource) source).setRoot(SceneSettingsController.forString(newValue));
								setSelectedSource(source);
							} else if (source instanceof TreeNoteSource) {
								((TreeNoteSource) source).setRoot(SceneSettingsController.forString(newValue));
								setSelectedSource(source);
							}
						}
					});
		}

		if (sampleBpmField != null) {
			// The BPM is committed when the text field is committed, and the same source is then
			// selected again.
			FXApp.registerTextField(sampleBpmField, () -> commitSampleChanges(getSelectedSource(), true));
		}

		if (sampleForwardBox != null) {
			sampleForwardBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue != null) {
					NoteAudioSource source = getSelectedSource();
					if (source instanceof TreeNoteSource) {
						((TreeNoteSource) source).setForwardPlayback(newValue);
						setSelectedSource(source);
					}
				}
			});
		}

		if (sampleReverseBox != null) {
			sampleReverseBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue != null) {
					NoteAudioSource source = getSelectedSource();
					if (source instanceof TreeNoteSource) {
						((TreeNoteSource) source).setReversePlayback(newValue);
						setSelectedSource(source);
					}
				}
			});
		}

		if (sampleSynthBox != null) {
			sampleSynthBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue != null) {
					NoteAudioSource source = getSelectedSource();
					if (source instanceof TreeNoteSource) {
						((TreeNoteSource) source).setUseSynthesizer(newValue);
						setSelectedSource(source);
					}
				}
			});
		}

		if (splitDurationSelection != null) {
			// The NO_SPLIT entry comes first and maps to a null split duration. Every other entry
			// is ratio text from textValues(0.125, 16), converted back through getRatio.
			splitDurationSelection.getItems().add(NO_SPLIT);
			splitDurationSelection.getItems().addAll(ratios.textValues(0.125, 16));
			splitDurationSelection.getSelectionModel().selectedItemProperty()
					.addListener((observable, oldValue, newValue) -> {
						if (newValue != null) {
							NoteAudioSource source = getSelectedSource();
							if (source instanceof TreeNoteSource) {
								if (NO_SPLIT.equals(newValue)) {
									((TreeNoteSource) source).setSplitDurationBeats(null);
								} else {
									((TreeNoteSource) source).setSplitDurationBeats(ratios.getRatio(newValue));
								}
							}
						}
					});
		}
	}

	/**
	 * The category and its choice are added to both the local list and the scene, so the two stay
	 * in step until saveCategories rewrites the scene. New categories start with seed enabled.
	 */
	public void addCategory() {
		AudioCategory category = new AudioCategory("Untitled");
		category.setSeed(true);
		categories.add(category);
		scene.getPatternManager().getChoices().add(category.getChoice());
		setSelectedCategory(category);
		categoriesUpdated();
	}

	/**
	 * Does nothing when no category is selected. Otherwise it removes the category from both the
	 * local list and the scene's choices.
	 */
	public void removeCategory() {
		AudioCategory category = getSelectedCategory();
		if (category == null) return;
		categories.remove(category);
		scene.getPatternManager().getChoices().remove(category.getChoice());
		categoriesUpdated();
	}

	/**
	 * Returns null when no table was injected, and every selection-driven method treats that as
	 * "nothing selected".
	 */
	public AudioCategory getSelectedCategory() {
		if (categoryTable == null) return null;
		return categoryTable.getSelectionModel().getSelectedItem();
	}

	public void setSelectedCategory(AudioCategory c) {
		if (categoryTable != null) {
			categoryTable.getSelectionModel().select(c);
		}
	}

	public NoteAudioChoice getSelectedChoice() {
		AudioCategory c = getSelectedCategory();
		return c != null ? c.getChoice() : null;
	}

	public NoteAudioSource getSelectedSource() {
		if (noteSourceList == null) return null;
		return noteSourceList.getSelectionModel().getSelectedItem();
	}

	public void setSelectedSource(NoteAudioSource s) {
		if (noteSourceList != null) {
			noteSourceList.getSelectionModel().select(s);
		}
	}

	/**
	 * Returns the selected source only when it is a TreeNoteSource, because only tree sources
	 * carry the filters this pane edits.
	 */
	public TreeNoteSource getSelectedFilter() {
		NoteAudioSource source = getSelectedSource();
		return source instanceof TreeNoteSource ? (TreeNoteSource) source : null;
	}

	/**
	 * Reached by a double-click. It selects the item first so that isInScope, under the new scope,
	 * tests resources against that item.
	 */
	private void narrowToCategory(AudioCategory category) {
		setSelectedCategory(category);
		requestScope(LibraryScope.CATEGORY);
	}

	private void narrowToSource(NoteAudioSource source) {
		setSelectedSource(source);
		requestScope(LibraryScope.SOURCE);
	}

	private void requestScope(LibraryScope scope) {
		if (scopes != null) {
			scopes.select(scope);
		}
	}

	/** Returns true if the given resource should be visible under the current scope. */
	public boolean isInScope(String resource) {
		LibraryScope scope = scopes == null ? null : scopes.getScope();
		if (scope == null) return true;

		switch (scope) {
			case CATEGORY:
				NoteAudioChoice choice = getSelectedChoice();
				return choice != null && choice.checkResourceUsed(resource);
			case SOURCE:
				NoteAudioSource source = getSelectedSource();
				return source != null && source.checkResourceUsed(resource);
			case UNCATEGORIZED:
				return !scene.checkResourceUsed(resource);
			case ALL:
			default:
				return true;
		}
	}

	/** Category-table row styled by channel color and wired to narrow on double-click. */
	private class CategoryRow extends TableRow<AudioCategory> {
		CategoryRow() {
			// The handler is built only for its effect of attaching to this row. No reference to
			// it is kept.
			new CellDoubleClickHandler<>(this) {
				@Override
				protected void doubleClicked(AudioCategory item) {
					narrowToCategory(item);
				}
			};
		}

		@Override
		protected void updateItem(AudioCategory item, boolean empty) {
			super.updateItem(item, empty);
			updateRowStyle(item, empty);
		}

		@Override
		public void updateSelected(boolean selected) {
			super.updateSelected(selected);
			updateRowStyle(getItem(), isEmpty());
		}

		private void updateRowStyle(AudioCategory item, boolean empty) {
			if (empty || item == null) {
				setStyle("");
			} else {
				setStyle(ColorManager.getChannelRowStyle(channel(item.getChannels()), isSelected()));
			}
		}
	}

	/** Source-list cell wired to narrow on double-click. */
	private class SourceCell extends ListCell<NoteAudioSource> {
		SourceCell() {
			new CellDoubleClickHandler<>(this) {
				@Override
				protected void doubleClicked(NoteAudioSource item) {
					narrowToSource(item);
				}
			};
		}

		@Override
		protected void updateItem(NoteAudioSource item, boolean empty) {
			super.updateItem(item, empty);
			setText(empty || item == null ? "" : item.getName());
		}
	}

	/**
	 * Does nothing when no category is selected. Otherwise it adds a default tree source to that
	 * category's choice.
	 */
	public void addTreeSource() {
		AudioCategory selected = getSelectedCategory();
		if (selected == null) return;
		addTreeSource(selected.getChoice());
	}

	/**
	 * Create and select a new category, seeded with a tree-backed source built
	 * around the given filter.
	 *
	 * @return The newly created category.
	 */
	public AudioCategory addCategoryWithFilter(FileWaveDataProviderFilter filter) {
		AudioCategory category = new AudioCategory("Untitled");
		category.setSeed(true);
		categories.add(category);
		scene.getPatternManager().getChoices().add(category.getChoice());
		addTreeSource(category.getChoice(), filter);
		setSelectedCategory(category);
		categoriesUpdated();
		return category;
	}

	/**
	 * The default filter matches the name by equality against empty text. The user is expected to
	 * change it in the filter pane before applying.
	 */
	public TreeNoteSource addTreeSource(NoteAudioChoice choice) {
		return addTreeSource(choice, new FileWaveDataProviderFilter(
				FileWaveDataProviderFilter.FilterOn.NAME,
				FileWaveDataProviderFilter.FilterType.EQUALS, ""));
	}

	/**
	 * The source uses the scene tuning and root C1. It reads from the library tree only when a
	 * library was supplied in start. It gets exactly one filter, and the filter pane methods rely
	 * on that through getFilters().get(0).
	 */
	public TreeNoteSource addTreeSource(NoteAudioChoice choice, FileWaveDataProviderFilter filter) {
		TreeNoteSource source = new TreeNoteSource();
		source.setTuning(scene.getTuning());
		source.setRoot(WesternChromatic.C1);
		source.getFilters().add(filter);

		if (audioLibrary != null) {
			source.setTree(audioLibrary.getRoot());
			source.setSynthesizerFactory(audioLibrary::getSynthesizer);
		}

		choice.getSources().add(source);

		// After the tree source is added, the choice's group sources are brought up to date from
		// the library's group library.
		if (audioLibrary != null) {
			SceneGroupSources.addGroupSources(
					choice, audioLibrary.getGroupLibrary(),
					scene == null ? null : scene.getTuning());
		}

		// This refreshes the pane for the selected category, which may not be the choice this
		// source was added to.
		updateCategoryPane();
		return source;
	}

	public void removeSamples() {
		AudioCategory selected = getSelectedCategory();
		if (selected == null || noteSourceList == null) return;
		// Removes every selected item, so a multi-selection removes several sources at once.
		selected.getChoice().getSources().removeAll(noteSourceList.getSelectionModel().getSelectedItems());
		updateCategoryPane();
	}

	protected void applyFilter() {
		TreeNoteSource source = getSelectedFilter();
		if (source == null || filterTextField == null) return;

		// Needs the source to have at least one filter. Sources created by addTreeSource always
		// have one.
		source.getFilters().get(0).setFilter(filterTextField.getText());
		source.refresh();
		updateCategoryPane();
		// updateCategoryPane rebuilds the list items, which can lose the selection, so the
		// filtered source is selected again explicitly.
		noteSourceList.getSelectionModel().select(source);
		if (updateLibraryCallback != null) updateLibraryCallback.run();
	}

	/**
	 * With no selection, the category panes and the source list are hidden. Otherwise every
	 * control is refilled from the category. Setting those controls runs their listeners, which
	 * write the same values back into it.
	 */
	public void updateCategoryPane() {
		AudioCategory selected = getSelectedCategory();
		if (selected == null) {
			if (groupPane != null) groupPane.setVisible(false);
			if (choicePane != null) choicePane.setVisible(false);
			if (samplePane != null) samplePane.setVisible(false);
			if (noteSourceList != null) noteSourceList.setVisible(false);
			return;
		}

		// Take the first channel only
		int channel = (selected.getChannels() == null || selected.getChannels().isEmpty()) ? -1 : selected.getChannels().get(0);

		if (noteSourceList != null) {
			noteSourceList.getItems().clear();
			noteSourceList.getItems().addAll(selected.getSources());

			// The first source is selected automatically only if the rebuilt list is not empty and
			// has no selection, so the sample pane has something to show.
			if (!selected.getSources().isEmpty() && noteSourceList.getSelectionModel().getSelectedItem() == null) {
				noteSourceList.getSelectionModel().select(0);
			}
		}

		if (nameField != null) nameField.setText(selected.getName());
		if (channelSelection != null) channelSelection.getSelectionModel().select(channel);
		if (minScaleSelection != null) minScaleSelection.setValue(ratios.getText(selected.getMinScale()));
		if (maxScaleSelection != null) maxScaleSelection.setValue(ratios.getText(selected.getMaxScale()));
		if (melodicBox != null) melodicBox.setSelected(selected.isMelodic());
		if (maxScaleTraversalDepthSelection != null) maxScaleTraversalDepthSelection.setValue(selected.getMaxScaleTraversalDepth());
		if (seedBox != null) seedBox.setSelected(selected.isSeed());
		// Inverse of the slider listener's mapping. For example, bias -1 puts the slider at 0.
		if (biasSlider != null) biasSlider.setValue((selected.getBias() + 1) * 50.0);

		if (groupPane != null) groupPane.setVisible(true);
		if (choicePane != null) choicePane.setVisible(true);
		if (noteSourceList != null) noteSourceList.setVisible(true);
		expandSettingsIfCollapsed();

		if (channelSelectionListener != null) channelSelectionListener.accept(channel);

		updateFilterPane();
	}

	// Expand the first category-settings pane when all are collapsed
	private void expandSettingsIfCollapsed() {
		if (settingsAccordion == null || settingsAccordion.getPanes().isEmpty()) return;

		boolean anyExpanded = settingsAccordion.getPanes().stream().anyMatch(TitledPane::isExpanded);
		if (!anyExpanded) {
			settingsAccordion.getPanes().get(0).setExpanded(true);
		}
	}

	public void updateSamplePane() {
		NoteAudioSource selected = getSelectedSource();
		if (selected == null) {
			if (samplePane != null) samplePane.setVisible(false);
			return;
		}

		if (sampleField != null) sampleField.setText(AudioLibraryUI.shortName(selected.getOrigin()));

		// File sources show only the pitch setting. Tree sources show pitch, split, BPM and
		// playback options. Any other source type hides them all.
		if (selected instanceof FileNoteSource fileSource) {
			showFileNoteSourceSettings(fileSource);
		} else if (selected instanceof TreeNoteSource treeSource) {
			showTreeNoteSourceSettings(treeSource);
		} else {
			hideAllSampleSettings();
		}

		if (samplePane != null) samplePane.setVisible(true);
		updateFilterPane();
	}

	private void showFileNoteSourceSettings(FileNoteSource fileSource) {
		if (sampleLabel != null) sampleLabel.setVisible(false);
		if (sampleField != null) sampleField.setVisible(false);

		if (sampleBpmLabel != null) sampleBpmLabel.setVisible(false);
		if (sampleBpmField != null) sampleBpmField.setVisible(false);
		if (sampleForwardBox != null) sampleForwardBox.setVisible(false);
		if (sampleReverseBox != null) sampleReverseBox.setVisible(false);
		if (sampleSynthBox != null) sampleSynthBox.setVisible(false);

		if (splitDurationLabel != null) splitDurationLabel.setVisible(false);
		if (splitDurationSelection != null) splitDurationSelection.setVisible(false);

		if (samplePitchLabel != null) samplePitchLabel.setVisible(true);
		if (samplePitchSelection != null) {
			samplePitchSelection.setVisible(true);
			// The root is cast to WesternChromatic, so a root of another type would throw a
			// ClassCastException here.
			samplePitchSelection.getSelectionModel().select(SceneSettingsController.toString((WesternChromatic) fileSource.getRoot()));
		}
	}

	private void showTreeNoteSourceSettings(TreeNoteSource treeSource) {
		if (sampleLabel != null) sampleLabel.setVisible(false);
		if (sampleField != null) sampleField.setVisible(false);

		if (samplePitchLabel != null) samplePitchLabel.setVisible(true);
		if (samplePitchSelection != null) samplePitchSelection.setVisible(true);
		if (splitDurationLabel != null) splitDurationLabel.setVisible(true);
		if (splitDurationSelection != null) splitDurationSelection.setVisible(true);
		if (sampleBpmLabel != null) sampleBpmLabel.setVisible(true);
		if (sampleBpmField != null) sampleBpmField.setVisible(true);
		if (sampleForwardBox != null) sampleForwardBox.setVisible(true);
		if (sampleReverseBox != null) sampleReverseBox.setVisible(true);
		// Show play-via-synthesizer only when resynthesis is enabled or the source already uses it
		if (sampleSynthBox != null) sampleSynthBox.setVisible(resynthEnabled || treeSource.isUseSynthesizer());

		// A null BPM is shown as an empty field. commitSampleChanges turns an empty field back
		// into null.
		if (sampleBpmField != null) sampleBpmField.setText(treeSource.getBpm() == null ? "" : String.valueOf(treeSource.getBpm()));
		if (sampleForwardBox != null) sampleForwardBox.setSelected(treeSource.isForwardPlayback());
		if (sampleReverseBox != null) sampleReverseBox.setSelected(treeSource.isReversePlayback());
		if (sampleSynthBox != null) sampleSynthBox.setSelected(treeSource.isUseSynthesizer());

		if (samplePitchSelection != null) {
			samplePitchSelection.getSelectionModel().select(SceneSettingsController.toString((WesternChromatic) treeSource.getRoot()));
		}

		if (splitDurationSelection != null) {
			// A null split duration selects the NO_SPLIT entry. Otherwise the ratio text of the
			// stored value is selected.
			splitDurationSelection.getSelectionModel().select(
					treeSource.getSplitDurationBeats() == null ? NO_SPLIT :
					ratios.getText(treeSource.getSplitDurationBeats()));
		}
	}

	private void hideAllSampleSettings() {
		if (sampleLabel != null) sampleLabel.setVisible(false);
		if (sampleField != null) sampleField.setVisible(false);
		if (samplePitchLabel != null) samplePitchLabel.setVisible(false);
		if (samplePitchSelection != null) samplePitchSelection.setVisible(false);
		if (sampleBpmLabel != null) sampleBpmLabel.setVisible(false);
		if (sampleBpmField != null) sampleBpmField.setVisible(false);
		if (sampleForwardBox != null) sampleForwardBox.setVisible(false);
		if (sampleReverseBox != null) sampleReverseBox.setVisible(false);
		if (sampleSynthBox != null) sampleSynthBox.setVisible(false);
		if (splitDurationLabel != null) splitDurationLabel.setVisible(false);
		if (splitDurationSelection != null) splitDurationSelection.setVisible(false);
	}

	/**
	 * Shows the first filter of the selected tree source and hides the pane for any other source.
	 * Like applyFilter, it needs getFilters() to be non-empty.
	 */
	protected void updateFilterPane() {
		TreeNoteSource source = getSelectedFilter();
		if (source == null) {
			if (filterPane != null) filterPane.setVisible(false);
			return;
		}

		if (filterOnSelection != null) filterOnSelection.getSelectionModel().select(source.getFilters().get(0).getFilterOn());
		if (filterTypeSelection != null) filterTypeSelection.getSelectionModel().select(source.getFilters().get(0).getFilterType());
		if (filterTextField != null) filterTextField.setText(source.getFilters().get(0).getFilter());
		if (filterPane != null) filterPane.setVisible(true);
	}

	public void updateTable() {
		// Re-adding the same items makes the table redraw its cells, so edited names and channels
		// appear. The clear also drops the selection, which is why callers select the category
		// again afterwards.
		List<AudioCategory> temp = new ArrayList<>(categories);
		categories.clear();
		categories.addAll(temp);
	}

	public void updateChannels() {
		// Does nothing before start has set the scene. The combo's item index equals the channel
		// number stored in categories.
		if (channelSelection == null || scene == null) return;

		channelSelection.getItems().clear();
		channelSelection.getItems().addAll(scene.getChannelNames());
	}

	protected void commitName() {
		commitName(getSelectedCategory(), true);
	}

	/**
	 * When called from a selection change, updateTable is false, so the table list is not cleared
	 * while its selection is changing. When called from the name field, the table is refreshed and
	 * the category selected again, because the refresh drops the selection.
	 */
	protected void commitName(AudioCategory category, boolean updateTable) {
		if (category == null || nameField == null) return;
		String newName = nameField.getText();
		category.setName(newName);
		if (updateTable) updateTable();
		categoriesUpdated();
		if (updateTable) categoryTable.getSelectionModel().select(category);
	}

	/**
	 * Only tree sources are changed. For example, "120" stores 120.0, blank text stores null, and
	 * text that does not parse leaves the previous BPM in place.
	 */
	public void commitSampleChanges(NoteAudioSource source, boolean select) {
		if (source instanceof TreeNoteSource treeSource && sampleBpmField != null) {
			try {
				String bpm = sampleBpmField.getText();
				treeSource.setBpm(bpm == null || bpm.strip().length() <= 0 ? null : Double.parseDouble(bpm));
			} catch (NumberFormatException e) { }

			if (select) {
				setSelectedSource(source);
			}
		}
	}

	protected void categoriesUpdated() {
		// The scene change handler is notified before the choice callback.
		if (changeHandler != null && changeHandler.getAudioChoicesUpdated() != null) {
			changeHandler.getAudioChoicesUpdated().run();
		}

		if (choiceCallback != null)
			choiceCallback.run();
	}

	/**
	 * Resolves the first channel index to a scene channel name. Null or empty lists, negative
	 * indexes, indexes past the end and a missing scene all give "". For example, [2] with names
	 * [a, b, c] gives "c", and [5] gives "".
	 */
	protected String channel(List<Integer> channels) {
		if (channels == null || channels.isEmpty()) {
			return "";
		} else if (channels.get(0) < 0) {
			return "";
		} else if (scene != null && scene.getChannelNames().size() > channels.get(0)) {
			return scene.getChannelNames().get(channels.get(0));
		} else {
			return "";
		}
	}

	/**
	 * Returns the live list that backs the table, not a copy.
	 */
	public ObservableList<AudioCategory> getCategories() {
		return categories;
	}

	public void setChoiceCallback(Runnable choiceCallback) {
		this.choiceCallback = choiceCallback;
	}

	public void setCategorySelectionListener(Consumer<AudioCategory> listener) {
		this.categorySelectionListener = listener;
	}

	public void setScopes(LibraryScopeGroup scopes) { this.scopes = scopes; }

	public void setSceneChangeHandler(AudioSceneChangeHandler changeHandler) { this.changeHandler = changeHandler; }

	public void setChannelSelectionListener(IntConsumer channelSelectionListener) {
		this.channelSelectionListener = channelSelectionListener;
	}

	/**
	 * These accessors allow controls to be supplied without FXML. Listeners are attached only in
	 * initialize, so a control replaced after that has no listeners from this class.
	 */
	public TableView<AudioCategory> getCategoryTable() {
		return categoryTable;
	}

	public void setCategoryTable(TableView<AudioCategory> categoryTable) {
		this.categoryTable = categoryTable;
	}

	/**
	 * Sets the same field as setCategoryTable.
	 */
	public void setChoiceTable(TableView<AudioCategory> choiceTable) {
		this.categoryTable = choiceTable;
	}

	public Button getAddChoiceButton() {
		return addChoiceButton;
	}

	public void setAddChoiceButton(Button addChoiceButton) {
		this.addChoiceButton = addChoiceButton;
	}

	public Button getRemoveChoiceButton() {
		return removeChoiceButton;
	}

	public void setRemoveChoiceButton(Button removeChoiceButton) {
		this.removeChoiceButton = removeChoiceButton;
	}

	public HBox getGroupPane() {
		return groupPane;
	}

	public void setGroupPane(HBox groupPane) {
		this.groupPane = groupPane;
	}

	public Accordion getSettingsAccordion() {
		return settingsAccordion;
	}

	public void setSettingsAccordion(Accordion settingsAccordion) {
		this.settingsAccordion = settingsAccordion;
	}

	public VBox getChoicePane() {
		return choicePane;
	}

	public void setChoicePane(VBox choicePane) {
		this.choicePane = choicePane;
	}

	public GridPane getSamplePane() {
		return samplePane;
	}

	public void setSamplePane(GridPane samplePane) {
		this.samplePane = samplePane;
	}

	public GridPane getFilterPane() {
		return filterPane;
	}

	public void setFilterPane(GridPane filterPane) {
		this.filterPane = filterPane;
	}

	public TextField getNameField() {
		return nameField;
	}

	public void setNameField(TextField nameField) {
		this.nameField = nameField;
	}

	public ComboBox<String> getChannelSelection() {
		return channelSelection;
	}

	public void setChannelSelection(ComboBox<String> channelSelection) {
		this.channelSelection = channelSelection;
	}

	public CheckBox getMelodicBox() {
		return melodicBox;
	}

	public void setMelodicBox(CheckBox melodicBox) {
		this.melodicBox = melodicBox;
	}

	public ComboBox<String> getMinScaleSelection() {
		return minScaleSelection;
	}

	public void setMinScaleSelection(ComboBox<String> minScaleSelection) {
		this.minScaleSelection = minScaleSelection;
	}

	public ComboBox<String> getMaxScaleSelection() {
		return maxScaleSelection;
	}

	public void setMaxScaleSelection(ComboBox<String> maxScaleSelection) {
		this.maxScaleSelection = maxScaleSelection;
	}

	public ComboBox<Integer> getMaxScaleTraversalDepthSelection() {
		return maxScaleTraversalDepthSelection;
	}

	public void setMaxScaleTraversalDepthSelection(ComboBox<Integer> maxScaleTraversalDepthSelection) {
		this.maxScaleTraversalDepthSelection = maxScaleTraversalDepthSelection;
	}

	public CheckBox getSeedBox() {
		return seedBox;
	}

	public void setSeedBox(CheckBox seedBox) {
		this.seedBox = seedBox;
	}

	public Slider getBiasSlider() {
		return biasSlider;
	}

	public void setBiasSlider(Slider biasSlider) {
		this.biasSlider = biasSlider;
	}

	public ListView<NoteAudioSource> getNoteSourceList() {
		return noteSourceList;
	}

	public void setNoteSourceList(ListView<NoteAudioSource> noteSourceList) {
		this.noteSourceList = noteSourceList;
	}

	public Button getAddTreeSourceButton() {
		return addTreeSourceButton;
	}

	public void setAddTreeSourceButton(Button addTreeSourceButton) {
		this.addTreeSourceButton = addTreeSourceButton;
	}

	public Button getRemoveNotesButton() {
		return removeNotesButton;
	}

	public void setRemoveNotesButton(Button removeNotesButton) {
		this.removeNotesButton = removeNotesButton;
	}

	public ComboBox<FileWaveDataProviderFilter.FilterOn> getFilterOnSelection() {
		return filterOnSelection;
	}

	public void setFilterOnSelection(ComboBox<FileWaveDataProviderFilter.FilterOn> filterOnSelection) {
		this.filterOnSelection = filterOnSelection;
	}

	public ComboBox<FileWaveDataProviderFilter.FilterType> getFilterTypeSelection() {
		return filterTypeSelection;
	}

	public void setFilterTypeSelection(ComboBox<FileWaveDataProviderFilter.FilterType> filterTypeSelection) {
		this.filterTypeSelection = filterTypeSelection;
	}

	public TextField getFilterTextField() {
		return filterTextField;
	}

	public void setFilterTextField(TextField filterTextField) {
		this.filterTextField = filterTextField;
	}

	public Button getApplyFilterButton() {
		return applyFilterButton;
	}

	public void setApplyFilterButton(Button applyFilterButton) {
		this.applyFilterButton = applyFilterButton;
	}

	public Label getSampleLabel() {
		return sampleLabel;
	}

	public void setSampleLabel(Label sampleLabel) {
		this.sampleLabel = sampleLabel;
	}

	public TextField getSampleField() {
		return sampleField;
	}

	public void setSampleField(TextField sampleField) {
		this.sampleField = sampleField;
	}

	public Label getSamplePitchLabel() {
		return samplePitchLabel;
	}

	public void setSamplePitchLabel(Label samplePitchLabel) {
		this.samplePitchLabel = samplePitchLabel;
	}

	public ComboBox<String> getSamplePitchSelection() {
		return samplePitchSelection;
	}

	public void setSamplePitchSelection(ComboBox<String> samplePitchSelection) {
		this.samplePitchSelection = samplePitchSelection;
	}

	public Label getSampleBpmLabel() {
		return sampleBpmLabel;
	}

	public void setSampleBpmLabel(Label sampleBpmLabel) {
		this.sampleBpmLabel = sampleBpmLabel;
	}

	public TextField getSampleBpmField() {
		return sampleBpmField;
	}

	public void setSampleBpmField(TextField sampleBpmField) {
		this.sampleBpmField = sampleBpmField;
	}

	public CheckBox getSampleForwardBox() {
		return sampleForwardBox;
	}

	public void setSampleForwardBox(CheckBox sampleForwardBox) {
		this.sampleForwardBox = sampleForwardBox;
	}

	public CheckBox getSampleReverseBox() {
		return sampleReverseBox;
	}

	public void setSampleReverseBox(CheckBox sampleReverseBox) {
		this.sampleReverseBox = sampleReverseBox;
	}

	public CheckBox getSampleSynthBox() {
		return sampleSynthBox;
	}

	public void setSampleSynthBox(CheckBox sampleSynthBox) {
		this.sampleSynthBox = sampleSynthBox;
	}

	public Label getSplitDurationLabel() {
		return splitDurationLabel;
	}

	public void setSplitDurationLabel(Label splitDurationLabel) {
		this.splitDurationLabel = splitDurationLabel;
	}

	public ComboBox<String> getSplitDurationSelection() {
		return splitDurationSelection;
	}

	public void setSplitDurationSelection(ComboBox<String> splitDurationSelection) {
		this.splitDurationSelection = splitDurationSelection;
	}

	public void setRenderCache(RenderOnSelectionCache<Object> renderCache) { this.renderCache = renderCache; }

	public RenderOnSelectionCache<Object> getRenderCache() { return renderCache; }

	// Resolve the selected source to a drag payload: an existing file for file
	// sources, the origin for tree sources, otherwise an empty payload.
	private DragSupport.AudioFilePayload resolveNoteSourceDragPayload() {
		if (noteSourceList == null) {
			return DragSupport.AudioFilePayload.EMPTY;
		}
		NoteAudioSource source = noteSourceList.getSelectionModel().getSelectedItem();
		if (source == null) {
			return DragSupport.AudioFilePayload.EMPTY;
		}
		if (source instanceof FileNoteSource fileSource) {
			String origin = fileSource.getOrigin();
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
			String origin = treeSource.getOrigin();
			if (origin == null || origin.isBlank()) {
				return DragSupport.AudioFilePayload.EMPTY;
			}
			return new DragSupport.AudioFilePayload(List.of(), origin);
		}
		return DragSupport.AudioFilePayload.EMPTY;
	}

	/**
	 * The display text for "no split duration". It must not equal any ratio text, or that ratio
	 * could not be chosen.
	 */
	protected static final String NO_SPLIT = "Don't split";
	/**
	 * Shared by all instances. It is read only when tree-source settings are shown, so a change
	 * takes effect the next time a source is displayed.
	 */
	public static boolean resynthEnabled = false;
}
