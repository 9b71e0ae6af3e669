/*
 * Drives the generative-audio panel: it edits the selected AudioModel's settings and reference
 * conditions, starts generations on a background thread, and lists the outputs that library holds
 * for that model. start wires the AudioModelManager, its progress bars and a filtered view of the
 * library's model outputs, while initialize installs list cells, menus, drag sources and drop
 * targets. bindToModel is the entry point for changing models: it commits pending text to the old
 * model, re-filters the outputs and refreshes the settings pane through prepareModel and
 * updateModelPane. Both lists share one PlaybackSelectionRouter, so only one of them is the active
 * playback source at a time. The Creative sound-engine weights and the generation assets are
 * downloaded on demand behind a confirmation.
 */
package com.galbenia.audio.generative.ui;

import com.galbenia.audio.ml.ChannelTrackMapping;
import com.galbenia.audio.ml.SkyTntAccompanimentGenerator;
import com.galbenia.audio.ml.SkyTntMidiContinuationAdapter;
import com.galbenia.audio.ml.SkyTntWeights;
import com.galbenia.audio.pattern.ui.LibraryController;
import com.galbenia.audio.sculpting.DrawingCanvas;
import com.galbenia.audio.sculpting.MediaBrushMerge;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.DragSupport;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.audio.ui.PlaybackSelectionRouter;
import com.galbenia.audio.ui.RatioStrings;
import com.galbenia.audio.ui.RenderOnSelectionCache;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.CellDoubleClickHandler;
import com.galbenia.ui.FXApp;
import com.galbenia.ui.FXController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.notes.NoteAudioProvider;
import org.galbenia.persist.assets.Asset;
import org.galbenia.persist.assets.AssetGroup;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SoundDataListener;
import org.galbenia.spatial.series.AudioModelOutput;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.generate.AudioModel;
import org.galbenia.studio.midi.SkyTntMidi;

/**
 * Helpers such as confirm, displayError, displayName, formatBytes, recordError, log and warn are
 * not declared here, so they come from the implemented FXController and LibraryFeatures
 * interfaces.
 */
public class AudioModelController implements FXController, LibraryFeatures {
	/**
	 * Key under the user preferences node for this package; it stores the Generate count slider so
	 * the chosen count survives restarts.
	 */
	private static final String GENERATE_COUNT_KEY = "generateCount";

	@FXML
	private Button addModelButton;

	@FXML
	private Button removeModelButton;

	@FXML
	private VBox modelSettingsPane;

	@FXML
	private TextField modelNameField;

	@FXML
	private TextArea modelConditionsArea;

	@FXML
	private Pane modelConditionsListPane;

	@FXML
	private ListView<String> modelConditionsList;

	@FXML
	private Button addModelConditionButton;

	@FXML
	private Button removeModelConditionButton;

	@FXML
	private RadioButton modelSampleChoice;

	@FXML
	private RadioButton modelPatternChoice;

	@FXML
	private RadioButton lowCreativityChoice;

	@FXML
	private RadioButton mediumCreativityChoice;

	@FXML
	private RadioButton highCreativityChoice;

	@FXML
	private Slider modelDurationSlider;

	@FXML
	private Label modelDurationLabel;

	/**
	 * Shared "Add" item rebuilt by updateAddConditionItem before each use; the reference list's
	 * own context menu copies its text and disabled state.
	 */
	private MenuItem addConditionItem;

	/** The single sound candidate for an audio condition, as selected in the library. */
	private FileWaveDataProvider audioConditionCandidate;

	@FXML
	private RadioButton randomModelGenerateChoice;

	@FXML
	private RadioButton similarModelGenerateChoice;

	@FXML
	private Slider modelGenerateCountSlider;

	@FXML
	private Button modelGenerateButton;

	@FXML
	private ProgressBar modelGenerationProgressBar;

	@FXML
	private ProgressBar modelGenerationStepProgressBar;

	@FXML
	private ListView<AudioModelOutput> modelPatternColumn1;
	/**
	 * Filtered view over the library's model outputs using isOutputOfSelectedModel; it stays null
	 * until start runs, which clearOutputs and the Clear button allow for.
	 */
	private FilteredList<AudioModelOutput> categoryOutputs;

	@FXML
	private Button saveModelPatternButton;

	@FXML
	private Button removeModelPatternButton;

	@FXML
	private Button clearModelPatternsButton;

	private AudioScene<?> scene;
	private LibraryController library;
	private AudioModelManager modelManager;
	/**
	 * Created once per controller and handed both to the AudioModelManager and to callers of
	 * getMediaBrushMerge, so they all use the same instance.
	 */
	private final MediaBrushMerge mediaBrushMerge = new MediaBrushMerge();

	private AudioModel selectedModel;
	/**
	 * Non-null while a generation is in progress; attemptGenerate refuses to start another and
	 * updateGenerationState disables the Generate button while it is set.
	 */
	private Thread generationThread;
	/**
	 * Built lazily by getAccompanimentGenerator and then reused for every later call.
	 */
	private SkyTntAccompanimentGenerator accompanimentGenerator;

	/**
	 * Prepares generated outputs on selection, so dragging them out of the list can use
	 * the prepared file.
	 */
	private RenderOnSelectionCache<Object> renderCache;

	/**
	 * Defaults to a supplier returning null, so captureDrawingAsCondition and
	 * clearDrawingCondition never have to check the supplier itself for null.
	 */
	private Supplier<DrawingCanvas> drawingSource = () -> null;
	/**
	 * Set together by captureDrawingAsCondition and cleared together by cleanupDrawingCondition;
	 * the model is kept so the condition is removed from the model that got it, even if a
	 * different model was bound in the meantime.
	 */
	private String currentDrawingConditionId;
	private AudioModel drawingConditionModel;
	private java.util.function.Consumer<AudioModel> modelChangeListener;

	/** Routes the single active playback selection shared by the generated-output and reference lists. */
	private final PlaybackSelectionRouter playbackRouter = new PlaybackSelectionRouter();
	/**
	 * Built in initPlayback, which initialize runs before the cell factories that hand these
	 * sources to PlayOnDoubleClick.
	 */
	private RoutedList<AudioModelOutput> generatedPlayback;
	private RoutedList<String> referencePlayback;

	/**
	 * Only the first successful call uses weightsPath; after that the cached generator is returned
	 * whatever path is passed. A missing directory or an IOException leaves the field null, so a
	 * later call tries again.
	 */
	public SkyTntAccompanimentGenerator getAccompanimentGenerator(String weightsPath) {
		if (accompanimentGenerator == null) {
			// Fail fast on a missing weights directory.
			File weightsDir = new File(weightsPath);
			if (!weightsDir.isDirectory()) {
				throw new IllegalStateException(
						"The Creative sound engine files were not found at " + weightsPath + ".");
			}
			try {
				SkyTntMidi model = new SkyTntMidi(weightsPath);
				accompanimentGenerator = new SkyTntAccompanimentGenerator(
						new SkyTntMidiContinuationAdapter(model),
						ChannelTrackMapping.defaultMapping());
			} catch (IOException e) {
				throw new IllegalStateException("Unable to load the Creative sound engine from " + weightsPath, e);
			}
		}

		return accompanimentGenerator;
	}

	@Override
	public javafx.scene.layout.Pane getTop() {
		return null;
	}

	/**
	 * Prepares the Creative sound-engine (SkyTnt) files for use, downloading them if
	 * they are not yet present, and then hands off the local directory to {@code onReady}.
	 *
	 * <p>If a weights override is set or the files are already present, {@code onReady} is
	 * invoked at once on a background thread. Otherwise the files are downloaded behind a
	 * confirmation naming the size; the {@code onProgress} consumer is driven during the
	 * download ({@code -1} indicating an indeterminate state, {@code 1} on failure).
	 * </p>
	 *
	 * @param onProgress called with progress in {@code [0, 1]}, or {@code -1} when
	 *                   indeterminate
	 * @param onReady    called on a background thread with the local model directory
	 *                   once the files are available
	 */
	public void confirmSkyTntDownload(DoubleConsumer onProgress, Consumer<String> onReady) {
		// A weights override skips the asset library, the confirmation and the download; onReady
		// still runs on a new thread, matching the other success paths.
		String override = SkyTntWeights.override();
		if (override != null) {
			new Thread(() -> onReady.accept(override), "skytnt-load").start();
			return;
		}

		// getSkyTntAssets yields an Optional; an absent group means there is nothing to load or
		// download, so the user is told and onReady is never called.
		AssetGroup group = (AssetGroup) library.getLibrary().getSkyTntAssets().orElse(null);
		if (group == null) {
			displayError("Rings could not find the Creative sound engine.\n"
					+ "Make sure you are connected to the internet and try again.");
			return;
		}

		// The same local directory is passed to onReady whether the files were already loaded or
		// were just downloaded.
		String localDirectory = Asset.getAssetsDirectory("skytnt-midi").toString();
		if (group.isLoaded()) {
			new Thread(() -> onReady.accept(localDirectory), "skytnt-load").start();
			return;
		}

		// The size shown is the group's total size, even when some of its assets are already
		// present.
		String size = formatBytes(group.getTotalSize());
		if (!confirm("Rings needs to download the Creative sound engine (about " + size + ").\n"
				+ "This happens once.")) {
			return;
		}

		// Starts the progress at -1 (indeterminate) until downloadAssets reports the first
		// finished asset.
		onProgress.accept(-1.0);
		AppStatus.setBusy(true);
		// Download and onReady run in order on this one thread, so onReady never sees a partial
		// download. On failure onReady is skipped, busy is cleared, progress jumps to 1 and the
		// error dialog is posted to the FX thread.
		new Thread(() -> {
			try {
				downloadAssets(group, onProgress);
				onReady.accept(localDirectory);
			} catch (Exception e) {
				recordError(e);
				AppStatus.setBusy(false);
				onProgress.accept(1.0);
				Platform.runLater(() -> displayError("Unable to download the Creative sound engine.\n"
						+ e.getMessage()));
			}
		}, "skytnt-download").start();
	}

	/**
	 * Loads every asset in the group, reporting progress as a fraction in {@code [0, 1]}.
	 * Must be called off the FX thread.
	 */
	private void downloadAssets(AssetGroup group, DoubleConsumer onProgress) {
		// Calling getFile on each asset is what loads it; the returned file is not used. With four
		// assets the progress steps are 0.25, 0.5, 0.75 and 1.0, and an empty group reports
		// nothing.
		List<Asset> assets = group.getAllAssets();

		for (int i = 0; i < assets.size(); i++) {
			assets.get(i).getFile();
			onProgress.accept((double) (i + 1) / assets.size());
		}
	}

	/**
	 * Edits to the conditions area are committed with preparation through the no-argument
	 * commitConditions.
	 */
	public void initialize() {
		FXApp.registerTextField(modelConditionsArea, this::commitConditions);

		if (modelSettingsPane == null) {
			// Without an injected settings pane a detached VBox is used, so the setVisible calls
			// in updateModelPane still have a target.
			modelSettingsPane = new VBox();
		}

		modelSettingsPane.setVisible(false);

		// initPlayback must come first: the cell factories installed by initModels and initOutputs
		// pass its routed sources to PlayOnDoubleClick.
		initPlayback();
		initModels();
		initGeneration();
		initOutputs();
	}

	/**
	 * Wires the two lists that play through the playback bay: the generated outputs and the
	 * reference sounds. Each registers as one {@link PlaybackSelectionRouter.Source}, so the
	 * single active selection moves cleanly between them.
	 */
	protected void initPlayback() {
		// Each list's load step routes to its own selection path: generated outputs to
		// selectOutput, reference identifiers to selectReference.
		generatedPlayback = new RoutedList<>(modelPatternColumn1) {
			@Override
			protected CompletionStage<Boolean> load(AudioModelOutput item) {
				return selectOutput(item);
			}
		};
		referencePlayback = new RoutedList<>(modelConditionsList) {
			@Override
			protected CompletionStage<Boolean> load(String item) {
				return selectReference(item);
			}
		};
	}

	/**
	 * A {@link PlaybackSelectionRouter.Source} backed by a {@link ListView}: the list's selection
	 * activates the source, and a single click on the item already selected reselects it.
	 */
	private abstract class RoutedList<T> extends PlaybackSelectionRouter.Source<T> {
		private final ListView<T> list;
		private T pressedSelection;

		private RoutedList(ListView<T> list) {
			super(playbackRouter);
			this.list = list;

			// Any selection change, including clearing to null, activates this source in the
			// shared router, taking over from the other list.
			list.getSelectionModel().selectedItemProperty()
					.addListener((obs, oldValue, newValue) -> activate());

			// A single click that lands on the item already selected reselects it (a double-click
			// is not a single click and is handled by PlayOnDoubleClick).
			list.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> pressedSelection = current());
			list.addEventHandler(MouseEvent.MOUSE_CLICKED, this::clicked);
		}

		/**
		 * Example: with A selected, a click on A leaves both pressedSelection and current() as A,
		 * so reselect fires; a click on B finds A pressed and B current, so only the selection
		 * listener's activate runs. Items are compared by identity.
		 */
		private void clicked(MouseEvent event) {
			T selected = current();
			if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 1
					&& selected != null && selected == pressedSelection) {
				reselect();
			}
		}

		@Override
		protected T current() {
			return list.getSelectionModel().getSelectedItem();
		}
	}

	/** Double-click on a cell plays the routed source (see {@link PlaybackSelectionRouter}). */
	private static final class PlayOnDoubleClick<T> extends CellDoubleClickHandler<T> {
		private final PlaybackSelectionRouter.Source<T> source;

		private PlayOnDoubleClick(IndexedCell<T> cell, PlaybackSelectionRouter.Source<T> source) {
			super(cell);
			this.source = source;
		}

		@Override
		protected void doubleClicked(T item) {
			// The clicked item is ignored; the source plays its own current selection, which the
			// first click of the double-click has already set.
			source.play();
		}
	}

	/**
	 * Until this runs, scene, library, modelManager and categoryOutputs are null, and the duration
	 * listener, prepareModel, generation and most list actions read them.
	 */
	public void start(AudioScene<?> scene, LibraryController library) {
		this.scene = scene;
		this.library = library;

		modelManager = new AudioModelManager(scene, library.getLibrary(), mediaBrushMerge);
		// Each bar hides itself once progress reaches 1.0 and shows again for any lower value,
		// including -1 (indeterminate).
		modelManager.setProgressMonitor(p -> {
			modelGenerationProgressBar.setProgress(p);
			modelGenerationProgressBar.setVisible(p < 1.0);
		});
		modelManager.setStepProgressMonitor(p -> {
			modelGenerationStepProgressBar.setProgress(p);
			modelGenerationStepProgressBar.setVisible(p < 1.0);
		});

		// Busy changes anywhere in the app re-evaluate whether Generate can be pressed.
		AppStatus.addBusyListener(this::updateGenerationState);

		// Track the sound selected in the library as the candidate for "Add".
		SoundDataHub.getCurrent().addListener(SoundDataListener.onSelected(sound -> {
			if (sound == null) {
				audioConditionCandidate = null;
			} else {
				WaveDataProvider provider = sound.toProvider();
				audioConditionCandidate = provider instanceof FileWaveDataProvider
						? (FileWaveDataProvider) provider : null;
			}
		}));

		// The list shows this live filtered view, so outputs added to or removed from the library
		// appear here without further code.
		categoryOutputs = new FilteredList<>(library.getLibrary().getModelOutputs(), this::isOutputOfSelectedModel);
		modelPatternColumn1.setItems(categoryOutputs);
	}

	protected void initModels() {
		modelConditionsArea.setWrapText(true);

		// Reference audio is listed by display name only — the internal identifiers are
		// not user-facing.
		modelConditionsList.setCellFactory(c -> new ListCell<>() {
			{
				// Double-click plays the selected reference.
				new PlayOnDoubleClick<>(this, referencePlayback);
			}

			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);

				if (item == null || empty) {
					setText("");
				} else {
					setText(conditionDisplayName(item));
				}
			}
		});

		// One "Add" action shared by the button and the list's right-click menu. The item is
		// rebuilt on open so it names the reference currently selected in the library, or is
		// disabled with an explanation when there is none or it is already a condition.
		addConditionItem = new MenuItem();
		addConditionItem.setOnAction(e -> addAudioCondition());

		ContextMenu contextMenu = new ContextMenu();
		contextMenu.getItems().add(addConditionItem);
		// Rebuilding the item right before showing means its label and enabled state reflect the
		// library selection at the moment of the click.
		addModelConditionButton.setOnAction(e -> {
			updateAddConditionItem();
			contextMenu.show(addModelConditionButton, Side.BOTTOM, 0, 0);
		});

		// The list's menu has its own item, which copies the shared item's text and disabled state
		// each time the menu opens, so both menus offer the same action.
		ContextMenu listMenu = new ContextMenu();
		MenuItem listAddItem = new MenuItem();
		listAddItem.setOnAction(e -> addAudioCondition());
		listMenu.getItems().add(listAddItem);
		listMenu.setOnShowing(e -> {
			updateAddConditionItem();
			listAddItem.setText(addConditionItem.getText());
			listAddItem.setDisable(addConditionItem.isDisable());
		});
		modelConditionsList.setContextMenu(listMenu);

		// Referenced sounds can also be dropped onto the reference area: an audio file dragged
		// from the library list (`DragSupport.AUDIO_REF`) or dropped from the OS (plain files).
		installReferenceDropTarget(modelConditionsListPane);
		installReferenceDropTarget(modelConditionsList);

		removeModelConditionButton.setOnAction(e -> removeAudioCondition());

		// Dragging the selected reference carries its identifier out to whatever it's dropped on.
		DragSupport.installAudioFileDragSource(
				modelConditionsList, this::resolveModelConditionDragPayload, () -> false);
	}

	/**
	 * Drag payload for the selected referenced sound in the AudioModel conditions list.
	 * <p>
	 * The payload carries no files, only the identifier of the selected reference.
	 */
	private DragSupport.AudioFilePayload resolveModelConditionDragPayload() {
		// With no list, no selection or a blank identifier the drag carries the EMPTY payload.
		String selected =
				modelConditionsList == null
						? null
						: modelConditionsList.getSelectionModel().getSelectedItem();

		if (selected == null || selected.isBlank()) {
			return DragSupport.AudioFilePayload.EMPTY;
		}

		// No files are attached; only the selected identifier travels with the drag.
		return new DragSupport.AudioFilePayload(java.util.List.of(), selected);
	}

	protected void initGeneration() {
		ToggleGroup type = new ToggleGroup();
		modelSampleChoice.setToggleGroup(type);
		modelPatternChoice.setToggleGroup(type);
		// Acts only when the toggle disagrees with the model, so when updateModelPane sets the
		// toggle from the model's own state nothing is written or re-prepared.
		type.selectedToggleProperty().addListener((obs, o, n) -> {
			AudioModel model = getSelectedModel();
			boolean pattern = n == modelPatternChoice;

			if (model != null && n != null && model.isPattern() != pattern) {
				model.setPattern(pattern);
				prepareModel();
				updateModelPane();
			}
		});

		ToggleGroup creativity = new ToggleGroup();
		lowCreativityChoice.setToggleGroup(creativity);
		mediumCreativityChoice.setToggleGroup(creativity);
		highCreativityChoice.setToggleGroup(creativity);
		// Maps low, medium and high to 0.2, 0.4 and 0.6, and only writes on change. A model with
		// no creativity is shown as medium by updateModelPane, and this listener then stores 0.4
		// on it.
		creativity.selectedToggleProperty().addListener((obs, o, n) -> {
			AudioModel model = getSelectedModel();

			if (model != null && n != null) {
				double value = 0.4;

				if (n == lowCreativityChoice) {
					value = 0.2;
				} else if (n == mediumCreativityChoice) {
					value = 0.4;
				} else if (n == highCreativityChoice) {
					value = 0.6;
				}

				if (model.getCreativity() == null || model.getCreativity().doubleValue() != value) {
					model.setCreativity(value);
				}
			}
		});

		Preferences preferences = Preferences.userNodeForPackage(AudioModelController.class);
		// The stored count defaults to the slider's value from the FXML, so the first launch keeps
		// that value.
		modelGenerateCountSlider.setValue(
				preferences.getInt(GENERATE_COUNT_KEY, (int) modelGenerateCountSlider.getValue()));
		modelGenerateButton.setText("Generate " + ((int) modelGenerateCountSlider.getValue()));

		// Every slider move updates the button label and writes the new count to preferences at
		// once.
		modelGenerateCountSlider.valueProperty().addListener((obs, o, n) -> {
			modelGenerateButton.setText("Generate " + n.intValue());
			preferences.putInt(GENERATE_COUNT_KEY, n.intValue());
		});

		modelDurationSlider.valueProperty().addListener((obs, o, n) -> {
			if (n != null && (o == null || n.doubleValue() != o.doubleValue())) {
				AudioModel model = getSelectedModel();
				// The slider works in the scene's time unit while the model stores measures: with
				// a measure duration of 2.0, a slider value of 8.0 gives 4 measures.
				double measures = n.doubleValue() / scene.getMeasureDuration();

				if (model != null && model.getDuration() != measures) {
					model.setDuration(measures);
					// For pattern models prepareModel may round the new duration, so the label is
					// refreshed from the model afterwards rather than from the slider.
					prepareModel();
					modelDurationLabel.setText(displaySelectedDuration());
				}
			}
		});

		modelGenerationProgressBar.setVisible(false);
		modelGenerationStepProgressBar.setVisible(false);

		modelGenerateButton.setOnAction(event -> attemptGenerate());
	}

	protected void initOutputs() {
		// Output cells wrap their text, and a preferred width of 0 lets long names wrap within the
		// list instead of widening it.
		modelPatternColumn1.setCellFactory(c -> new ListCell<>() {
			{
				// Double-click plays the selected generated output.
				new PlayOnDoubleClick<>(this, generatedPlayback);
				setWrapText(true);
				setPrefWidth(0);
			}

			@Override
			protected void updateItem(AudioModelOutput item, boolean empty) {
				super.updateItem(item, empty);

				if (item == null || empty) {
					setText("");
				} else {
					setText(displayName(item));
				}
			}
		});

		// Every 30 seconds the list is refreshed, which re-runs updateItem on visible cells so
		// their text is recomputed from displayName.
		Timeline refreshTimer = new Timeline(new KeyFrame(Duration.seconds(30),
				e -> modelPatternColumn1.refresh()));
		refreshTimer.setCycleCount(Timeline.INDEFINITE);
		refreshTimer.play();

		// Selecting an output registers it with the render cache so a later drag can use the
		// prepared file.
		modelPatternColumn1.getSelectionModel().selectedItemProperty()
				.addListener((o, oldValue, newValue) -> primeOutputRender(newValue));

		DragSupport.installAudioFileDragSource(
				modelPatternColumn1, this::resolveModelOutputDragPayload, () -> false);

		saveModelPatternButton.setOnAction(event -> saveOutput());
		// Each delete requires confirmation.
		removeModelPatternButton.setOnAction(event -> {
			AudioModelOutput selected = getSelectedOutput();
			if (selected != null && confirm("Delete \"" + displayName(selected) + "\"?\n"
					+ "Its file is removed. Add it to the library first to keep it.")) {
				if (renderCache != null) renderCache.invalidate(selected);
				removeOutput();
			}
		});
		clearModelPatternsButton.setOnAction(event -> {
			// Count only what is shown in this list; an empty list needs no confirmation.
			int shown = categoryOutputs == null ? 0 : categoryOutputs.size();
			if (shown != 0 && confirm("Delete all " + shown + " generated sounds in this list?\n"
					+ "Their files are removed. Add any you want to keep to the library first.")) {
				// The whole cache is cleared, since every output shown is about to be removed.
				if (renderCache != null) renderCache.invalidateAll();
				clearOutputs();
			}
		});
	}

	/** Notes a newly-selected generated output with the render cache. */
	private void primeOutputRender(AudioModelOutput item) {
		// Skipped when there is no item, cache or library; resolveModelOutputDragPayload notes the
		// item again when the drag starts.
		if (item == null || renderCache == null || library == null) return;
		renderCache.noteSelected(item, () -> renderForOutputDrag(item));
	}

	/**
	 * Resolves the library file of the output, or {@code null} when there is none or it
	 * does not exist.
	 */
	private File renderForOutputDrag(AudioModelOutput item) {
		// Resolves the output's library file name and returns it only when the file exists, so the
		// cache never receives a path that is missing.
		if (item == null || library == null) return null;
		AudioLibraryUI lib = library.getLibrary();
		if (lib == null) return null;

		String fileName = lib.fileForOutput(item);
		if (fileName == null) return null;
		File f = new File(fileName);
		return f.exists() ? f : null;
	}

	/**
	 * Resolves the drag payload for a generated output: the file from the render cache,
	 * handed off by the library.
	 */
	private DragSupport.AudioFilePayload resolveModelOutputDragPayload() {
		// Each step can fail and yield EMPTY: no selection, no cache or library, no existing
		// prepared file, or a failed hand-off.
		AudioModelOutput item =
				modelPatternColumn1 == null
						? null
						: modelPatternColumn1.getSelectionModel().getSelectedItem();

		if (item == null || renderCache == null || library == null || library.getLibrary() == null) {
			return DragSupport.AudioFilePayload.EMPTY;
		}

		// Noting the item again covers outputs selected while the cache or library was still
		// unset, when primeOutputRender skipped them.
		renderCache.noteSelected(item, () -> renderForOutputDrag(item));
		File temp = renderCache.renderedForDrag(item);
		if (temp == null || !temp.exists()) return DragSupport.AudioFilePayload.EMPTY;

		// The payload carries the copy returned by the library's handOff, not the cached file.
		File copy = library.getLibrary().handOff(temp);
		if (copy == null) return DragSupport.AudioFilePayload.EMPTY;
		return DragSupport.AudioFilePayload.fromFile(copy);
	}

	/**
	 * Binds the outputs list and settings pane to {@code model}. When the model changes, the
	 * text conditions in the area are first committed to the previous model without preparing it.
	 *
	 * @param model the model to bind, or {@code null} to unbind
	 */
	public void bindToModel(AudioModel model) {
		// The commit runs before selectedModel is reassigned, because commitConditions reads the
		// selected model; doing it later would write the old text onto the new model.
		if (selectedModel != model) {
			commitConditions(false);
		}

		this.selectedModel = model;

		if (categoryOutputs != null) {
			// Setting a new method reference makes the filtered list re-test every output against
			// the newly bound model.
			categoryOutputs.setPredicate(this::isOutputOfSelectedModel);
		}

		prepareModel();
		updateModelPane();

		if (modelChangeListener != null) {
			modelChangeListener.accept(model);
		}
	}

	/**
	 * With no model bound, or an output that records no model name, the output is shown; otherwise
	 * names must match exactly.
	 */
	private boolean isOutputOfSelectedModel(AudioModelOutput out) {
		if (selectedModel == null || out.getModelName() == null) {
			return true;
		}

		return out.getModelName().equals(selectedModel.getName());
	}

	public AudioModel getSelectedModel() {
		return selectedModel;
	}

	public LibraryController getLibrary() {
		return library;
	}

	/**
	 * @return the {@link MediaBrushMerge} that carries model-generated media into an instrument stem
	 */
	public MediaBrushMerge getMediaBrushMerge() {
		return mediaBrushMerge;
	}

	/**
	 * The display name of a reference sound identified by its universal library
	 * identifier; resolved on demand against the library.
	 *
	 * @param identifier the universal library identifier of the reference
	 * @return the display name, or the identifier when the library is unavailable
	 */
	public String conditionDisplayName(String identifier) {
		if (library == null) return identifier;
		// The library is queried on every call, so the shown name follows changes in the library.
		return displayName(library.getLibrary().find(identifier));
	}

	public AudioModelOutput getSelectedOutput() {
		return modelPatternColumn1.getSelectionModel().getSelectedItem();
	}

	/**
	 * Sets the source that supplies the hand-drawn canvas, used to capture a drawing as a
	 * transient generation condition.
	 *
	 * @param drawingSource supplier of the current canvas, or {@code null} for none
	 */
	public void setDrawingSource(Supplier<DrawingCanvas> drawingSource) {
		// A null source is stored as a supplier that returns null, keeping the field non-null.
		this.drawingSource = drawingSource == null ? () -> null : drawingSource;
	}

	/**
	 * Sets the observer notified whenever a model is bound.
	 *
	 * @param listener the observer, or {@code null}
	 */
	public void setModelChangeListener(java.util.function.Consumer<AudioModel> listener) {
		this.modelChangeListener = listener;
	}

	/**
	 * Captures the hand-drawn canvas as a transient generation condition for the next
	 * generation, if there is anything meaningful to contribute. Called from
	 * {@link #attemptGenerate()} before the generation thread starts.
	 */
	protected void captureDrawingAsCondition() {
		// The snapshot is added to the library before its identifier is added as a condition, and
		// the identifier and model are recorded so cleanupDrawingCondition can undo it. Because
		// attemptGenerate calls this before its condition check, a usable drawing alone satisfies
		// that check.
		AudioModel model = getSelectedModel();
		DrawingCanvas drawing = drawingSource.get();
		if (model == null || drawing == null) return;
		if (!drawing.isUsableAsCondition()) {
			log("Drawing has no meaningful frequency data, skipping");
			return;
		}

		WaveDetails drawingWave = drawing.snapshot();
		library.getLibrary().getLibrary().include(drawingWave);
		model.addAudioCondition(drawingWave.getIdentifier());
		currentDrawingConditionId = drawingWave.getIdentifier();
		drawingConditionModel = model;
	}

	/**
	 * Removes the transient drawing condition added by {@link #captureDrawingAsCondition()}
	 * from whichever model received it, then clears all drawing-owned state.
	 */
	protected void cleanupDrawingCondition() {
		// Does nothing when no drawing condition is recorded, so it can be called on every exit
		// path of a generation.
		if (currentDrawingConditionId == null) return;
		if (drawingConditionModel != null) {
			drawingConditionModel.removeAudioCondition(currentDrawingConditionId);
		}
		currentDrawingConditionId = null;
		drawingConditionModel = null;
	}

	/**
	 * Drops any transient drawing condition and clears the modified state of the canvas, so
	 * the drawing is not captured again on the next generate.
	 */
	public void clearDrawingCondition() {
		cleanupDrawingCondition();
		DrawingCanvas drawing = drawingSource.get();
		// Clearing the canvas's modified state is meant to stop the same drawing from being
		// captured on the next Generate.
		if (drawing != null) drawing.clearModified();
	}

	/** Adds the library-selected sound as an audio condition. */
	protected void addAudioCondition() {
		if (audioConditionCandidate == null) return;
		// The candidate is cleared after use, so the next Add needs a new library selection or
		// falls back to the library's selected file.
		addReference(audioConditionCandidate);
		audioConditionCandidate = null;
	}

	/**
	 * Adds an already-in-library sound as a reference, recording its identity on the model: the
	 * shared core behind both "Add" (the library selection) and a library-to-list drop.
	 *
	 * @param sound the in-library sound to reference
	 */
	protected void addReference(FileWaveDataProvider sound) {
		AudioModel model = getSelectedModel();
		// With no bound model the sound is ignored; otherwise its identifier is added and the pane
		// is rebuilt so the list shows it.
		if (model == null || sound == null) return;

		model.addAudioCondition(sound.getIdentifier());
		prepareModel();
		updateModelPane();
	}

	/**
	 * Rebuilds the "Add" item so it names the current candidate (or is disabled, explaining why):
	 * the button and the list's right-click menu read the same item, so they can never disagree.
	 */
	private void updateAddConditionItem() {
		// Fall back to the file selected in the library when no candidate has been tracked.
		if (audioConditionCandidate == null) {
			// The fallback candidate is stored in the field, so the Add action that follows uses
			// the same sound the item named.
			audioConditionCandidate = Optional.ofNullable(library.getSelectedFile())
					.map(FileWaveDataProvider::new).orElse(null);
		}

		AudioModel model = getSelectedModel();
		// A candidate counts as already referenced only when the model's audio conditions contain
		// its identifier.
		boolean alreadyReferenced = audioConditionCandidate != null && model != null
				&& model.getAudioConditions() != null
				&& model.getAudioConditions().contains(audioConditionCandidate.getIdentifier());

		if (audioConditionCandidate == null) {
			addConditionItem.setText("Select a sound in the library to add it");
			addConditionItem.setDisable(true);
		} else if (alreadyReferenced) {
			addConditionItem.setText("\"" + displayName(audioConditionCandidate) + "\" is already a reference");
			addConditionItem.setDisable(true);
		} else {
			addConditionItem.setText("Add \"" + displayName(audioConditionCandidate) + "\"");
			addConditionItem.setDisable(false);
		}
	}

	/**
	 * Makes a reference area a drop target for referenced sounds: library-list drags (an in-library
	 * {@link DragSupport#AUDIO_REF}) and OS file drops (plain files). A drag from the reference
	 * list itself is not a new reference.
	 *
	 * @param target the area (e.g. the reference list or its pane) to receive the drop
	 */
	private void installReferenceDropTarget(javafx.scene.Node target) {
		target.setOnDragOver(e -> {
			// Drags that start in the reference list itself are refused, and COPY is offered only
			// when the dragboard has at least one usable in-library path; the event is consumed in
			// every case.
			if (e.getGestureSource() != modelConditionsList && !referencePaths(e.getDragboard()).isEmpty()) {
				e.acceptTransferModes(TransferMode.COPY);
			}
			e.consume();
		});
		target.setOnDragDropped(e -> {
			List<String> paths = referencePaths(e.getDragboard());
			// Every usable path is added as a reference; the drop reports success only when at
			// least one was found.
			paths.forEach(path -> addReference(new FileWaveDataProvider(path)));
			e.setDropCompleted(!paths.isEmpty());
			e.consume();
		});
	}

	/**
	 * The in-library paths carried by a drag: a library drag's {@link DragSupport#AUDIO_REF},
	 * or dropped OS files — accepted only when the file exists and lives in the library.
	 *
	 * @param board the drag clipboard
	 * @return the referable in-library paths, or empty when nothing usable was dropped
	 */
	private List<String> referencePaths(Dragboard board) {
		List<File> files = new ArrayList<>();
		// An AUDIO_REF string wins over any OS files on the same dragboard, so a library drag
		// gives at most one path.
		Object ref = board.getContent(DragSupport.AUDIO_REF);
		if (ref instanceof String path) {
			files.add(new File(path));
		} else if (board.hasFiles()) {
			files.addAll(board.getFiles());
		}

		// Keeps only existing regular files that the library reports as its own; with no library
		// every entry is dropped and the list is empty.
		return files.stream()
				.filter(File::isFile)
				.filter(f -> library != null && library.getLibrary().isInLibrary(f))
				.map(File::getPath)
				.toList();
	}

	protected void removeAudioCondition() {
		AudioModel model = getSelectedModel();
		if (model == null) return;

		// The list holds identifiers, so the selected entry is exactly the value removed from the
		// model.
		String selected = modelConditionsList.getSelectionModel().getSelectedItem();
		if (selected == null) return;

		model.removeAudioCondition(selected);
		prepareModel();
		updateModelPane();
	}

	/**
	 * Plays back a generated output by selecting it in the library.
	 *
	 * @param output the generated output to select, or {@code null} to do nothing
	 * @return a future that completes with {@code true} if selection succeeded
	 */
	public CompletableFuture<Boolean> selectOutput(AudioModelOutput output) {
		if (output == null || library == null) {
			return CompletableFuture.completedFuture(false);
		}

		// Playback is handled by the library's selection, and the returned future reports whether
		// it succeeded.
		return library.getLibrary().select(output);
	}

	/**
	 * Plays back an audio condition (a reference sound, by its universal library
	 * identifier) by selecting it as a preview in the library.
	 *
	 * @param identifier the universal library identifier of the condition, or {@code null}
	 * @return a future that completes with {@code true} if selection succeeded
	 */
	private CompletableFuture<Boolean> selectReference(String identifier) {
		if (identifier == null || library == null) {
			return CompletableFuture.completedFuture(false);
		}

		WaveDataProvider provider = library.getLibrary().find(identifier);
		if (provider == null) {
			warn("Could not find reference " + identifier + " in the library");
			return CompletableFuture.completedFuture(false);
		}

		// A reference missing from the library is logged and reported as false; a found one is
		// wrapped in a NoteAudioProvider before it is selected.
		return library.getLibrary().select(new NoteAudioProvider(provider, null));
	}

	public void saveOutput() {
		AudioModelOutput selected = getSelectedOutput();
		if (selected == null) return;

		// Hands the selected output to the library controller; with nothing selected nothing
		// happens.
		library.addToLibrary(selected);
	}

	public void removeOutput() {
		AudioModelOutput selected = getSelectedOutput();
		if (selected == null) return;

		library.getLibrary().removeModelOutputs(List.of(selected));
	}

	public void clearOutputs() {
		// Remove only the outputs shown in this list (all outputs when there is no filtered
		// list), copied first since removal changes the list being read.
		List<AudioModelOutput> shown = categoryOutputs == null
				? library.getLibrary().getModelOutputs()
				: categoryOutputs;
		// The copy is needed because the filtered view changes while the library removes the
		// outputs it was built from.
		library.getLibrary().removeModelOutputs(new ArrayList<>(shown));
	}

	protected void updateGenerationState() {
		// Generate is disabled while this controller runs a generation or while the app reports
		// busy from any source.
		modelGenerateButton.setDisable(generationThread != null || AppStatus.isBusy());
	}

	/**
	 * Runs a generation from the Generate button: captures the hand-drawn canvas (the transient
	 * drawing condition), resolves the model, refusing to start when it has no condition, then
	 * generates.
	 */
	public void attemptGenerate() {
		// A second press while a generation runs is ignored. The render cache is cleared and the
		// drawing captured before the condition check, so a drawing counts as a condition.
		if (generationThread != null) return;
		if (renderCache != null) renderCache.invalidateAll();
		captureDrawingAsCondition();
		AudioModel model = getSelectedModel();
		if (model != null && !model.hasAnyCondition()) {
			displayError("Generation requires at least one input: enter a description (text condition) "
					+ "or assign reference audio to this category, then try again.");
			return;
		}
		// The count is read from the slider at the moment Generate is pressed.
		startGeneration(model, modelGenerateCountSlider.valueProperty().getValue().intValue());
	}

	private void generate(AudioModel model, int count) {
		// A missing model or a non-positive count ends the run before any progress or busy state
		// is shown.
		if (model == null) return;
		if (count <= 0) return;

		// Both bars are set to -1 (indeterminate) on the FX thread until the manager's progress
		// monitors report values.
		Platform.runLater(() -> {
			modelGenerationStepProgressBar.setProgress(-1);
			modelGenerationProgressBar.setProgress(-1);
			modelGenerationProgressBar.setVisible(true);
		});

		try {
			AppStatus.setBusy(true);
			// The transient drawing's identifier, or null, is passed along with the model and
			// count.
			modelManager.generate(model, count, currentDrawingConditionId);
		} catch (Exception e) {
			recordError(e);
			displayError("Generation did not complete: "
					+ (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
			return;
		} finally {
			// The finally block also runs after the catch returns, so busy is always cleared and
			// both bars hidden, whether the generation succeeds or fails.
			AppStatus.setBusy(false);

			Platform.runLater(() -> {
				modelGenerationProgressBar.setVisible(false);
				modelGenerationStepProgressBar.setVisible(false);
			});
		}
	}

	public void saveModelOutputs() {
		// Passes straight through to the library, which saves its model outputs.
		library.getLibrary().saveModelOutputs();
	}

	/**
	 * Commits the text conditions from the conditions area into the model and prepares it.
	 */
	protected void commitConditions() {
		commitConditions(true);
	}

	/**
	 * Commits the text conditions from the conditions area into the model.
	 *
	 * @param prepare true to also run {@link #prepareModel()} (re-validate the model),
	 *                false to only store the text
	 */
	protected void commitConditions(boolean prepare) {
		AudioModel model = getSelectedModel();
		// A hidden conditions area is treated as having no text to commit, and the model keeps its
		// current text conditions.
		if (model == null || !modelConditionsArea.isVisible()) return;

		if (model.getTextConditions() == null) {
			model.setTextConditions(new ArrayList<>());
		}

		// The area's whole text replaces the list as its single entry, so the model holds at most
		// one text condition from this panel.
		model.getTextConditions().clear();
		model.getTextConditions().add(modelConditionsArea.getText());

		if (prepare) {
			prepareModel();
		}
	}

	protected void prepareModel() {
		AudioModel model = getSelectedModel();
		if (model == null) return;

		// Round pattern durations up via RatioStrings.
		if (model.isPattern()) {
			double duration = RatioStrings.ceil(model.getDuration(), 0.5,
											8.0 / scene.getMeasureDuration());
			model.setDuration(duration);
		}
	}

	public void updateModelPane() {
		AudioModel selected = getSelectedModel();

		if (selected == null) {
			modelSettingsPane.setVisible(false);
			return;
		}

		// Converts the stored measures back into the slider's unit, the inverse of the duration
		// listener in initGeneration.
		modelDurationSlider.setValue(selected.getDuration() * scene.getMeasureDuration());
		modelDurationLabel.setText(displaySelectedDuration());

		if (selected.isPattern()) {
			modelSampleChoice.setSelected(false);
			modelPatternChoice.setSelected(true);
		} else {
			modelPatternChoice.setSelected(false);
			modelSampleChoice.setSelected(true);
		}

		// A missing creativity is shown as 0.5. Thresholds: 0.2 and 0.3 select low, 0.4 and 0.5
		// select medium, 0.6 and above select high.
		double creativity = selected.getCreativity() != null ? selected.getCreativity().doubleValue() : 0.5;

		if (creativity < 0.4) {
			mediumCreativityChoice.setSelected(false);
			highCreativityChoice.setSelected(false);
			lowCreativityChoice.setSelected(true);
		} else if (creativity < 0.6) {
			lowCreativityChoice.setSelected(false);
			highCreativityChoice.setSelected(false);
			mediumCreativityChoice.setSelected(true);
		} else {
			lowCreativityChoice.setSelected(false);
			mediumCreativityChoice.setSelected(false);
			highCreativityChoice.setSelected(true);
		}

		// Both views are cleared first, so a model with no conditions does not keep the previous
		// model's text or references.
		modelConditionsArea.setText("");
		modelConditionsList.getItems().clear();

		if (selected.getTextConditions() != null) {
			// Only the first text condition is shown, matching commitConditions, which stores a
			// single entry.
			modelConditionsArea.setText(selected.getTextConditions().stream().findFirst().orElse(""));
		}

		if (selected.getAudioConditions() != null) {
			modelConditionsList.getItems().addAll(selected.getAudioConditions());
		}

		modelSettingsPane.setVisible(true);
	}

	protected void startGeneration(AudioModel model, int count) {
		// The drawing condition was already added by attemptGenerate, so it is removed here before
		// the error, as no generation thread will clean it up.
		AssetGroup group = (AssetGroup) library.getLibrary().getStableAudio3Assets().orElse(null);
		if (group == null) {
			cleanupDrawingCondition();
			displayError("Rings needs to download its sound engine.\n"
					+ "Make sure you are connected to the internet and try again.");
			return;
		}

		updateProgress(modelGenerationProgressBar, -1);

		generationThread = new Thread(() -> {
			try {
				// Download the generation models on first use, after confirming with the user.
				if (!group.assets().allMatch(Asset::isLoaded)) {
					String size = formatBytes(group.assets().filter(asset -> !asset.isLoaded())
							.mapToLong(Asset::getSize).sum());
					if (!confirm("Rings needs to download its sound engine (about " + size + ").\n"
							+ "This happens once.")) {
						return;
					}

					downloadAssets(group, progress -> updateProgress(modelGenerationProgressBar, progress));
				}

				// generate runs on this same thread, after any download, so it never starts before
				// the assets are present.
				generate(model, count);
			} catch (Exception e) {
				recordError(e);
				displayError("Generation did not complete: "
						+ (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
			} finally {
				// Runs on every exit, so a generation can start again and the transient drawing
				// condition never outlives its run; the state is reset on the FX thread, where the
				// UI reads and edits it.
				Platform.runLater(() -> {
					generationThread = null;
					cleanupDrawingCondition();
					modelGenerationProgressBar.setVisible(false);
					updateGenerationState();
				});
			}
		});

		// generationThread is already assigned, so this disables Generate before the thread
		// starts.
		updateGenerationState();
		generationThread.start();
	}

	protected String displaySelectedDuration() {
		// Dereferences the selected model at once, so callers must have a model bound.
		AudioModel model = getSelectedModel();

		if (model.isPattern()) {
			// Pattern models show measures; sample models show their length converted with the
			// scene's measure duration.
			return displayMeasures(model.getDuration(), false);
		} else {
			return displayDuration(model.getDuration() * scene.getMeasureDuration(), false);
		}
	}

	public Button getAddModelButton() {
		return addModelButton;
	}

	public void setAddModelButton(Button addModelButton) {
		this.addModelButton = addModelButton;
	}

	public Button getRemoveModelButton() {
		return removeModelButton;
	}

	public void setRemoveModelButton(Button removeModelButton) {
		this.removeModelButton = removeModelButton;
	}

	public VBox getModelSettingsPane() {
		return modelSettingsPane;
	}

	public void setModelSettingsPane(VBox modelSettingsPane) {
		this.modelSettingsPane = modelSettingsPane;
	}

	public TextField getModelNameField() {
		return modelNameField;
	}

	public void setModelNameField(TextField modelNameField) {
		this.modelNameField = modelNameField;
	}

	public TextArea getModelConditionsArea() {
		return modelConditionsArea;
	}

	public void setModelConditionsArea(TextArea modelConditionsArea) {
		this.modelConditionsArea = modelConditionsArea;
	}

	public Pane getModelConditionsListPane() {
		return modelConditionsListPane;
	}

	public void setModelConditionsListPane(Pane modelConditionsListPane) {
		this.modelConditionsListPane = modelConditionsListPane;
	}

	public ListView<String> getModelConditionsList() {
		return modelConditionsList;
	}

	public void setModelConditionsList(ListView<String> modelConditionsList) {
		this.modelConditionsList = modelConditionsList;
	}

	public Button getAddModelConditionButton() {
		return addModelConditionButton;
	}

	public void setAddModelConditionButton(Button addModelConditionButton) {
		this.addModelConditionButton = addModelConditionButton;
	}

	public Button getRemoveModelConditionButton() {
		return removeModelConditionButton;
	}

	public void setRemoveModelConditionButton(Button removeModelConditionButton) {
		this.removeModelConditionButton = removeModelConditionButton;
	}

	public RadioButton getModelPatternChoice() {
		return modelPatternChoice;
	}

	public void setModelPatternChoice(RadioButton modelPatternChoice) {
		this.modelPatternChoice = modelPatternChoice;
	}

	public RadioButton getModelSampleChoice() {
		return modelSampleChoice;
	}

	public void setModelSampleChoice(RadioButton modelSampleChoice) {
		this.modelSampleChoice = modelSampleChoice;
	}

	public RadioButton getLowCreativityChoice() {
		return lowCreativityChoice;
	}

	public void setLowCreativityChoice(RadioButton lowCreativityChoice) {
		this.lowCreativityChoice = lowCreativityChoice;
	}

	public RadioButton getMediumCreativityChoice() {
		return mediumCreativityChoice;
	}

	public void setMediumCreativityChoice(RadioButton mediumCreativityChoice) {
		this.mediumCreativityChoice = mediumCreativityChoice;
	}

	public RadioButton getHighCreativityChoice() {
		return highCreativityChoice;
	}

	public void setHighCreativityChoice(RadioButton highCreativityChoice) {
		this.highCreativityChoice = highCreativityChoice;
	}

	public Slider getModelDurationSlider() {
		return modelDurationSlider;
	}

	public void setModelDurationSlider(Slider modelDurationSlider) {
		this.modelDurationSlider = modelDurationSlider;
	}

	public Label getModelDurationLabel() {
		return modelDurationLabel;
	}

	public void setModelDurationLabel(Label modelDurationLabel) {
		this.modelDurationLabel = modelDurationLabel;
	}

	public RadioButton getRandomModelGenerateChoice() {
		return randomModelGenerateChoice;
	}

	public void setRandomModelGenerateChoice(RadioButton randomModelGenerateChoice) {
		this.randomModelGenerateChoice = randomModelGenerateChoice;
	}

	public RadioButton getSimilarModelGenerateChoice() {
		return similarModelGenerateChoice;
	}

	public void setSimilarModelGenerateChoice(RadioButton similarModelGenerateChoice) {
		this.similarModelGenerateChoice = similarModelGenerateChoice;
	}

	public Slider getModelGenerateCountSlider() {
		return modelGenerateCountSlider;
	}

	public void setModelGenerateCountSlider(Slider modelGenerateCountSlider) {
		this.modelGenerateCountSlider = modelGenerateCountSlider;
	}

	public Button getModelGenerateButton() {
		return modelGenerateButton;
	}

	public void setModelGenerateButton(Button modelGenerateButton) {
		this.modelGenerateButton = modelGenerateButton;
	}

	public ProgressBar getModelGenerationProgressBar() {
		return modelGenerationProgressBar;
	}

	public void setModelGenerationProgressBar(ProgressBar modelGenerationProgressBar) {
		this.modelGenerationProgressBar = modelGenerationProgressBar;
	}

	public ProgressBar getModelGenerationStepProgressBar() {
		return modelGenerationStepProgressBar;
	}

	public void setModelGenerationStepProgressBar(ProgressBar modelGenerationStepProgressBar) {
		this.modelGenerationStepProgressBar = modelGenerationStepProgressBar;
	}

	/**
	 * The getter widens the element type to a wildcard, while the setter takes the typed list.
	 */
	public ListView<?> getModelPatternColumn1() {
		return modelPatternColumn1;
	}

	public void setModelPatternColumn1(ListView<AudioModelOutput> modelPatternColumn1) {
		this.modelPatternColumn1 = modelPatternColumn1;
	}

	public Button getSaveModelPatternButton() {
		return saveModelPatternButton;
	}

	public void setSaveModelPatternButton(Button saveModelPatternButton) {
		this.saveModelPatternButton = saveModelPatternButton;
	}

	public Button getRemoveModelPatternButton() {
		return removeModelPatternButton;
	}

	public void setRemoveModelPatternButton(Button removeModelPatternButton) {
		this.removeModelPatternButton = removeModelPatternButton;
	}

	public Button getClearModelPatternsButton() {
		return clearModelPatternsButton;
	}

	public void setClearModelPatternsButton(Button clearModelPatternsButton) {
		this.clearModelPatternsButton = clearModelPatternsButton;
	}

	/** Sets the render cache; {@code null} disables it. */
	public void setRenderCache(RenderOnSelectionCache<Object> renderCache) {
		this.renderCache = renderCache;
	}

	/** The render cache used for generated outputs, or {@code null} when none is set. */
	public RenderOnSelectionCache<Object> getRenderCache() {
		return renderCache;
	}
}
