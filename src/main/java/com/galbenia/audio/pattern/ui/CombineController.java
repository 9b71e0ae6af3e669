/*
 * Runs the pattern-combining view, a JavaFX panel where patterns for a chosen channel are
 * generated, browsed in four linked columns, removed and dragged out as audio files. initialize
 * wires the control behaviour. prepare then builds a ChannelPatternController from the same
 * controls and starts it, and only after that are the columns, drag sources and busy-state
 * handling attached. generate sends a batch either to the regular pattern generator or to the
 * SkyTNT accompaniment model. Both report progress through callbacks that update the progress bar
 * on the FX thread. Before Generate, Remove or Clear runs, the render cache is evicted for every
 * pattern recorded in patternCacheKeys, so dragging never hands out an outdated file.
 */
package com.galbenia.audio.pattern.ui;

import com.galbenia.audio.generative.ui.AudioModelController;
import com.galbenia.audio.ml.ChannelTrackMapping;
import com.galbenia.audio.ml.SkyTntAccompanimentGenerator;
import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.audio.ui.DragSupport;
import com.galbenia.audio.ui.GeneratedFileName;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.audio.ui.RenderOnSelectionCache;
import com.galbenia.audio.ui.SampleFileName;
import com.galbenia.config.ExperimentalFeatures;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.FXController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.galbenia.studio.AudioScene;

public class CombineController implements FXController, LibraryFeatures {
	// Preference key under which the user's chosen generate count is remembered.
	private static final String GENERATE_COUNT_KEY = "combineGenerateCount";

	// Minimum readable width of a single pattern column; the columns are fitted to the
	// column box's width with this as their minimum.
	public static final double MIN_COLUMN_WIDTH = 230;

	@FXML
	private VBox combineBox;

	@FXML
	private Pane patternPane;

	@FXML
	private HBox inlinePatternSettings;

	@FXML
	private MenuButton moreButton;

	@FXML
	private HBox patternSpineBox;

	@FXML
	private HBox patternColumnBox;

	@FXML
	private Label patternColumnHeading1;

	@FXML
	private Label patternColumnHeading2;

	@FXML
	private Label patternColumnHeading3;

	@FXML
	private Label patternColumnHeading4;

	@FXML
	private ListView<GeneratedPattern> patternColumn1;

	@FXML
	private ListView<GeneratedPattern> patternColumn2;

	@FXML
	private ListView<GeneratedPattern> patternColumn3;

	@FXML
	private ListView<GeneratedPattern> patternColumn4;

	@FXML
	private ComboBox<Integer> patternChannelSelection;

	@FXML
	private TextField durationField;

	@FXML
	private ComboBox<Integer> patternCountSelection;

	@FXML
	private ComboBox<String> minLayerScaleSelection;

	@FXML
	private Label patternScaleTraversalDepthLabel;

	@FXML
	private ComboBox<Integer> patternScaleTraversalDepthSelection;

	@FXML
	private RadioButton chordTraversalChoice;

	@FXML
	private RadioButton sequenceTraversalChoice;

	@FXML
	private CheckBox patternMelodicBox;

	@FXML
	private CheckBox efxBox;

	@FXML
	private CheckBox reverbBox;

	@FXML
	private Slider automationVariationSlider;

	@FXML
	private Label livePatternStatusLabel;

	@FXML
	private RadioButton randomGenerateChoice;

	@FXML
	private RadioButton similarGenerateChoice;

	@FXML
	private CheckBox mlCreativeBox;

	@FXML
	private ProgressBar generationProgressBar;

	@FXML
	private Slider generateCountSlider;

	@FXML
	private Button generateButton;

	@FXML
	private Button removePatternButton;

	@FXML
	private Button clearPatternsButton;

	/**
	 * Stays null until prepare runs, and initialize runs before that, so code reachable from
	 * initialize must check for null.
	 */
	private ChannelPatternController channelPatterns;
	private LibraryController library;
	private AudioScene<?> scene;
	private AudioModelController modelController;
	private RenderOnSelectionCache<Object> renderCache;
	/**
	 * Patterns whose renders may sit in renderCache. It is a set, so selecting the same pattern
	 * repeatedly records it only once.
	 */
	private final Set<GeneratedPattern> patternCacheKeys = new HashSet<>();
	/**
	 * True only while the variation choice was switched to random automatically because nothing
	 * was selected. It lets updateGenerateChoice restore variations later without overriding a
	 * choice the user made themselves.
	 */
	private boolean variationSetAside;

	@Override
	public Pane getTop() { return combineBox; }

	public ChannelPatternController getChannelPatterns() { return channelPatterns; }

	public ComboBox<Integer> getChannelSelection() { return patternChannelSelection; }

	public boolean isVariationOfSelected() { return similarGenerateChoice.isSelected(); }

	public Button getGenerateButton() { return generateButton; }

	public ListView<GeneratedPattern> getFirstPatternColumn() { return patternColumn1; }

	/**
	 * Must be set before prepare, because installPatternColumnDragSources returns without doing
	 * anything when this is null, and the columns then never become drag sources.
	 */
	public void setRenderCache(RenderOnSelectionCache<Object> renderCache) { this.renderCache = renderCache; }

	/**
	 * If this is never set, a creative generation request only shows an error.
	 */
	public void setModelController(AudioModelController modelController) {
		this.modelController = modelController;
	}

	@FXML
	public void initialize() {
		patternChannelSelection.setPromptText("Choose channel");
		patternChannelSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			updateGenerateButton();
		});

		Preferences preferences = Preferences.userNodeForPackage(CombineController.class);
		// The slider's current value is the default when nothing is stored. The value is loaded
		// before the listener below is attached, so loading it does not write it straight back.
		generateCountSlider.setValue(preferences.getInt(GENERATE_COUNT_KEY, (int) generateCountSlider.getValue()));
		generateButton.setText("Generate " + (int) generateCountSlider.getValue());

		// Every change is persisted, so the next session opens with the last count used.
		generateCountSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
			generateButton.setText("Generate " + newValue.intValue());
			preferences.putInt(GENERATE_COUNT_KEY, newValue.intValue());
		});
		// Runs once the listeners exist, so Generate starts disabled until a channel is chosen.
		updateGenerateButton();

		// Binding managed to visible means hidden nodes take no layout space, rather than leaving
		// a gap.
		generationProgressBar.managedProperty().bind(generationProgressBar.visibleProperty());
		livePatternStatusLabel.managedProperty().bind(livePatternStatusLabel.visibleProperty());
		generationProgressBar.setVisible(false);
		generationProgressBar.setTooltip(createTooltip("Generating patterns, this can take time"));

		// The group makes the two radio buttons exclusive. Variations start selected, but the
		// updateGenerateChoice call below immediately switches to random because channelPatterns
		// is still null, and it records that switch so variations return when a pattern is first
		// selected.
		ToggleGroup generateChoiceGroup = new ToggleGroup();
		randomGenerateChoice.setSelected(false);
		randomGenerateChoice.setToggleGroup(generateChoiceGroup);
		similarGenerateChoice.setSelected(true);
		similarGenerateChoice.setToggleGroup(generateChoiceGroup);

		// The list selection can change without a refresh event, so the variation choice
		// tracks each column's selection directly; the update is deferred with runLater.
		for (var column : List.of(patternColumn1, patternColumn2, patternColumn3, patternColumn4)) {
			column.getSelectionModel().selectedItemProperty().addListener((o, was, now) -> Platform.runLater(this::updateGenerateChoice));
		}
		updateGenerateChoice();

		// Each action evicts cached renders first, so a file rendered before the change cannot be
		// dragged out afterwards.
		generateButton.setOnAction(event -> {
			invalidatePatternCache();
			generate();
		});
		removePatternButton.setOnAction(event -> {
			invalidatePatternCache();
			channelPatterns.removePattern();
		});
		clearPatternsButton.setOnAction(event -> {
			invalidatePatternCache();
			channelPatterns.deletePatterns();
		});

		// Creative-model generation is hidden unless the experimental flag is enabled.
		applyExperimentalVisibility();
		ExperimentalFeatures.addListener(this::applyExperimentalVisibility);

		// The inline settings are shown only while the pattern pane is visible, and the More menu
		// is disabled while it is hidden.
		inlinePatternSettings.visibleProperty().bind(patternPane.visibleProperty());
		moreButton.disableProperty().bind(patternPane.visibleProperty().not());
	}

	/**
	 * Connects the column panel to the pattern model once it exists: draws the stacking spines,
	 * sizes the visible columns to the column box width and keeps the headings and the
	 * variation choice in step with every refresh.
	 */
	private void layOutColumns() {
		// Assumes channelPatterns has been started, which is why prepare calls this only after
		// start.
		HierarchicalMultiList<GeneratedPattern> patterns = channelPatterns.getPatternList();
		patternSpineBox.getChildren().setAll(new ColumnSpines(patterns));
		patterns.fitColumns(patternColumnBox.widthProperty(), MIN_COLUMN_WIDTH);
		patterns.addRefreshListener(this::updateColumnHeadings);
		patterns.addRefreshListener(this::updateGenerateChoice);
		updateColumnHeadings();
	}

	/**
	 * Labels each shown column by its depth on the chosen path - "NEW PATTERNS" for depth zero,
	 * "VARIATIONS OF &lt;key&gt;" for deeper columns - counted from the viewport offset, so
	 * scrolling renames the columns in place. Columns past the path's depth stay blank.
	 */
	private void updateColumnHeadings() {
		HierarchicalMultiList<GeneratedPattern> patterns = channelPatterns.getPatternList();
		List<Label> headings = List.of(patternColumnHeading1, patternColumnHeading2, patternColumnHeading3, patternColumnHeading4);
		for (int i = 0; i < headings.size(); i++) {
			// Column i shows depth (viewport offset + i); depth zero is the root group.
			int depth = patterns.getViewportOffset() + i;
			String heading = "";
			if (depth == 0) {
				heading = "NEW PATTERNS";
			} else if (depth <= patterns.getPath().size()) {
				heading = "VARIATIONS OF " + patternKey(patterns.getPathElement(depth - 1));
			}
			headings.get(i).setText(heading);
		}
	}

	/** The first column's heading. */
	public Label getFirstColumnHeading() { return patternColumnHeading1; }

	/**
	 * Wires the pattern controller into the scene, pulling each input from this view's bound
	 * controls, then lays out the pattern columns, attaches the drag handling for the pattern
	 * lists, and wires the busy-state of the pattern controls to the application's status.
	 *
	 * @param scene the scene the patterns are generated into
	 * @param playerCount the player count passed to the pattern controller
	 * @param library the library generated patterns are sent to (its disk usage is updated after generation)
	 */
	public void prepare(AudioScene<?> scene, int playerCount, LibraryController library) {
		// Stored first because outputName and generateMl later read the scene's channel names.
		this.scene = scene;
		this.library = library;
		// Each call to prepare builds a fresh controller, and it is given the controls injected
		// into this view.
		channelPatterns = new ChannelPatternController();
		channelPatterns.setPatternPane(patternPane);
		channelPatterns.setPatternColumn1(patternColumn1);
		channelPatterns.setPatternColumn2(patternColumn2);
		channelPatterns.setPatternColumn3(patternColumn3);
		channelPatterns.setPatternColumn4(patternColumn4);
		channelPatterns.setChannelSelection(patternChannelSelection);
		channelPatterns.setDurationField(durationField);
		channelPatterns.setPatternCountSelection(patternCountSelection);
		channelPatterns.setMinLayerScaleSelection(minLayerScaleSelection);
		channelPatterns.setScaleTraversalDepthLabel(patternScaleTraversalDepthLabel);
		channelPatterns.setScaleTraversalDepthSelection(patternScaleTraversalDepthSelection);
		channelPatterns.setChordTraversalChoice(chordTraversalChoice);
		channelPatterns.setSequenceTraversalChoice(sequenceTraversalChoice);
		channelPatterns.setMelodicBox(patternMelodicBox);
		channelPatterns.setEfxBox(efxBox);
		channelPatterns.setReverbBox(reverbBox);
		channelPatterns.setAutomationVariationSlider(automationVariationSlider);
		channelPatterns.setLivePatternStatusLabel(livePatternStatusLabel);
		channelPatterns.setRandomGenerateChoice(randomGenerateChoice);
		channelPatterns.setSimilarGenerateChoice(similarGenerateChoice);

		// The controller is initialized, then started on the scene, before it receives the library
		// as its sink and before the columns are laid out.
		channelPatterns.initialize();
		channelPatterns.start(scene, playerCount);
		channelPatterns.setPatternSink(library);
		layOutColumns();
		installPatternColumnDragSources();
		// Repeated now that channelPatterns exists; the call in initialize could only see a null
		// controller.
		updateGenerateChoice();

		// Generate goes through updateGenerateButton so that the channel requirement still applies
		// when the busy state clears.
		AppStatus.addBusyListener(() -> {
			generateCountSlider.setDisable(AppStatus.isBusy());
			updateGenerateButton();
			removePatternButton.setDisable(AppStatus.isBusy());
			clearPatternsButton.setDisable(AppStatus.isBusy());
		});
	}

	/**
	 * Generates the next batch of patterns for the chosen channel. The requested variation
	 * type ("Variations of selected" or "New random patterns") is passed straight through.
	 * Under the creative toggle the batch is instead produced by the SkyTNT accompaniment
	 * model, with the role derived from the channel's name.
	 */
	public void generate() {
		int count = generateCountSlider.valueProperty().getValue().intValue();
		// The batch duration is taken from the first selected pattern layer.
		double duration = channelPatterns.getSelectedPatternLayers().get(0).getDuration();
		// Through the button this is never null, because updateGenerateButton enables Generate
		// only once a channel is chosen.
		int channel = patternChannelSelection.getValue().intValue();

		if (mlCreativeBox.isSelected()) {
			generateMl(channel, duration, count);
			return;
		}

		// A progress of -1 makes the JavaFX bar indeterminate until the first pattern reports in.
		generationProgressBar.setProgress(-1);
		generationProgressBar.setVisible(true);

		// An atomic counter, because the per-pattern callback can be invoked from whichever thread
		// does the generation.
		AtomicInteger completed = new AtomicInteger(0);
		// The name base is fixed once per batch. nextOutputFile then reserves a separate file for
		// each pattern.
		GeneratedFileName name = outputName(channel, similarGenerateChoice.isSelected());
		channelPatterns.generate(isVariationOfSelected(), channel,
				count, duration,
				() -> nextOutputFile(name),
				pattern -> generated(completed, count),
				this::generationFinished);
	}

	/**
	 * Produces patterns for {@code channel} using the SkyTNT accompaniment model, writing
	 * each file to the generated output directory. The model download reports its progress
	 * on the generation progress bar.
	 */
	private void generateMl(int channel, double duration, int count) {
		if (modelController == null) {
			displayError("Creative generation is unavailable right now.");
			return;
		}

		// A null role means the channel's name does not map to any of the roles the model
		// understands.
		String role = ChannelTrackMapping.roleForChannel(scene.getChannelNames(), channel);
		if (role == null) {
			displayError("Creative generation does not recognize the selected channel's role\n(expected one of " +
					ChannelTrackMapping.CANONICAL_ROLES + ").");
			return;
		}

		AtomicInteger completed = new AtomicInteger(0);
		// The first callback receives download progress for the bar; the second receives the
		// weights path once the model is available.
		modelController.confirmSkyTntDownload(
				progress -> updateProgress(generationProgressBar, progress),
				weightsPath -> {
					SkyTntAccompanimentGenerator generator;
					// If the generator cannot be obtained, the busy state is released and the bar
					// is completed before the error is shown on the FX thread, so the view does
					// not stay blocked.
					try {
						generator = modelController.getAccompanimentGenerator(weightsPath);
					} catch (Exception e) {
						recordError(e);
						AppStatus.setBusy(false);
						updateProgress(generationProgressBar, 1.0);
						Platform.runLater(() -> displayError("Creative generation is unavailable.\n" + e.getMessage()));
						return;
					}

					// Switches back to indeterminate between the download progress and the first
					// generated pattern.
					updateProgress(generationProgressBar, -1);
					// Creative batches always take their name from the channel, never from a
					// selected parent.
					GeneratedFileName name = outputName(channel, false);
					channelPatterns.generateMl(generator, role,
							channel, count, duration,
							() -> nextOutputFile(name),
							pattern -> generated(completed, count),
							this::generationFinished);
				});
	}

	/**
	 * Chooses where the next generated file goes: variations of a selected pattern are numbered
	 * from their parent's stem, unless that stem is a random key; otherwise the channel's
	 * display name plus "pattern" is used.
	 */
	private GeneratedFileName outputName(int channel, boolean variation) {
		// Example: a variation of a pattern whose stem is "Bass pattern" is named from "Bass
		// pattern v". A new batch on a channel named "Drums" is named from "Drums pattern".
		GeneratedPattern parent = variation ? channelPatterns.getSelectedPattern() : null;
		String parentStem = parent == null ? null : new SampleFileName(parent.getWavFile()).stem();
		if (parentStem != null && !GeneratedFileName.isRandomKey(parentStem)) {
			return new GeneratedFileName(parentStem + " v", "", 1);
		}

		return new GeneratedFileName(scene.getChannelNames().get(channel) + " pattern");
	}

	/**
	 * Wrapping the IOException as UncheckedIOException lets this be used as a supplier, which
	 * cannot throw checked exceptions.
	 */
	private String nextOutputFile(GeneratedFileName name) {
		try {
			return name.reserveIn(getGeneratedOutput()).getPath();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void generated(AtomicInteger completed, int count) {
		Platform.runLater(() -> {
			// Example with count 4: the third call sets 0.75 and the bar stays visible; the fourth
			// sets 1.0 and hides it.
			double progress = (double) completed.incrementAndGet() / count;
			generationProgressBar.setProgress(progress);
			generationProgressBar.setVisible(progress < 1.0);
		});
	}

	/**
	 * This hides the bar even if fewer than count patterns reported in, and it refreshes the
	 * library's disk usage after the new files are written.
	 */
	private void generationFinished() {
		Platform.runLater(() -> {
			generationProgressBar.setProgress(1.0);
			generationProgressBar.setVisible(false);
			if (library != null) library.updateDiskSpace();
		});
	}

	/**
	 * Keeps the variation choice honest about what the selection can support: a variation
	 * needs a parent, so with no selected pattern {@code Variations of selected} becomes
	 * disabled and yields to {@code New random patterns} - remembering the choice so that
	 * variations resume by themselves once a pattern is selected again.
	 */
	private void updateGenerateChoice() {
		// Example: variations are chosen and the selection is cleared, so random is forced and the
		// flag set. When a pattern is selected again, variations come back if random is still
		// chosen, and the flag is cleared either way.
		boolean selected = channelPatterns != null && channelPatterns.getSelectedPattern() != null;
		similarGenerateChoice.setDisable(!selected);
		if (!selected && similarGenerateChoice.isSelected()) {
			randomGenerateChoice.setSelected(true);
			variationSetAside = true;
		} else if (selected && variationSetAside) {
			if (randomGenerateChoice.isSelected()) {
				similarGenerateChoice.setSelected(true);
			}

			variationSetAside = false;
		}
	}

	/**
	 * Generate is only enabled once a channel is chosen and the application is not busy;
	 * the tooltip says which channel requirement applies.
	 */
	private void updateGenerateButton() {
		boolean channel = patternChannelSelection.getValue() != null;
		generateButton.setDisable(AppStatus.isBusy() || !channel);
		generateButton.setTooltip(createTooltip(channel
				? "Generate patterns for the chosen channel"
				: "Choose a channel to generate patterns for"));
	}

	// Creative-model generation is an experimental option, hidden and forcibly reset unless the
	// experimental flag is enabled.
	private void applyExperimentalVisibility() {
		boolean enabled = ExperimentalFeatures.isEnabled();
		// Clearing the selection means a hidden checkbox can never send generate down the creative
		// path.
		if (!enabled) mlCreativeBox.setSelected(false);
		mlCreativeBox.setVisible(enabled);
		mlCreativeBox.setManaged(enabled);
	}

	/**
	 * Clears cached drag renders for every pattern that has been noted as selected; used
	 * before the Generate and Remove/Delete operations so a stale file can never be dragged out.
	 */
	private void invalidatePatternCache() {
		// The keys are cleared even when there is no cache, so the set never grows past the
		// current batch of selections.
		if (renderCache != null) {
			for (GeneratedPattern key : patternCacheKeys) {
				renderCache.invalidate(key);
			}
		}

		patternCacheKeys.clear();
	}

	/** Registers each pattern column's selection with the render cache and wires its drag source. */
	private void installPatternColumnDragSources() {
		// Without a render cache, the columns get neither selection tracking nor drag support.
		if (renderCache == null) return;
		for (var column : List.of(patternColumn1, patternColumn2, patternColumn3, patternColumn4)) {
			// Each new selection is recorded, so its render can be evicted by the next Generate,
			// Remove or Clear.
			column.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue != null) noteSelected(newValue);
			});
			DragSupport.installAudioFileDragSource(column,
					() -> resolveDragPayload(column),
					() -> resolveDisplayName(column),
					() -> false);   // drag is never gated
		}
	}

	// Pattern cache keys are tracked so the Generate / Remove / Delete actions can evict them
	// all at once via invalidatePatternCache().
	private void noteSelected(GeneratedPattern pattern) {
		if (renderCache == null) return;
		patternCacheKeys.add(pattern);
		// The cache is handed a supplier for the pattern's existing file rather than the file
		// itself.
		renderCache.noteSelected(pattern, pattern::getExistingFile);
	}

	private String resolveDisplayName(ListView<GeneratedPattern> column) {
		GeneratedPattern p = column.getSelectionModel().getSelectedItem();
		return p == null ? null : displayName(p);
	}

	private DragSupport.AudioFilePayload resolveDragPayload(ListView<GeneratedPattern> column) {
		GeneratedPattern p = column.getSelectionModel().getSelectedItem();
		if (p == null || renderCache == null) return DragSupport.AudioFilePayload.EMPTY;

		// Noted again at drag time because an eviction may have cleared the keys while the same
		// item stayed selected. Without this, the render produced for this drag would escape the
		// next eviction.
		noteSelected(p);
		var rendered = renderCache.renderedForDrag(p);
		// A missing render, or one whose file no longer exists, yields an empty payload instead of
		// a path that points to nothing.
		if (rendered == null || !rendered.exists()) return DragSupport.AudioFilePayload.EMPTY;
		return DragSupport.AudioFilePayload.fromFile(rendered);
	}
}
