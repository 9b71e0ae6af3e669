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
import com.galbenia.audio.ui.RatioStrings;
import com.galbenia.audio.ui.RenderOnSelectionCache;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.FXApp;
import com.galbenia.ui.FXController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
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
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.persist.assets.Asset;
import org.galbenia.persist.assets.AssetGroup;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SoundDataListener;
import org.galbenia.spatial.series.AudioModelOutput;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.generate.AudioModel;
import org.galbenia.studio.midi.SkyTntMidi;
import org.galbenia.studio.ml.AudioGenerator;

/**
 * Controller for audio model settings and generation.
 *
 * <p>This controller manages user-facing audio-model flows:</p>
 * <ul>
 *   <li>Creativity configuration</li>
 *   <li>Audio condition management (including drawing/selection import)</li>
 *   <li>Audio generation requests and model output browsing/export</li>
 * </ul>
 */
public class AudioModelController implements FXController, LibraryFeatures {
	/** Button to add a model definition. */
	@FXML
	private Button addModelButton;

	/** Button to remove the currently selected model definition. */
	@FXML
	private Button removeModelButton;

	/** Container pane holding model-settings controls. */
	@FXML
	private VBox modelSettingsPane;

	/** Editable text field for the selected model's display name. */
	@FXML
	private TextField modelNameField;

	/** Multiline text area for model text conditions. */
	@FXML
	private TextArea modelConditionsArea;

	/** Pane containing model conditions list and actions. */
	@FXML
	private Pane modelConditionsListPane;

	/** List showing current audio-condition identifiers attached to the model. */
	@FXML
	private ListView<String> modelConditionsList;

	/** Add audio-condition button. */
	@FXML
	private Button addModelConditionButton;

	/** Remove audio-condition button. */
	@FXML
	private Button removeModelConditionButton;

	/** Radio button selecting sample-output mode. */
	@FXML
	private RadioButton modelSampleChoice;

	/** Radio button selecting pattern-output mode. */
	@FXML
	private RadioButton modelPatternChoice;

	/** Radio button for low creativity setting. */
	@FXML
	private RadioButton lowCreativityChoice;

	/** Radio button for medium creativity setting. */
	@FXML
	private RadioButton mediumCreativityChoice;

	/** Radio button for high creativity setting. */
	@FXML
	private RadioButton highCreativityChoice;

	/** Duration control for model generation output length. */
	@FXML
	private Slider modelDurationSlider;

	/** Label displaying the currently selected model duration. */
	@FXML
	private Label modelDurationLabel;

	/** Menu item used when "add audio condition" is activated with inferred selection. */
	private MenuItem addConditionItem;

	/** Candidate audio file provider selected for model conditioning. */
	private FileWaveDataProvider audioConditionCandidate;

	/** Radio button for the random generation mode (not wired by this controller). */
	@FXML
	private RadioButton randomModelGenerateChoice;

	/** Radio button for the similar generation mode (not wired by this controller). */
	@FXML
	private RadioButton similarModelGenerateChoice;

	/** Slider controlling number of requested model outputs. */
	@FXML
	private Slider modelGenerateCountSlider;

	/** Button that requests model generation. */
	@FXML
	private Button modelGenerateButton;

	/** Aggregate generation progress indicator. */
	@FXML
	private ProgressBar modelGenerationProgressBar;

	/** Per-step progress indicator for active generation jobs. */
	@FXML
	private ProgressBar modelGenerationStepProgressBar;

	/** Output gallery list and preview selector. */
	@FXML
	private ListView<AudioModelOutput> modelPatternColumn1;

	/** Button to save the selected model output into library storage. */
	@FXML
	private Button saveModelPatternButton;

	/** Button to remove the selected model output from gallery state. */
	@FXML
	private Button removeModelPatternButton;

	/** Button to clear all model outputs from gallery state. */
	@FXML
	private Button clearModelPatternsButton;

	/** Active audio scene used for timing-aware generation settings. */
	private AudioScene<?> scene;

	/** Library workflow controller used for library-backed file operations. */
	private LibraryController library;

	/** Service wrapper around generation request orchestration and completion handling. */
	private AudioModelManager modelManager;

	/** Merge workspace shared with the model manager. */
	private final MediaBrushMerge mediaBrushMerge = new MediaBrushMerge();

	/** Currently bound model definition for pane updates and generation requests. */
	private AudioModel selectedModel;

	/** Active generation thread, or {@code null} when no generation is running. */
	private Thread generationThread;

	/** SkyTnt-backed MIDI accompaniment generator, or {@code null} until first use. */
	private SkyTntAccompanimentGenerator accompanimentGenerator;

	/**
	 * Cache that renders each model output to a {@link File} so it is ready to drag
	 * into a sequencer column.
	 */
	private RenderOnSelectionCache<Object> renderCache;

	/** Optional source timeseries used as an additional generation condition. */
	private DrawingCanvas drawingTimeseries;

	/** Library id for the current drawing-derived transient condition. */
	private String currentDrawingConditionId;

	/** Callback notified after a model is bound to this controller. */
	private Consumer<AudioModel> modelChangeListener;

	@Override
	public Pane getTop() { return null; }

	/**
	 * Returns the shared SkyTnt accompaniment generator, creating it on first use.
	 * Subsequent calls return the same instance.
	 *
	 * @param weightsPath local directory containing the SkyTnt weights
	 * @return the shared {@link SkyTntAccompanimentGenerator}
	 */
	public SkyTntAccompanimentGenerator getAccompanimentGenerator(String weightsPath) {
		// Created lazily and cached; later calls ignore weightsPath, so a different directory has
		// no effect once loaded.
		if (accompanimentGenerator == null) {
			File weightsDir = new File(weightsPath);
			// Checked first so a missing directory gives a clear message instead of a load
			// failure.
			if (!weightsDir.isDirectory()) {
				throw new IllegalStateException(
						"Creative model data was not found at " + weightsPath + ".");
			}
			try {
				SkyTntMidi model = new SkyTntMidi(weightsPath);
				accompanimentGenerator = new SkyTntAccompanimentGenerator(
						new SkyTntMidiContinuationAdapter(model),
						ChannelTrackMapping.defaultMapping());
			} catch (IOException e) {
				throw new IllegalStateException(
						"Unable to load Creative model data from " + weightsPath, e);
			}
		}
		return accompanimentGenerator;
	}

	/**
	 * Confirms SkyTnt downloading/initializing and calls {@code onReady} with
	 * the local weights directory (the user-local copy, or the directory from
	 * {@link SkyTntWeights#override} when one is declared).
	 *
	 * @param onProgress Progress consumer for download progress (0.0–1.0).
	 * @param onReady    Called (on a background thread) with the weights directory.
	 */
	public void confirmSkyTntDownload(DoubleConsumer onProgress, Consumer<String> onReady) {
		// Declared override: use it directly, no download.
		String override = SkyTntWeights.override();
		// With an override the asset group is never consulted and nothing is downloaded.
		if (override != null) {
			new Thread(() -> onReady.accept(override), "skytnt-load").start();
			return;
		}

		AssetGroup group = library.getLibrary().getSkyTntAssets().orElse(null);
		if (group == null) {
			displayError("The Creative model data could not be located.\n" +
					"Make sure you are connected to the internet and try again.");
			return;
		}

		String localDirectory = Asset.getAssetsDirectory("skytnt-midi").toString();

		// Already-loaded weights skip the size prompt, but onReady still runs off the FX thread
		// like the download path.
		if (group.isLoaded()) {
			new Thread(() -> onReady.accept(localDirectory), "skytnt-load").start();
			return;
		}

		String size = formatBytes(group.getTotalSize());
		if (!confirm("The Creative model data needs to be downloaded,\n" +
				"which will require approximately " + size + " of disk space")) {
			return;
		}

		// -1.0 signals indeterminate progress before the first asset finishes.
		onProgress.accept(-1.0);
		AppStatus.setBusy(true);

		// onReady runs on this background thread after all assets are fetched. On failure busy is
		// cleared and progress set to 1.0 so callers can hide their indicators; the error dialog
		// goes through the FX thread.
		new Thread(() -> {
			try {
				downloadAssets(group, onProgress);
				onReady.accept(localDirectory);
			} catch (Exception e) {
				recordError(e);
				AppStatus.setBusy(false);
				onProgress.accept(1.0);
				Platform.runLater(() -> displayError(
						"Unable to download the Creative model data.\n" + e.getMessage()));
			}
		}, "skytnt-download").start();
	}

	/** Downloads all assets in the group with progress reporting. */
	private void downloadAssets(AssetGroup group, DoubleConsumer onProgress) {
		List<Asset> assets = group.getAllAssets();
		// Progress is reported per asset, not per byte: with 4 assets the values are 0.25, 0.5,
		// 0.75 and 1.0. Each getFile call is relied on to fetch the asset when it is missing.
		for (int i = 0; i < assets.size(); i++) {
			Asset asset = assets.get(i);
			asset.getFile();
			onProgress.accept((double) (i + 1) / assets.size());
		}
	}

	/**
	 * Initializes event handlers and local controller state.
	 *
	 * <p>This is called by JavaFX after FXML field injection.</p>
	 */
	public void initialize() {
		FXApp.registerTextField(modelConditionsArea, this::commitConditions);

		// A fallback pane keeps later visibility calls from failing when the FXML provides none.
		if (modelSettingsPane == null) {
			modelSettingsPane = new VBox();
		}

		// Hidden until a model is bound, because the pane's controls read from selectedModel.
		modelSettingsPane.setVisible(false);
		initModels();
		initGeneration();
		initOutputs();
	}

	/**
	 * Starts for the supplied scene and library dependencies.
	 *
	 * <p>Wires the orchestration details that are required before interaction
	 * begins, including generation listener plumbing and listener registrations.</p>
	 *
	 * @param scene scene used for timing context
	 * @param library library workflow service for model storage and generation requests
	 */
	public void start(AudioScene<?> scene, LibraryController library) {
		this.scene = scene;
		this.library = library;
		this.modelManager = new AudioModelManager(scene, library.getLibrary(), mediaBrushMerge);

		// These monitors assume the manager invokes them on the FX thread, since they touch
		// controls directly. A value of 1.0 or more hides the bar.
		modelManager.setProgressMonitor(progress -> {
			modelGenerationProgressBar.setProgress(progress);
			modelGenerationProgressBar.setVisible(progress < 1.0);
		});

		modelManager.setStepProgressMonitor(progress -> {
			modelGenerationStepProgressBar.setProgress(progress);
			modelGenerationStepProgressBar.setVisible(progress < 1.0);
		});

		AppStatus.addBusyListener(this::updateGenerationState);

		// Only file-backed sounds can become audio conditions, because the model stores the
		// provider identifier. Any other selection clears the candidate.
		SoundDataHub.getCurrent().addListener(SoundDataListener.onSelected(sound -> {
			if (sound == null) {
				audioConditionCandidate = null;
			} else {
				WaveDataProvider provider = sound.toProvider();
				if (!(provider instanceof FileWaveDataProvider)) {
					audioConditionCandidate = null;
				} else {
					audioConditionCandidate = (FileWaveDataProvider) provider;
				}
			}
		}));

		// The gallery shares the library's output list, so removeOutput and clearOutputs update it
		// directly.
		modelPatternColumn1.setItems(library.getLibrary().getModelOutputs());
	}

	/** Initializes model-definition and model-condition UI behavior. */
	protected void initModels() {
		modelConditionsArea.setWrapText(true);
		modelConditionsList.setCellFactory(c -> new ListCell<>() {
			protected void updateItem(String item,	boolean empty) {
				super.updateItem(item, empty);
				if (item == null || empty) {
					setText("");
				} else {
					setText(conditionDisplayName(item));
				}
			}
		});

		addConditionItem = new MenuItem();
		addConditionItem.setOnAction(e -> addAudioCondition());

		ContextMenu contextMenu = new ContextMenu();
		contextMenu.getItems().add(addConditionItem);

		addModelConditionButton.setOnAction(e -> {
			// With no hub selection, the library's selected file is used instead. The menu item is
			// rebuilt on every click so it reflects the current candidate.
			if (audioConditionCandidate == null) {
				audioConditionCandidate = Optional.ofNullable(library.getSelectedFile())
						.map(FileWaveDataProvider::new).orElse(null);
			}

			if (audioConditionCandidate == null) {
				addConditionItem.setText("Select a file in the library");
				addConditionItem.setDisable(true);
			} else {
				addConditionItem.setText(displayName(audioConditionCandidate));
				addConditionItem.setDisable(false);
			}

			contextMenu.show(addModelConditionButton, Side.BOTTOM, 0, 0);
		});

		removeModelConditionButton.setOnAction(e -> removeAudioCondition());

		// Condition audio rows can be dragged out as library identifiers.
		DragSupport.installAudioFileDragSource(modelConditionsList,
				this::resolveModelConditionDragPayload, () -> false);
	}

	/**
	 * Resolves the drag payload for the currently selected model-condition
	 * identifier.
	 *
	 * @return payload containing the selected condition identifier, or
	 *         {@link DragSupport.AudioFilePayload#EMPTY} when nothing is selected
	 */
	private DragSupport.AudioFilePayload resolveModelConditionDragPayload() {
		String selected = modelConditionsList == null
				? null
				: modelConditionsList.getSelectionModel().getSelectedItem();
		// Blank identifiers are treated like no selection.
		if (selected == null || selected.isBlank()) {
			return DragSupport.AudioFilePayload.EMPTY;
		}
		return new DragSupport.AudioFilePayload(List.of(), selected);
	}

	/** Initializes model type, creativity, duration and generation controls. */
	protected void initGeneration() {
		ToggleGroup typeGroup = new ToggleGroup();
		modelSampleChoice.setToggleGroup(typeGroup);
		modelPatternChoice.setToggleGroup(typeGroup);

		typeGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			AudioModel model = getSelectedModel();
			boolean isPattern = newValue == modelPatternChoice;

			// The mode is only written when it differs from the model, so updateModelPane
			// selecting the matching radio does not re-prepare the model or re-enter the pane
			// refresh.
			if (model != null && newValue != null && model.isPattern() != isPattern) {
				model.setPattern(isPattern);
				prepareModel();
				updateModelPane();
			}
		});

		ToggleGroup creativityGroup = new ToggleGroup();
		lowCreativityChoice.setToggleGroup(creativityGroup);
		mediumCreativityChoice.setToggleGroup(creativityGroup);
		highCreativityChoice.setToggleGroup(creativityGroup);

		creativityGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			AudioModel model = getSelectedModel();

			if (model != null && newValue != null) {
				double creativity = 0.4;
				if (newValue == lowCreativityChoice) {
					creativity = 0.2;
				} else if (newValue == mediumCreativityChoice) {
					creativity = 0.4;
				} else if (newValue == highCreativityChoice) {
					creativity = 0.6;
				}

				// Writes only on change, so re-selecting the same toggle during a pane refresh
				// leaves the model untouched.
				if (model.getCreativity() == null || model.getCreativity() != creativity) {
					model.setCreativity(creativity);
				}
			}
		});

		modelGenerateCountSlider.valueProperty().addListener((observable, oldValue, newValue) ->
				modelGenerateButton.setText("Generate " + newValue.intValue()));

		modelDurationSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null && (oldValue == null || newValue.doubleValue() != oldValue.doubleValue())) {
				AudioModel model = getSelectedModel();
				// The slider works in seconds while the model stores measures; e.g. 8 seconds with
				// a 2-second measure gives 4 measures.
				double measures = newValue.doubleValue() / scene.getMeasureDuration();

				// The equality check stops the pane refresh in updateModelPane from re-preparing
				// the model it just displayed.
				if (model != null && model.getDuration() != measures) {
					model.setDuration(measures);
					prepareModel();
					modelDurationLabel.setText(displaySelectedDuration());
				}
			}
		});

		modelGenerationProgressBar.setVisible(false);
		modelGenerationStepProgressBar.setVisible(false);

		modelGenerateButton.setOnAction(event -> attemptGenerate());
	}

	/** Wires model output gallery selection and action behavior. */
	protected void initOutputs() {
		modelPatternColumn1.setCellFactory(c -> new ListCell<>() {
			protected void updateItem(AudioModelOutput item,	boolean empty) {
				super.updateItem(item, empty);
				if (item == null || empty) {
					setText("");
				} else {
					setText(displayName(item));
				}
			}
		});

		// A timeline periodically refreshes the output list so new items are displayed
		Timeline refreshTimer = new Timeline(new KeyFrame(Duration.seconds(30), e -> modelPatternColumn1.refresh()));
		refreshTimer.setCycleCount(Timeline.INDEFINITE);
		refreshTimer.play();

		modelPatternColumn1.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
			selectOutput(newValue);
			primeOutputRender(newValue);
		});

		// Drag-out: serve the render cache's file so the output can be dropped on other targets.
		DragSupport.installAudioFileDragSource(modelPatternColumn1,
				this::resolveModelOutputDragPayload, () -> false);

		saveModelPatternButton.setOnAction(event -> saveOutput());
		removeModelPatternButton.setOnAction(event -> {
			AudioModelOutput output = getSelectedOutput();
			// The cached render is dropped before the output leaves the list, while it can still
			// be read from the selection.
			if (output != null && renderCache != null) renderCache.invalidate(output);
			removeOutput();
		});
		clearModelPatternsButton.setOnAction(event -> {
			if (renderCache != null) renderCache.invalidateAll();
			clearOutputs();
		});
	}

	/**
	 * Notes the just-selected output with the render cache so the file is ready
	 * by the time the user drags it.
	 */
	private void primeOutputRender(AudioModelOutput output) {
		// Without a cache or a library nothing can be rendered, so selection just skips priming.
		if (output == null || renderCache == null || library == null) return;
		renderCache.noteSelected(output, () -> renderForOutputDrag(output));
	}

	/**
	 * Resolves {@code output} to a {@link File} for drag purposes. Uses the linked library
	 * UI to resolve the id → file mapping; returns {@code null} if the output has no
	 * existing file.
	 */
	private File renderForOutputDrag(AudioModelOutput output) {
		if (output == null || library == null) return null;
		AudioLibraryUI lib = library.getLibrary();
		if (lib == null) return null;
		String path = lib.fileForOutput(output);
		if (path == null) return null;
		File file = new File(path);
		// Missing files give null, so the cache never hands out a path that does not exist.
		return file.exists() ? file : null;
	}

	/** Resolves the drag payload for the selected output at drag start. */
	private DragSupport.AudioFilePayload resolveModelOutputDragPayload() {
		AudioModelOutput output = modelPatternColumn1 == null ? null :
				modelPatternColumn1.getSelectionModel().getSelectedItem();
		if (output == null || renderCache == null) return DragSupport.AudioFilePayload.EMPTY;
		// The output is noted again at drag start in case selection priming was skipped or the
		// cache was invalidated.
		renderCache.noteSelected(output, () -> renderForOutputDrag(output));
		File file = renderCache.renderedForDrag(output);
		// A file deleted after rendering yields an empty payload rather than a dangling path.
		if (file == null || !file.exists()) {
			return DragSupport.AudioFilePayload.EMPTY;
		}
		return DragSupport.AudioFilePayload.fromFile(file);
	}

	/**
	 * Binds the provided model to the pane and updates displayed settings.
	 *
	 * <p>When a new model is selected, this method commits any previous text condition
	 * to the prior model before refreshing displayed metadata and generation controls.</p>
	 *
	 * @param model model to bind for editing/generation. May be {@code null}.
	 */
	public void bindToModel(AudioModel model) {
		// Text from the area is flushed into the previous model before the switch; updateModelPane
		// then overwrites the area with the new model's text. Reversing these steps would lose the
		// edit or copy it into the wrong model.
		if (selectedModel != model) {
			// false skips prepareModel here because selectedModel still points at the old model
			// until the next line.
			commitConditions(false);
		}

		selectedModel = model;
		prepareModel();
		updateModelPane();

		if (modelChangeListener != null) {
			modelChangeListener.accept(model);
		}
	}

	/**
	 * Returns the currently bound model.
	 *
	 * @return selected model
	 */
	public AudioModel getSelectedModel() {
		return selectedModel;
	}

	/**
	 * Returns the linked library controller.
	 *
	 * @return library workflow controller
	 */
	public LibraryController getLibrary() {
		return library;
	}

	/**
	 * Returns the merge workspace used for combining generated outputs.
	 *
	 * @return media merge workspace
	 */
	public MediaBrushMerge getMediaBrushMerge() {
		return mediaBrushMerge;
	}

	/**
	 * Resolves a condition id to a user-friendly display name.
	 *
	 * @param identifier condition id in model storage
	 * @return display name or original id if unavailable
	 */
	public String conditionDisplayName(String identifier) {
		// Before start there is no library, so the raw identifier is shown.
		if (library == null) return identifier;
		return displayName(library.getLibrary().find(identifier));
	}

	/**
	 * Returns currently selected output in the generated-model gallery.
	 *
	 * @return selected output or {@code null}
	 */
	public AudioModelOutput getSelectedOutput() {
		return modelPatternColumn1.getSelectionModel().getSelectedItem();
	}

	/**
	 * Sets the source timeseries used when capturing drawing condition input.
	 *
	 * @param drawingTimeseries source drawing series
	 */
	public void setDrawingTimeseries(DrawingCanvas drawingTimeseries) {
		this.drawingTimeseries = drawingTimeseries;
	}

	/**
	 * Registers one listener notified whenever a model is bound.
	 *
	 * @param listener consumer receiving the newly bound model
	 */
	public void setModelChangeListener(Consumer<AudioModel> listener) {
		this.modelChangeListener = listener;
	}

	/**
	 * Captures the current drawing timeseries as a transient audio condition.
	 *
	 * <p>If the drawing is not usable or there is no source timeseries, generation still
	 * proceeds without the transient condition.</p>
	 */
	protected void captureDrawingAsCondition() {
		AudioModel model = getSelectedModel();
		if (model == null || drawingTimeseries == null) return;

		if (!drawingTimeseries.isUsableAsCondition()) {
			log("Drawing has no meaningful frequency data, skipping");
			return;
		}

		// The snapshot is registered in the library first so its identifier resolves for display
		// and for generation.
		WaveDetails snapshot = drawingTimeseries.snapshot();
		library.getLibrary().getLibrary().include(snapshot);
		model.addAudioCondition(snapshot.getIdentifier());
		// The id is remembered so cleanupDrawingCondition can remove exactly this entry
		// afterwards.
		currentDrawingConditionId = snapshot.getIdentifier();
	}

	/**
	 * Removes the transient drawing condition after generation completes.
	 */
	protected void cleanupDrawingCondition() {
		// Removes only the tracked drawing id. If the selected model changed while generating, the
		// removal runs on the new model, and the id is cleared either way.
		if (currentDrawingConditionId == null) return;
		AudioModel model = getSelectedModel();
		if (model != null && model.getAudioConditions() != null) {
			model.getAudioConditions().remove(currentDrawingConditionId);
		}
		currentDrawingConditionId = null;
	}

	public void clearDrawingCondition() {
		cleanupDrawingCondition();
		if (drawingTimeseries != null) {
			drawingTimeseries.clearModified();
		}
	}

	/**
	 * Adds current candidate audio condition to selected model.
	 */
	protected void addAudioCondition() {
		if (audioConditionCandidate == null) return;

		AudioModel model = getSelectedModel();
		if (model == null) return;

		if (model.getAudioConditions() == null) {
			model.setAudioConditions(new ArrayList<>());
		}

		model.getAudioConditions().add(audioConditionCandidate.getIdentifier());
		// The candidate is consumed so the same sound is not added twice by repeated clicks.
		audioConditionCandidate = null;

		prepareModel();
		updateModelPane();
	}

	/**
	 * Removes selected condition identifier from selected model.
	 */
	protected void removeAudioCondition() {
		AudioModel model = getSelectedModel();
		if (model == null) return;

		String selected = modelConditionsList.getSelectionModel().getSelectedItem();
		if (selected == null) return;

		// Only reachable when the list shows entries, which updateModelPane fills from a non-null
		// condition list.
		model.getAudioConditions().remove(selected);

		prepareModel();
		updateModelPane();
	}

	/**
	 * Selects an output in the library view.
	 *
	 * @param out output to select. Ignored when {@code null}.
	 */
	public void selectOutput(AudioModelOutput out) {
		if (out == null) return;
		library.getLibrary().select(out);
	}

	/**
	 * Saves the selected model output into library storage.
	 */
	public void saveOutput() {
		AudioModelOutput output = getSelectedOutput();
		if (output == null) return;
		library.addToLibrary(output);
	}

	/**
	 * Removes selected output from gallery.
	 */
	public void removeOutput() {
		AudioModelOutput output = getSelectedOutput();
		if (output == null) return;
		library.getLibrary().getModelOutputs().remove(output);
		library.getLibrary().saveModelOutputs();
	}

	/**
	 * Clears all generated outputs for current library context.
	 */
	public void clearOutputs() {
		library.getLibrary().getModelOutputs().clear();
		library.getLibrary().saveModelOutputs();
	}

	/**
	 * Refreshes local generation-button availability from busy state.
	 */
	protected void updateGenerationState() {
		// Disabled while this controller's thread runs or while the app is busy for any other
		// reason.
		modelGenerateButton.setDisable(this.generationThread != null || AppStatus.isBusy());
	}

	/**
	 * Starts asynchronous model generation after model-readiness checks.
	 */
	public void attemptGenerate() {
		// A non-null generationThread means a download or generation is running; a second request
		// is ignored rather than queued.
		if (this.generationThread != null) return;
		if (renderCache != null) renderCache.invalidateAll();

		// The drawing is captured before the condition check, so a usable drawing alone satisfies
		// hasAnyCondition. On the early return after this the transient condition stays on the
		// model until the next cleanup.
		captureDrawingAsCondition();

		AudioModel model = getSelectedModel();
		if (model != null && !hasAnyCondition(model)) {
			displayError("Generation requires at least one input: enter a description (text condition) or "
					+ "assign reference audio to this category, then try again.");
			return;
		}

		confirmAudioGeneratorDownload(this::generate);
	}

	/**
	 * Returns whether the model has at least one usable text or audio condition, as
	 * required by the generation pipeline.
	 */
	private boolean hasAnyCondition(AudioModel model) {
		// Blank or null text entries do not count, since commitConditions can store an empty
		// string.
		boolean hasText = model.getTextConditions() != null
				&& model.getTextConditions().stream().anyMatch(t -> t != null && !t.isBlank());
		boolean hasAudio = model.getAudioConditions() != null && !model.getAudioConditions().isEmpty();
		return hasText || hasAudio;
	}

	/**
	 * Executes model generation for the currently selected model.
	 */
	public void generate() {
		AudioModel model = getSelectedModel();
		if (model == null) return;

		// A zero count requests nothing, so no busy state or progress is shown.
		int count = modelGenerateCountSlider.valueProperty().getValue().intValue();
		if (count <= 0) return;

		// generate runs on a worker thread, so progress bar changes go through the FX thread; -1.0
		// shows both bars as indeterminate.
		Platform.runLater(() -> {
			this.modelGenerationStepProgressBar.setProgress(-1.0);
			this.modelGenerationProgressBar.setProgress(-1.0);
			this.modelGenerationProgressBar.setVisible(true);
		});

		try {
			// Busy state disables the generate button through the listener registered in start.
			AppStatus.setBusy(true);
			this.modelManager.generate(model, count);
		} catch (Exception e) {
			recordError(e);
			displayError("Generation did not complete: "
					+ (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
			return;
		} finally {
			// Busy is cleared and the bars hidden on both success and failure; the catch's return
			// still runs this block.
			AppStatus.setBusy(false);
			Platform.runLater(() -> {
				this.modelGenerationProgressBar.setVisible(false);
				this.modelGenerationStepProgressBar.setVisible(false);
			});
		}
	}

	/**
	 * Persists generated model outputs after edits to output gallery state.
	 */
	public void saveModelOutputs() {
		library.getLibrary().saveModelOutputs();
	}

	/**
	 * Commits model text-condition text from UI to model object.
	 */
	protected void commitConditions() {
		commitConditions(true);
	}

	/**
	 * Commits model text-condition text and optionally re-runs model normalization.
	 *
	 * @param update whether to re-run model normalization.
	 */
	protected void commitConditions(boolean update) {
		AudioModel model = getSelectedModel();
		// A hidden area means no model is displayed, so its contents are stale and must not
		// overwrite the model.
		if (model == null || !modelConditionsArea.isVisible()) return;

		if (model.getTextConditions() == null) {
			model.setTextConditions(new ArrayList<>());
		}

		// The model's text conditions are replaced by exactly one entry, the whole area text, even
		// when it is empty; updateModelPane reads back only the first entry.
		model.getTextConditions().clear();
		model.getTextConditions().add(modelConditionsArea.getText());

		if (update) {
			prepareModel();
		}
	}

	/** Normalizes model state before binding into the pane. */
	protected void prepareModel() {
		AudioModel model = getSelectedModel();
		if (model == null) return;

		if (model.isPattern()) {
			// Convert number of measures to a round number including the ratios that fit well with the Audio Scene.
			double duration = RatioStrings.ceil(model.getDuration(), 0.5, AudioGenerator.MAX_DURATION / scene.getMeasureDuration());
			model.setDuration(duration);
		}
	}

	/** Synchronizes model settings pane widgets from selected model state. */
	public void updateModelPane() {
		AudioModel selected = getSelectedModel();
		if (selected == null) {
			modelSettingsPane.setVisible(false);
			return;
		}

		// Converts stored measures back to slider seconds. Setting the slider fires its value
		// listener, which only writes back when the measure count actually differs, so this
		// refresh does not feed back into the model.
		modelDurationSlider.setValue(selected.getDuration() * scene.getMeasureDuration());
		modelDurationLabel.setText(displaySelectedDuration());

		if (selected.isPattern()) {
			modelSampleChoice.setSelected(false);
			modelPatternChoice.setSelected(true);
		} else {
			modelPatternChoice.setSelected(false);
			modelSampleChoice.setSelected(true);
		}

		// A missing creativity counts as 0.5, which lands in the medium band. The bands are below
		// 0.4 for low, below 0.6 for medium, otherwise high, matching the 0.2, 0.4 and 0.6 values
		// the toggle listener writes.
		double creativity = selected.getCreativity() == null ? 0.5 : selected.getCreativity();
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

		modelConditionsArea.setText("");
		modelConditionsList.getItems().clear();

		if (selected.getTextConditions() != null) {
			modelConditionsArea.setText(selected.getTextConditions().stream().findFirst().orElse(""));
		}

		if (selected.getAudioConditions() != null) {
			modelConditionsList.getItems().addAll(selected.getAudioConditions());
		}

		modelSettingsPane.setVisible(true);
	}

	/** Confirms audio-generator assets and launches generation on confirmation. */
	protected void confirmAudioGeneratorDownload(Runnable onComplete) {
		AssetGroup group = library.getLibrary().getStableAudio3Assets().orElse(null);
		if (group == null) {
			cleanupDrawingCondition();
			displayError("The base model weights must be downloaded,\n" +
						"please make sure you are connected to the internet\n" +
						"and try again.");
			return;
		}

		if (group.assets().allMatch(Asset::isLoaded)) {
			// Everything is already present, so generation runs right away. The finally block
			// clears the thread, removes the transient drawing condition and re-enables the
			// button, even when generation throws.
			this.generationThread = new Thread(() -> {
				try {
					onComplete.run();
				} finally {
					// State is reset on the FX thread, where the UI reads and edits it.
					Platform.runLater(() -> {
						this.generationThread = null;
						cleanupDrawingCondition();
						updateGenerationState();
					});
				}
			});

			// Called before start so the button is disabled from the first moment the thread
			// exists.
			updateGenerationState();
			this.generationThread.start();
			return;
		}

		// Only missing assets are counted, so the prompt shows how much remains to download rather
		// than the group total.
		long sum = group.assets()
				.filter(a -> !a.isLoaded())
				.mapToLong(Asset::getSize).sum();
		String size = formatBytes(sum);

		if (!confirm("The base model weights need to be downloaded,\n" +
				"which will require approximately " + size + " of disk space")) {
			cleanupDrawingCondition();
			return;
		}

		// -1.0 puts the bar into indeterminate mode until the first asset finishes.
		updateProgress(modelGenerationProgressBar, -1.0);
		this.generationThread = new Thread(() -> {
			try {
				// On a download failure onComplete is skipped, the bar is hidden and the error is
				// reported; the finally block still resets state.
				downloadAssets(group, p -> updateProgress(modelGenerationProgressBar, p));
				onComplete.run();
			} catch (Exception e) {
				recordError(e);
				Platform.runLater(() -> {
					modelGenerationProgressBar.setVisible(false);
					displayError("Unable to download the base model weights.\n" + e.getMessage());
				});
			} finally {
				Platform.runLater(() -> {
					this.generationThread = null;
					cleanupDrawingCondition();
					updateGenerationState();
				});
			}
		});

		updateGenerationState();
		this.generationThread.start();
	}

	/** Formats a model duration expression based on selected model mode. */
	protected String displaySelectedDuration() {
		AudioModel model = getSelectedModel();
		// Called after a model is bound; a null model here would fail. Patterns show measures,
		// samples show seconds.
		if (model.isPattern()) {
			return displayMeasures(model.getDuration(), false);
		} else {
			return displayDuration(model.getDuration() * scene.getMeasureDuration(), false);
		}
	}

	// Accessors

	public Button getAddModelButton() { return addModelButton; }
	public void setAddModelButton(Button addModelButton) { this.addModelButton = addModelButton; }

	public Button getRemoveModelButton() { return removeModelButton; }
	public void setRemoveModelButton(Button removeModelButton) { this.removeModelButton = removeModelButton; }

	public VBox getModelSettingsPane() { return modelSettingsPane; }
	public void setModelSettingsPane(VBox modelSettingsPane) { this.modelSettingsPane = modelSettingsPane; }

	public TextField getModelNameField() { return modelNameField; }
	public void setModelNameField(TextField modelNameField) { this.modelNameField = modelNameField; }

	public TextArea getModelConditionsArea() { return modelConditionsArea; }
	public void setModelConditionsArea(TextArea modelConditionsArea) { this.modelConditionsArea = modelConditionsArea; }

	public Pane getModelConditionsListPane() { return modelConditionsListPane; }
	public void setModelConditionsListPane(Pane modelConditionsListPane) { this.modelConditionsListPane = modelConditionsListPane; }

	public ListView<String> getModelConditionsList() { return modelConditionsList; }
	public void setModelConditionsList(ListView<String> modelConditionsList) { this.modelConditionsList = modelConditionsList; }

	public Button getAddModelConditionButton() { return addModelConditionButton; }
	public void setAddModelConditionButton(Button addModelConditionButton) { this.addModelConditionButton = addModelConditionButton; }

	public Button getRemoveModelConditionButton() { return removeModelConditionButton; }
	public void setRemoveModelConditionButton(Button removeModelConditionButton) { this.removeModelConditionButton = removeModelConditionButton; }

	public RadioButton getModelPatternChoice() { return modelPatternChoice; }
	public void setModelPatternChoice(RadioButton modelPatternChoice) { this.modelPatternChoice = modelPatternChoice; }

	public RadioButton getModelSampleChoice() { return modelSampleChoice; }
	public void setModelSampleChoice(RadioButton modelSampleChoice) { this.modelSampleChoice = modelSampleChoice; }

	public RadioButton getLowCreativityChoice() { return lowCreativityChoice; }
	public void setLowCreativityChoice(RadioButton lowCreativityChoice) { this.lowCreativityChoice = lowCreativityChoice; }

	public RadioButton getMediumCreativityChoice() { return mediumCreativityChoice; }
	public void setMediumCreativityChoice(RadioButton mediumCreativityChoice) { this.mediumCreativityChoice = mediumCreativityChoice; }

	public RadioButton getHighCreativityChoice() { return highCreativityChoice; }
	public void setHighCreativityChoice(RadioButton highCreativityChoice) { this.highCreativityChoice = highCreativityChoice; }

	public Slider getModelDurationSlider() { return modelDurationSlider; }
	public void setModelDurationSlider(Slider modelDurationSlider) { this.modelDurationSlider = modelDurationSlider; }

	public Label getModelDurationLabel() { return modelDurationLabel; }
	public void setModelDurationLabel(Label modelDurationLabel) { this.modelDurationLabel = modelDurationLabel; }

	public RadioButton getRandomModelGenerateChoice() { return randomModelGenerateChoice; }
	public void setRandomModelGenerateChoice(RadioButton randomModelGenerateChoice) { this.randomModelGenerateChoice = randomModelGenerateChoice; }

	public RadioButton getSimilarModelGenerateChoice() { return similarModelGenerateChoice; }
	public void setSimilarModelGenerateChoice(RadioButton similarModelGenerateChoice) { this.similarModelGenerateChoice = similarModelGenerateChoice; }

	public Slider getModelGenerateCountSlider() { return modelGenerateCountSlider; }
	public void setModelGenerateCountSlider(Slider modelGenerateCountSlider) { this.modelGenerateCountSlider = modelGenerateCountSlider; }

	public Button getModelGenerateButton() { return modelGenerateButton; }
	public void setModelGenerateButton(Button modelGenerateButton) { this.modelGenerateButton = modelGenerateButton; }

	public ProgressBar getModelGenerationProgressBar() { return modelGenerationProgressBar; }
	public void setModelGenerationProgressBar(ProgressBar modelGenerationProgressBar) { this.modelGenerationProgressBar = modelGenerationProgressBar; }

	public ProgressBar getModelGenerationStepProgressBar() { return modelGenerationStepProgressBar; }
	public void setModelGenerationStepProgressBar(ProgressBar modelGenerationStepProgressBar) { this.modelGenerationStepProgressBar = modelGenerationStepProgressBar; }

	public ListView<?> getModelPatternColumn1() { return modelPatternColumn1; }
	public void setModelPatternColumn1(ListView<AudioModelOutput> modelPatternColumn1) { this.modelPatternColumn1 = modelPatternColumn1; }

	public Button getSaveModelPatternButton() { return saveModelPatternButton; }
	public void setSaveModelPatternButton(Button saveModelPatternButton) { this.saveModelPatternButton = saveModelPatternButton; }

	public Button getRemoveModelPatternButton() { return removeModelPatternButton; }
	public void setRemoveModelPatternButton(Button removeModelPatternButton) { this.removeModelPatternButton = removeModelPatternButton; }

	public Button getClearModelPatternsButton() { return clearModelPatternsButton; }
	public void setClearModelPatternsButton(Button clearModelPatternsButton) { this.clearModelPatternsButton = clearModelPatternsButton; }

	public void setRenderCache(RenderOnSelectionCache<Object> renderCache) {
		this.renderCache = renderCache;
	}

	public RenderOnSelectionCache<Object> getRenderCache() { return renderCache; }
}
