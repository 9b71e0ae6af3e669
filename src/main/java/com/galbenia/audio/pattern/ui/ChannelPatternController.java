/*
 * Drives a JavaFX panel that edits the pattern settings of one scene channel, generates new
 * patterns for that channel by rendering cloned scenes, and manages the tree of generated patterns
 * shown across up to four list columns. initialize wires listeners to the injected controls, start
 * attaches the scene and the context menu, and setLibrary loads the saved pattern tree; the
 * controls must be set before initialize, and the scene before any channel is displayed. Control
 * edits go through applyEdit into the scene and, when one is open for the same channel, into a
 * live playback session. Structural edits go through runEdit, which asks the user to confirm.
 * Generation and deletion each run on their own thread; generation will not start while either
 * thread is set, and a deletion will not start while another is running.
 */
package com.galbenia.audio.pattern.ui;

import com.galbenia.audio.mcp.PatternSaveSink;
import com.galbenia.audio.ml.ChannelTrackMapping;
import com.galbenia.audio.ml.MidiToPatternConverter;
import com.galbenia.audio.ml.SkyTntAccompanimentGenerator;
import com.galbenia.audio.pattern.ChannelPatternLayers;
import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.audio.pattern.RenderSceneSettings;
import com.galbenia.audio.pattern.live.LivePatternEdit;
import com.galbenia.audio.pattern.live.LivePatternSession;
import com.galbenia.audio.pattern.live.LivePatternStatus;
import com.galbenia.audio.pattern.live.LivePlaybackHandle;
import com.galbenia.audio.pattern.live.LivePlaybackSwitch;
import com.galbenia.audio.pattern.live.LiveSelection;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.AudioSceneChangeHandler;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.audio.ui.RatioStrings;
import com.galbenia.audio.ui.SampleRenameDialog;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.ColorManager;
import com.galbenia.ui.FXApp;
import com.galbenia.ui.FXController;
import com.galbenia.ui.FXFeatures;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.galbenia.collect.PackedCollection;
import org.galbenia.event.DefaultEvent;
import org.galbenia.heredity.Genome;
import org.galbenia.heredity.ProjectedGenome;
import org.galbenia.io.Console;
import org.galbenia.music.arrange.AudioSceneContext;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.data.ParameterFunction;
import org.galbenia.music.data.ParameterSet;
import org.galbenia.music.midi.MidiNoteEvent;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.PatternNote;
import org.galbenia.music.notes.PatternNoteAudio;
import org.galbenia.music.notes.PatternNoteAudioChoice;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.music.pattern.PatternLayerManager;
import org.galbenia.music.pattern.ScaleTraversalStrategy;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.notes.SceneAudioNode;
import org.galbenia.studio.optimize.AudioScenePopulation;
import org.galbenia.studio.persistence.AudioLibraryPersistence;

/**
 * Console output from this controller goes to FXController.console through the override at the
 * end.
 */
public class ChannelPatternController implements FXFeatures, LibraryFeatures {
	/**
	 * Shown when a pattern is opened into a channel without a seed, and when a generation finds no
	 * seed notes among the channel's valid notes.
	 */
	static final String NO_SEED_SAMPLES_MESSAGE =
			"There are no seed samples for the selected channel.\n" +
			"Make sure that there is at least one category\n" +
			"that has 'Use as Seed' selected.";

	/**
	 * Handed to the change handler on every runEdit call; because it is single-threaded, any tasks
	 * it runs execute one at a time in submission order.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();

	private Pane patternPane;

	private ListView<GeneratedPattern> patternColumn1;
	private ListView<GeneratedPattern> patternColumn2;
	private ListView<GeneratedPattern> patternColumn3;
	private ListView<GeneratedPattern> patternColumn4;

	/**
	 * Preference key holding the last chosen channel index; updateChannelSelection reads it when
	 * the combo box has no value.
	 */
	private static final String CHANNEL_KEY = "combineChannel";
	private ComboBox<Integer> channelSelection;
	private TextField durationField;
	private ComboBox<Integer> patternCountSelection;
	private ComboBox<Integer> layerCountSelection;
	private ComboBox<String> minLayerScaleSelection;
	private Label scaleTraversalDepthLabel;
	private ComboBox<Integer> scaleTraversalDepthSelection;
	private RadioButton chordTraversalChoice;
	private RadioButton sequenceTraversalChoice;
	private CheckBox melodicBox;
	private CheckBox efxBox;
	private CheckBox reverbBox;
	private Slider automationVariationSlider;
	private Label livePatternStatusLabel;

	/**
	 * When null, live playback is off and selections go to the library instead.
	 */
	private LivePlaybackHandle livePlayback;
	/**
	 * At most one session, bound to one channel; it is replaced when a pattern is played on
	 * another channel or after it closes.
	 */
	private LivePatternSession liveSession;

	private RadioButton randomGenerateChoice;
	private RadioButton similarGenerateChoice;
	private HierarchicalMultiList<GeneratedPattern> patternList;

	private AudioSceneChangeHandler changeHandler;
	/**
	 * confirmingChanges is true while confirmChange waits on its dialog, and updatingDisplay is
	 * true while updateChannelDisplay pushes model values into the controls; listeners that check
	 * either flag skip their edit, so programmatic changes do not start new edits. validSelection
	 * keeps the last valid flag for the overloads that do not pass one.
	 */
	private boolean confirmingChanges, updatingDisplay, validSelection;

	private RatioStrings ratios;

	private AudioScene<?> scene;
	private AudioLibraryUI library;
	private PatternSaveSink patternSink;

	/**
	 * Non-null while a background generation runs; generate and generateMl refuse to start while
	 * it or deletePatternThread is set, and each worker clears it in its finally block.
	 */
	private Thread generationThread;
	/**
	 * Non-null while a deletion runs; it blocks further deletions and any generation.
	 */
	private Thread deletePatternThread;

	/**
	 * channelSelection, durationField, patternCountSelection, scaleTraversalDepthSelection,
	 * melodicBox and the label are used without null checks here, so they must be injected; the
	 * other optional controls are skipped when null.
	 */
	public void initialize() {
		ratios = new RatioStrings(7);
		ratios.addPowerConstants(6);

		// The text for a channel index is its scene channel name when the scene has that many
		// names, otherwise a one-based label, e.g. index 2 with two names gives "Channel 3"; it
		// reads scene, so start must have run before items render.
		channelSelection.setConverter(new StringConverter<>() {
			@Override
			public String toString(Integer channel) {
				if (channel == null) return "";

				if (scene.getChannelNames() != null &&
						scene.getChannelNames().size() > channel) {
					return scene.getChannelNames().get(channel);
				} else {
					return "Channel " + (channel + 1);
				}
			}

			@Override
			public Integer fromString(String string) { throw new UnsupportedOperationException(); }
		});
		// The drop-down cells and the button cell below share getChannelName and style each row by
		// that name; empty cells clear both text and style because cells are reused.
		channelSelection.setCellFactory(lv -> new ListCell<>() {
			@Override
			protected void updateItem(Integer channel, boolean empty) {
				super.updateItem(channel, empty);
				if (empty || channel == null) {
					setText(null);
					setStyle("");
				} else {
					String name = getChannelName(channel);
					setText(name);
					setStyle(ColorManager.getChannelRowStyle(name));
				}
			}
		});
		channelSelection.setButtonCell(new ListCell<>() {
			@Override
			protected void updateItem(Integer channel, boolean empty) {
				super.updateItem(channel, empty);
				if (empty || channel == null) {
					setText(null);
					setStyle("");
				} else {
					String name = getChannelName(channel);
					setText(name);
					setStyle(ColorManager.getChannelRowStyle(name));
				}
			}
		});
		// Picking a different channel ends a live session bound to another channel, stores the new
		// index in the preferences (null selections are not stored), then reloads the controls
		// from the new channel's patterns.
		channelSelection.getSelectionModel().selectedItemProperty()
					.addListener((obs, oldV, newV) -> {
						// End the live session here if the channel changed
						if (liveSession != null &&
								!Objects.equals(newV, liveSession.getChannel())) {
							endLiveSession();
						}

						if (newV != null) {
							channelPreferences().putInt(CHANNEL_KEY, newV);
						}
						updateChannelDisplay();
					});
		// Runs when the duration field is committed. Non-numeric text is replaced by the first
		// pattern's current duration truncated to int and nothing changes, e.g. "abc" over a
		// duration of 8.0 restores "8".
		FXApp.registerTextField(durationField, () -> {
			var patterns = getSelectedPatternLayers();
			if (patterns == null) return;

			int dur = (int) patterns.get(0).getDuration();

			try {
				dur = Integer.parseInt(durationField.getText());
			} catch (NumberFormatException e) {
				durationField.setText(String.valueOf(dur));
				return;
			}

			double d = dur;
			// The new duration goes to the main scene first, then to a live session only if it
			// plays this same channel, and then the scene-updated callback runs when one is set;
			// no confirmation is asked.
			LivePatternEdit.of(p -> p.setDuration(d)).applyToMain(scene, getSelectedChannel());
			LivePatternSession session = liveSessionForSelectedChannel();
			if (session != null) session.setDuration(d);

			if (changeHandler.getSceneUpdated() != null) changeHandler.getSceneUpdated().run();
		});
		patternCountSelection.getItems().addAll(IntStream.rangeClosed(1, 6).boxed().collect(Collectors.toList()));
		patternCountSelection.getSelectionModel().selectedItemProperty()
					.addListener((obs, oldV, newV) -> {
						var patterns = getSelectedPatternLayers();
						if (patterns == null) return;
						// Skipped while a confirmation is pending or the display is being
						// refreshed, so selecting the model's own value in updateChannelDisplay
						// does not prompt.
						if (confirmingChanges || updatingDisplay) return;

						// Prompts only when the new count differs from the count of patterns that
						// have layers. On confirmation each (c, p) pair gets the current layer
						// count when c is below the new count and zero otherwise, e.g. new count 3
						// with 2 layers gives c 0 to 2 two layers and c 3 and up none.
						// updateChannelDisplay is passed as the second task to reload the
						// controls.
						runEdit(getSelectedPatternCount(), newV, () -> {
							int layers = getSelectedLayerCount();
							applyEdit(LivePatternEdit.refreshing(
									(c, p) -> p.setLayerCount(c < newV ? layers : 0)));

							if (changeHandler.getSceneUpdated() != null) {
								changeHandler.getSceneUpdated().run();
							}
						}, this::updateChannelDisplay);
			});

		if (layerCountSelection != null) {
			// Zero is offered here, unlike the pattern count.
			layerCountSelection.getItems().addAll(IntStream.rangeClosed(0, 6).boxed().toList());
			layerCountSelection.getSelectionModel().selectedItemProperty()
						.addListener((obs, oldV, newV) -> {
				var patterns = getSelectedPatternLayers();
				if (patterns == null) return;
				if (confirmingChanges || updatingDisplay) return;

				// Only the first patternCount entries take the new layer count and the rest stay
				// at zero, so the number of active patterns is kept, e.g. new count 4 with 2
				// active patterns gives c 0 and 1 four layers each.
				runEdit(getSelectedLayerCount(), newV, () -> {
					int patternCount = getSelectedPatternCount();
					applyEdit(LivePatternEdit.refreshing(
							(c, p) -> p.setLayerCount(c < patternCount ? newV : 0)));

					if (changeHandler.getSceneUpdated() != null) {
						changeHandler.getSceneUpdated().run();
					}
				}, this::updateChannelDisplay);
			});
		}

		if (minLayerScaleSelection != null) {
			minLayerScaleSelection.setItems(ratios.textValues());
			minLayerScaleSelection.getSelectionModel().selectedItemProperty()
						.addListener((obs, oldV, newV) -> {
				var patterns = getSelectedPatternLayers();
				if (patterns == null) return;
				if (confirmingChanges || updatingDisplay) return;

				// Maps the chosen label back to its ratio through the same RatioStrings that
				// filled the list; this edit goes straight to applyEdit with no confirmation.
				double v = ratios.getRatio(newV);
				applyEdit(LivePatternEdit.of(p -> p.setMinLayerScale(v)));
			});
		}

		scaleTraversalDepthSelection.getItems().addAll(IntStream.rangeClosed(1, 5).boxed().collect(Collectors.toList()));
		// This listener does not check updatingDisplay, so the value set by updateChannelDisplay
		// is written back to the main scene; applyEdit still keeps it from the live session during
		// that refresh.
		scaleTraversalDepthSelection.getSelectionModel().selectedItemProperty()
					.addListener((obs, oldV, newV) -> {
						var patterns = getSelectedPatternLayers();
						if (patterns == null) return;
						applyEdit(LivePatternEdit.of(p -> p.setScaleTraversalDepth(newV)));
					});

		ToggleGroup traversalGroup = new ToggleGroup();
		if (chordTraversalChoice != null) chordTraversalChoice.setToggleGroup(traversalGroup);
		if (sequenceTraversalChoice != null) sequenceTraversalChoice.setToggleGroup(traversalGroup);
		traversalGroup.selectedToggleProperty().addListener((obs, oldV, newV) -> {
			var patterns = getSelectedPatternLayers();
			if (patterns == null) return;

			// Only the chord button decides: CHORD when it is selected, SEQUENCE otherwise,
			// including when neither button is selected.
			ScaleTraversalStrategy strategy =
					chordTraversalChoice.isSelected() ? ScaleTraversalStrategy.CHORD
							: ScaleTraversalStrategy.SEQUENCE;
			applyEdit(LivePatternEdit.of(p -> p.setScaleTraversalStrategy(strategy)));
		});

		// The melodic edit applies only when a channel is selected, but the traversal controls are
		// shown or hidden either way.
		melodicBox.selectedProperty().addListener((obs, oldV, newV) -> {
			var patterns = getSelectedPatternLayers();
			if (patterns != null) {
				applyEdit(LivePatternEdit.of(p -> p.setMelodic(newV)));
			}

			updateMelodicDisplay();
		});

		if (efxBox != null) {
			// Checking adds the selected channel to the effects manager's wet channels. Unchecking
			// removes every occurrence from both the effects and the section wet lists, so
			// duplicates from repeated adds are cleared too. A null value changes neither list,
			// and the live runner is then rebuilt.
			efxBox.selectedProperty().addListener((obs, oldV, newV) -> {
				if (Boolean.TRUE.equals(newV)) {
					scene.getEfxManager().getWetChannels().add(channelSelection.getValue());
				} else if (Boolean.FALSE.equals(newV)) {
					while (scene.getEfxManager().getWetChannels().contains(channelSelection.getValue())) {
						scene.getEfxManager().getWetChannels().remove(channelSelection.getValue());
					}

					while (scene.getSectionManager().getWetChannels().contains(channelSelection.getValue())) {
						scene.getSectionManager().getWetChannels().remove(channelSelection.getValue());
					}
				}

				membershipChanged();
			});
		}

		if (reverbBox != null) {
			// Checking adds the selected channel to the mixdown reverb channels and unchecking
			// removes every occurrence of it; either way the live runner is rebuilt.
			reverbBox.selectedProperty().addListener((obs, oldV, newV) -> {
				if (Boolean.TRUE.equals(newV)) {
					scene.getMixdownManager().getReverbChannels().add(channelSelection.getValue());
				} else if (Boolean.FALSE.equals(newV)) {
					while (scene.getMixdownManager().getReverbChannels().contains(channelSelection.getValue())) {
						scene.getMixdownManager().getReverbChannels().remove(channelSelection.getValue());
					}

					while (scene.getMixdownManager().getReverbChannels().contains(channelSelection.getValue())) {
						scene.getMixdownManager().getReverbChannels().remove(channelSelection.getValue());
					}
				}

				membershipChanged();
			});
		}

		if (automationVariationSlider != null) {
			// The slider value is a percentage and the session takes a fraction, e.g. 35 becomes
			// 0.35; it only reaches an open session, while new sessions read the slider when
			// created.
			automationVariationSlider.valueProperty().addListener((obs, oldV, newV) -> {
				if (liveSession != null) {
					liveSession.setAutomationVariation(newV.doubleValue() / 100.0);
				}
			});
		}

		// When the selection is cleared, similar generation is switched off and the valid flag is
		// reset; a selection plays or shows the pattern, and the third callback removes the
		// selected pattern.
		patternList = new HierarchicalMultiList<>(
					this::patternColumnName,
					selected -> {
						if (selected == null) {
							updateGenerationOptions(false, false);
						} else {
							updatePattern();
						}
					},
					selected -> removePattern());
		// Columns that were not injected are skipped, so the list may have fewer than four.
		if (patternColumn1 != null) patternList.addList(patternColumn1);
		if (patternColumn2 != null) patternList.addList(patternColumn2);
		if (patternColumn3 != null) patternList.addList(patternColumn3);
		if (patternColumn4 != null) patternList.addList(patternColumn4);
	}

	/**
	 * Stores the scene, then builds the pattern context menu with playerCount minus one channel
	 * items, e.g. playerCount 4 gives "Channel 1" to "Channel 3", each passing its zero-based
	 * index and the current-selection supplier to publish, and a save-to-library item last.
	 */
	public void start(AudioScene<?> scene, int playerCount) {
		this.scene = scene;

		ContextMenu root = new ContextMenu();

		for (int i = 0; i < playerCount - 1; i++) {
			MenuItem item = new MenuItem("Channel " + (i + 1));
			item.setOnAction(publish(i, patternList::getSelected));
			root.getItems().add(item);
		}

		MenuItem saveToLibrary = new MenuItem("Save to library…");
		saveToLibrary.setOnAction(e -> saveSelectedPatternToLibrary());
		root.getItems().add(saveToLibrary);

		patternList.setContextMenu(root);
		patternList.start();

		// Whenever the busy state is reported, every editing control is disabled while busy (the
		// duration field is made read-only instead), and the generation choices are re-evaluated
		// so similar generation cannot be chosen while busy.
		AppStatus.addBusyListener(() -> {
			channelSelection.setDisable(AppStatus.isBusy());
			durationField.setEditable(!AppStatus.isBusy());
			patternCountSelection.setDisable(AppStatus.isBusy());
			if (layerCountSelection != null) layerCountSelection.setDisable(AppStatus.isBusy());
			if (minLayerScaleSelection != null) minLayerScaleSelection.setDisable(AppStatus.isBusy());
			if (scaleTraversalDepthSelection != null) scaleTraversalDepthSelection.setDisable(AppStatus.isBusy());
			if (chordTraversalChoice != null) chordTraversalChoice.setDisable(AppStatus.isBusy());
			if (sequenceTraversalChoice != null) sequenceTraversalChoice.setDisable(AppStatus.isBusy());
			melodicBox.setDisable(AppStatus.isBusy());
			if (efxBox != null) efxBox.setDisable(AppStatus.isBusy());
			if (reverbBox != null) reverbBox.setDisable(AppStatus.isBusy());

			if (similarGenerateChoice != null) {
				updateGenerationOptions(getSelectedPattern() != null);
			}
		});
	}

	public void setSceneChangeHandler(AudioSceneChangeHandler changeHandler) {
		this.changeHandler = changeHandler;
	}

	public AudioLibraryUI getLibrary() { return library; }

	public void setLibrary(AudioLibraryUI library) {
		// A non-null library immediately loads its generated-pattern root into the list; null
		// leaves the current tree shown.
		this.library = library;
		if (this.library != null) {
			loadPatterns(this.library.getGeneratedPatternRoot());
		}
	}

	public void setPatternSink(PatternSaveSink patternSink) {
		this.patternSink = patternSink;
	}

	/**
	 * Prompts for a pattern name and saves the currently selected pattern to the
	 * library.
	 *
	 * @return the id of the saved pattern, or null if nothing was selected, the
	 *         user cancelled, or saving failed
	 */
	public String saveSelectedPatternToLibrary() {
		GeneratedPattern pattern = getSelectedPattern();
		if (pattern == null) return null;

		if (library == null || patternSink == null) {
			displayError("Please choose a library location before saving patterns.");
			return null;
		}

		// A pattern without elements is refused before any prompt.
		if (pattern.hasEmptyPattern()) {
			displayError("This pattern has no elements, so there is nothing to save.");
			return null;
		}

		// An empty result means the dialog was cancelled; the pattern's display name is the
		// suggested default.
		var name = SampleRenameDialog.promptLabel("Save pattern", "Pattern name", displayName(pattern));
		if (name.isEmpty()) return null;

		// A null id from the sink is treated as a failed save and reported, and null is still
		// returned to the caller.
		String id = patternSink.savePattern(name.get(), pattern.getPatternElements());
		if (id == null) displayError("Unable to save the pattern to the library.");
		return id;
	}

	/**
	 * Loads saved pattern elements into the selected channel's pattern layers.
	 *
	 * @param elements the saved pattern elements to install
	 * @return true if the edit to install the pattern was started
	 */
	public boolean openPattern(List<PatternElement> elements) {
		// All checks run on the calling thread before any edit is queued; each failure shows an
		// error and returns false.
		if (elements == null || scene == null) return false;

		Integer channelValue = channelSelection == null ? null : channelSelection.getValue();
		if (channelValue == null) {
			displayError("Choose a channel before opening a pattern.");
			return false;
		}

		int channel = channelValue;
		// This view only checks that the channel has layers and a seed; the install builds a fresh
		// one.
		ChannelPatternLayers layers = new ChannelPatternLayers(scene, channel);
		if (layers.isEmpty()) {
			displayError("The selected channel has no pattern layer to open into.");
			return false;
		}

		if (!layers.hasSeed()) {
			displayError(NO_SEED_SAMPLES_MESSAGE);
			return false;
		}
		// This runEdit form always asks for confirmation. Installing through a new
		// ChannelPatternLayers uses the scene as it is when the edit runs, and true means the edit
		// was queued, not that it was confirmed or installed.
		runEdit(() -> {
			new ChannelPatternLayers(scene, channel).install(elements);
			updateChannelDisplay();
		}, this::updateChannelDisplay);
		return true;
	}

	/**
	 * Returns null when no channel is selected; a new ChannelPatternLayers view is built on every
	 * call.
	 */
	public List<PatternLayerManager> getSelectedPatternLayers() {
		int index = channelSelection.getSelectionModel().getSelectedIndex();
		if (index < 0) return null;

		return new ChannelPatternLayers(scene, index).layers();
	}

	/**
	 * Counts patterns with at least one layer; a channel must be selected, since a null list
	 * throws here.
	 */
	public Integer getSelectedPatternCount() {
		return (int) getSelectedPatternLayers().stream().filter(p -> p.getLayerCount() > 0).count();
	}

	/**
	 * Uses the first pattern's layer count, or 1 when the channel has no patterns.
	 */
	public Integer getSelectedLayerCount() {
		return getSelectedPatternLayers().stream().findFirst().map(PatternLayerManager::getLayerCount).orElse(1);
	}

	public void runEdit(Runnable task, Runnable safeTask) {
		// Always prompts before running the task.
		runEdit(this::confirmChange, task, safeTask);
	}

	public <T> void runEdit(T requested, T active, Runnable task, Runnable safeTask) {
		// Prompts only when the requested value differs from the active one.
		runEdit(() -> confirmChange(requested, active), task, safeTask);
	}

	/**
	 * The task is wrapped so that after it runs the generation choices are refreshed with similar
	 * generation switched off; the executor and Platform::runLater are handed to the change
	 * handler with the confirm step.
	 */
	private void runEdit(Supplier<Boolean> confirmTask, Runnable task, Runnable safeTask) {
		changeHandler.runEdit(executor, Platform::runLater,
				confirmTask, () -> {
					if (task != null) task.run();
					updateGenerationOptions(getSelectedPattern() != null, false);
				}, safeTask);
	}

	/**
	 * Equal values return false without showing the dialog, so reselecting the current value asks
	 * nothing.
	 */
	public <T> boolean confirmChange(T requested, T active) {
		if (!Objects.equals(requested, active)) {
			return confirmChange();
		} else {
			return false;
		}
	}

	/**
	 * Builds a small modal dialog and blocks the calling thread on a latch until OK (true) or
	 * Cancel (false) is pressed. The dialog is shown through Platform.runLater, so this must not
	 * be called on the JavaFX thread, which would then never get to show it. confirmingChanges
	 * stays true while waiting, so control listeners ignore changes made meanwhile.
	 */
	public boolean confirmChange() {
		try {
			confirmingChanges = true;

			AtomicInteger result = new AtomicInteger();
			CountDownLatch latch = new CountDownLatch(1);

			int w = 300, h = 100;
			AnchorPane pane = new AnchorPane();
			pane.setPrefSize(w, h);

			Label label = new Label("Modifying the scene structure will reset all networks");
			AnchorPane.setTopAnchor(label, 20.0);
			AnchorPane.setLeftAnchor(label, 10.0);
			Button ok = new Button("OK");
			ok.setDefaultButton(true);
			AnchorPane.setBottomAnchor(ok, 10.0);
			AnchorPane.setRightAnchor(ok, 10.0);
			Button cancel = new Button("Cancel");
			cancel.setCancelButton(true);
			AnchorPane.setBottomAnchor(cancel, 10.0);
			AnchorPane.setRightAnchor(cancel, 60.0);
			pane.getChildren().add(label);
			pane.getChildren().add(ok);
			pane.getChildren().add(cancel);

			// The stage must be created and shown on the JavaFX thread; the button handlers set
			// the result before counting the latch down, so the waiting thread reads the final
			// value.
			Platform.runLater(() -> {
				Scene scene = new Scene(pane, w, h);
				scene.getStylesheets().add("stylesheet.css");

				Stage modal = new Stage();
				modal.initModality(Modality.APPLICATION_MODAL);
				modal.setAlwaysOnTop(true);
				modal.setScene(scene);
				modal.setTitle("Confirm Change");

				ok.setOnAction(actionEvent -> {
					modal.close();
					result.set(1);
					latch.countDown();
				});

				modal.setOnCloseRequest(windowEvent -> {
					result.set(0);
					latch.countDown();
				});

				cancel.setOnAction(actionEvent -> {
					modal.close();
					result.set(0);
					latch.countDown();
				});

				modal.show();
			});

			// An interrupt while waiting is rethrown unchecked, and the finally block still clears
			// confirmingChanges.
			try {
				latch.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			return result.get() == 1;
		} finally {
			confirmingChanges = false;
		}
	}

	/**
	 * Builds the error message shown when a channel has no valid samples. The
	 * generic message is used unless the channel is melodic, but the categories
	 * whose samples are valid for it are flagged as percussive (which is why no
	 * samples qualify).
	 */
	private String noActiveSamplesMessage(int channel) {
		String generic =
				"There are no active samples for the selected channel.\n" +
				"Make sure that there is at least one category\n" +
				"and that it has a selected sample.";

		// The channel counts as melodic only if it has patterns and all of them are melodic; a
		// channel with no patterns gets the generic message.
		List<PatternLayerManager> channelPatterns = scene.getPatternManager().getPatterns().stream()
				.filter(p -> p.getChannel() == channel).toList();
		boolean melodicChannel = !channelPatterns.isEmpty() &&
				channelPatterns.stream().allMatch(PatternLayerManager::isMelodic);
		if (!melodicChannel) return generic;

		// A choice with a null channel list applies to every channel; it is listed when it is
		// percussive yet has valid notes.
		List<String> offending = scene.getPatternManager().getChoices().stream()
				.filter(c -> c.getChannels() == null || c.getChannels().contains(channel))
				.filter(c -> !c.isMelodic())
				.filter(c -> !c.getValidPatternNotes().isEmpty())
				.map(NoteAudioChoice::getName)
				.toList();
		if (offending.isEmpty()) return generic;

		// The wording follows the count: one name gives "category has", "is percussive" and
		// "Enable 'Melodic' on it", two or more give the plural forms; names are listed one per
		// line with a bullet.
		boolean singular = offending.size() == 1;
		return "There are no active samples for the selected channel.\n\n" +
				"This is a melodic channel, so only categories with 'Melodic' enabled\n" +
				"can be used. The following categor" + (singular ? "y has" : "ies have") +
				" samples and " + (singular ? "is" : "are") +
				" assigned to this\nchannel, but " + (singular ? "is" : "are") + " percussive:\n" +
				offending.stream().map(n -> "  • " + n).collect(Collectors.joining("\n")) +
				"\n\nEnable 'Melodic' on " + (singular ? "it" : "them") + ", or generate to a percussive channel.";
	}

	public void generate(boolean useSelected, int channel, int successCount,
						 double duration, Supplier<String> destinations,
						 Consumer<GeneratedPattern> output,
						 Runnable onCompletion) {
		// A count of zero or less completes at once. A running generation or deletion makes the
		// call return without running onCompletion.
		if (successCount <= 0) {
			if (onCompletion != null) onCompletion.run();
			return;
		}

		if (generationThread != null || deletePatternThread != null) return;

		// With useSelected, results go under the selected pattern at its depth; otherwise pos is
		// -1 and a null parent later means the root.
		int pos = useSelected ? getPatternList().getSelectionDepth() : -1;
		GeneratedPattern pattern = useSelected ? getSelectedPattern() : null;
		boolean patternSelected = pattern != null && pattern.getGenome() != null;

		// Each of the successCount genomes comes from a separate call: a random genome, or the
		// default variation of the selected pattern's genome when it has one.
		UnaryOperator<ProjectedGenome> genomeGenerator = genome -> {
			if (!patternSelected) return genome.random();
			return (ProjectedGenome) AudioScene.defaultVariation()
					.apply((ProjectedGenome) pattern.getGenome());
		};

		// Read here on the calling thread so the worker never touches the slider; the slider must
		// therefore be set for generation.
		double automationVariation = automationVariationSlider.getValue() / 100.0;

		generationThread = new Thread(() -> {
			try {
				// Only choices of this channel's patterns count. validCount sums valid notes of
				// all of them and seedCount only of seed choices, e.g. five valid notes all in
				// non-seed choices gives 5 and 0, so the seed error is shown. An early return
				// still passes through the finally block, which clears busy and runs onCompletion.
				List<NoteAudioChoice> choices = scene.getPatternManager().getPatterns().stream()
						.filter(p -> p.getChannel() == channel)
						.flatMap(PatternLayerManager::choices)
						.toList();
				long seedCount = choices.stream()
						.filter(NoteAudioChoice::isSeed)
						.map(NoteAudioChoice::getValidPatternNotes)
						.mapToLong(List::size)
						.sum();
				long validCount = choices.stream()
						.map(NoteAudioChoice::getValidPatternNotes)
						.mapToLong(List::size)
						.sum();

				if (validCount <= 0) {
					displayError(noActiveSamplesMessage(channel));
					return;
				} else if (seedCount <= 0) {
					displayError(NO_SEED_SAMPLES_MESSAGE);
					return;
				}

				List<Genome<PackedCollection>> genomes =
						IntStream.range(0, successCount)
							.mapToObj(i -> (ProjectedGenome) genomeGenerator.apply(scene.getGenome()))
							.collect(Collectors.toList());

				// Busy is set only after the checks and genome creation; the list moves to the
				// target depth on the JavaFX thread.
				AppStatus.setBusy(true);
				Platform.runLater(() -> { patternList.select(pos); });

				// Rendering uses a clone configured with the duration and automation variation, so
				// the scene itself is not changed; every result is registered against that clone.
				AudioScene<?> clone = scene.clone();
				new RenderSceneSettings(duration, automationVariation).applyTo(clone);

				Consumer<AudioScenePopulation.GenerationResult> resultProcessor = result ->
						registerRenderedPattern(clone, channel, duration, result.getOutputPath(),
								result.getGenome(), result.getGenerationTime(), pattern, pos,
								output, "render_pattern");

				AudioScenePopulation pop = new AudioScenePopulation(clone, genomes);
				try {
					// The frame count for the duration comes from the clone's context for this
					// channel; the clone and population are destroyed after the run even when it
					// fails.
					pop.generate(channel, clone.getContext(List.of(new ChannelInfo(channel))).getFrameForPosition().applyAsInt(duration),
								 destinations, resultProcessor)
								.run();
				} finally {
					clone.destroy();
					pop.destroy();
				}
			} catch (Exception e) {
				recordError(e);
			} finally {
				generationThread = null;
				AppStatus.setBusy(false);
				if (onCompletion != null) onCompletion.run();
			}
		});
		generationThread.start();
	}

	/**
	 * Registers a pattern that has been rendered from a clone of the scene:
	 * discards it if its pattern is empty, saves its wave details, attaches a
	 * {@link SceneAudioNode} for the clone, adds it to the pattern list, and
	 * hands it to {@code output}.
	 */
	private void registerRenderedPattern(AudioScene<?> clone, int channel, double duration,
										 String outputPath, Genome<PackedCollection> genome,
										 long generationTime, GeneratedPattern pattern,
										 int pos, Consumer<GeneratedPattern> output, String eventKey) {
		// Tempo and measures come from the main scene, and the measures are the context's time for
		// the duration.
		double bpm = scene.getTempo().asBPM();
		double measures = scene.getContext(List.of(new ChannelInfo(channel))).getTimeForDuration().applyAsDouble(duration);
		GeneratedPattern p = new GeneratedPattern(outputPath, scene.getChannelNames().get(channel), bpm, duration, measures);
		p.setChannels(List.of(channel));
		p.setGenome(genome);
		p.setGenerationTime(generationTime);
		// Keep the element geometry of this clone's patterns so the pattern can be
		// reopened into a channel later
		p.capturePattern(clone.getPatternManager());

		// An empty pattern renders silence: its file is deleted and nothing is registered, so
		// output is not called and no event is recorded.
		if (p.hasEmptyPattern()) {
			warn("Discarding " + outputPath + " because its pattern has no " +
					"elements, so it is silent");
			if (!new File(outputPath).delete()) {
				warn("Unable to delete " + outputPath);
			}
			return;
		}

		// A failure to save wave details is only warned about; the pattern is still registered.
		try {
			AudioLibraryPersistence.saveWaveDetails(getLibrary().getLibrary().getWaveDetailsFactory()
					.forFile(outputPath), getGeneratedOutput().getPath());
		} catch (Exception e) {
			warn("Unable to save WaveDetails", e);
		}

		// The node is keyed by the pattern key and spans from 0 to the clone's total measures.
		SceneAudioNode node = new SceneAudioNode(p.getKey(), displayName(p),
				clone, List.of(channel));
		node.setRange(0.0, clone.getTotalMeasures());
		p.setSceneAudioNode(node);

		// The new pattern is inserted first under its parent, the root when no parent pattern was
		// given, and the whole tree is saved before the list refresh is queued.
		GeneratedPattern parent = pattern == null ? patternList.getRoot() : pattern;
		parent.addChildFirst(p);
		library.savePatterns();

		// This runs on the worker, so the list is refreshed on the JavaFX thread.
		Platform.runLater(() -> {
			patternList.refresh(pos);
			patternList.redrawDepth(pos);
			patternList.scrollToFirstChild(pos);
		});

		if (output != null) output.accept(p);

		recordEvent(new DefaultEvent(eventKey, p.getGenerationTime()));
	}

	/**
	 * Generates patterns for the given channel using an accompaniment generator.
	 * The generator produces MIDI guided by the other channels, which is
	 * converted into {@link PatternElement}s, installed on a cloned scene with
	 * a fresh random genome, rendered, and registered as a
	 * {@link GeneratedPattern} like the patterns from {@link #generate}.
	 */
	public void generateMl(SkyTntAccompanimentGenerator generator, String instrument,
							int channel, int successCount, double duration,
							Supplier<String> destinations, Consumer<GeneratedPattern> output,
							Runnable onCompletion) {
		// Same guards as generate: nothing to do completes at once, and a running generation or
		// deletion returns without completing.
		if (successCount <= 0) {
			if (onCompletion != null) onCompletion.run();
			return;
		}

		if (generationThread != null || deletePatternThread != null) return;

		generationThread = new Thread(() -> {
			try {
				// The seed is resolved once from the scene for all renders; with no seed choice
				// the error is shown and the finally block still completes.
				ChannelPatternLayers.ChannelSeedChoice seedChoice =
						new ChannelPatternLayers(scene, channel).resolveSeed();
				boolean melodic = seedChoice.melodic();
				NoteAudioChoice choice = seedChoice.seedChoice();

				if (choice == null) {
					displayError(NO_SEED_SAMPLES_MESSAGE);
					return;
				}

				// Each rendered clone draws its note selection from its own genome
				ParameterFunction selectionFunction = ParameterFunction.random();

				// durationTicks is duration times 480 times the beats per measure, e.g. 4 measures
				// of 4 beats gives 7680; maxNewTokens is 32 per unit of duration with a floor of
				// 64, e.g. 4 gives 128 and 1.5 gives 64.
				final int ticksPerBeat = 480;
				final int beatsPerMeasure = scene.getMeasureSize();
				final int durationTicks = (int) (duration * ticksPerBeat * beatsPerMeasure);
				final int maxNewTokens = Math.max(64, (int) (duration * 32));

				AppStatus.setBusy(true);

				// Each render gets its own clone with total measures rounded up, e.g. 2.5 becomes
				// 3. An exception in any render stops the remaining ones, because the catch is
				// outside the loop.
				for (int i = 0; i < successCount; i++) {
					long started = System.currentTimeMillis();
					AudioScene<?> clone = scene.clone();
					try {
						clone.setTotalMeasures((int) Math.ceil(duration));
						clone.setPatternActivityBias(1.0);

						// A fresh random genome for each render, assigned to the clone
						ProjectedGenome defaultGenome = scene.getGenome().random();
						clone.assignGenome(defaultGenome);

						// The prompt comes from the clone's other channels; the generated MIDI is
						// converted with the seed choice and the melodic flag.
						List<MidiNoteEvent> prompt = buildMlPrompt(clone, channel, duration);

						List<MidiNoteEvent> generated = generator.generateAccompaniment(
								prompt, instrument, durationTicks, maxNewTokens,
								1.0, 0.98, 20, ticksPerBeat);

						List<PatternElement> elements = new MidiToPatternConverter().convert(
								generated, choice, melodic, duration, ticksPerBeat, beatsPerMeasure);

						// Set this render's note audio selection from its genome
						applyNoteSelection(elements, genomeNoteSelection(defaultGenome, selectionFunction));

						// Install the generated elements on the clone's channel
						PatternLayerManager manager =
								new ChannelPatternLayers(clone, channel).install(elements, choice, melodic, duration);
						// A missing manager is an error that ends the whole loop.
						if (manager == null) {
							throw new IllegalStateException("No pattern layer manager for channel " + channel);
						}

						// Each render takes a new destination from the supplier. The clone is
						// destroyed after registration even on failure, and the pattern is registered
						// at the root (null parent, pos -1) with the time elapsed since this iteration
						// started.
						String output_ = destinations.get();
						int frames = clone.getContext(List.of(new ChannelInfo(channel))).getFrameForPosition().applyAsInt(duration);
						clone.renderChannel(channel, frames, output_);
						long elapsed = System.currentTimeMillis() - started;
						registerRenderedPattern(clone, channel, duration, output_, defaultGenome,
								elapsed, null, -1, output, "render_pattern_ml");
					} finally {
						clone.destroy();
					}
				}
			} catch (Exception e) {
				recordError(e);
			} finally {
				generationThread = null;
				AppStatus.setBusy(false);
				if (onCompletion != null) onCompletion.run();
			}
		});
		generationThread.start();
	}

	/**
	 * Derives a note-selection value in [0, 1) from the first parameters of the
	 * genome and the given selection function.
	 */
	private double genomeNoteSelection(ProjectedGenome genome, ParameterFunction selectionFunction) {
		// Reads parameters 0, 1 and 2 modulo the length, so a one-value genome uses index 0 three
		// times, and a zero length makes the int modulo throw.
		PackedCollection parameters = genome.getParameters();
		int m = parameters.getMemLength();
		ParameterSet params = new ParameterSet(
				parameters.toDouble(0 % m), parameters.toDouble(1 % m), parameters.toDouble(2 % m));
		double selection = selectionFunction.apply(params);
		// Keeps only the fractional part, e.g. 2.3 gives 0.3 and -0.25 gives 0.75.
		return selection - Math.floor(selection);
	}

	/** Sets the note audio selection on every audio choice layer of the elements. */
	private void applyNoteSelection(List<PatternElement> elements, double selection) {
		// Only layers that are PatternNoteAudioChoice receive the selection; other layers are left
		// unchanged.
		for (PatternElement element : elements) {
			for (PatternNote note : element.getNotes().values()) {
				for (PatternNoteAudio layer : note.getLayers()) {
					if (layer instanceof PatternNoteAudioChoice) {
						((PatternNoteAudioChoice) layer).setNoteAudioSelection(selection);
					}
				}
			}
		}
	}

	/**
	 * Builds a MIDI prompt from the <em>other</em> (non-target) channels of the
	 * scene that have a mapped track role. The target channel is excluded
	 * because it is what the generator produces.
	 */
	private List<MidiNoteEvent> buildMlPrompt(AudioScene<?> clone, int targetChannel, double duration) {
		// Skips the target channel and channels whose role is null or missing from the default
		// mapping. Each remaining channel's events from 0 to duration are exported from its own
		// context, tagged with its track number, and the combined list is sorted by the events'
		// natural order.
		ChannelTrackMapping trackMapping = ChannelTrackMapping.defaultMapping();
		List<String> channelNames = clone.getChannelNames();
		List<MidiNoteEvent> prompt = new ArrayList<>();
		for (int ch = 0; ch < clone.getChannelCount(); ch++) {
			if (ch == targetChannel) continue;

			// Get the track number for this channel
			String role = ChannelTrackMapping.roleForChannel(channelNames, ch);
			if (role == null || !trackMapping.asMap().containsKey(role)) continue;
			int trackNum = trackMapping.trackId(role);

			final int channelIndex = ch;
			AudioSceneContext bounceContext = clone.getContext(List.of(new ChannelInfo(ch)));
			List<MidiNoteEvent> channelEvents = clone.getPatternManager().toMidiEvents(
					bounceContext, 0, duration,
					p -> p.getChannel() == channelIndex);

			// Tag each event with the channel's track number
			for (MidiNoteEvent ev : channelEvents) {
				prompt.add(withTrack(ev, trackNum));
			}
		}
		Collections.sort(prompt);
		return prompt;
	}

	/**
	 * Only NOTE events are rebuilt with the new track; other event types are returned as they are
	 * and keep their own track.
	 */
	private static MidiNoteEvent withTrack(MidiNoteEvent event, int track) {
		if (event.getEventType() != MidiNoteEvent.EventType.NOTE) return event;
		return MidiNoteEvent.note(event.getTick(), track, event.getChannel(),
				event.getPitch(), event.getVelocity(), event.getDurationTicks());
	}

	public void updateGenerationOptions() {
		updateGenerationOptions(true, validSelection, true);
	}

	public void updateGenerationOptions(boolean selected) {
		updateGenerationOptions(selected, validSelection);
	}

	public void updateGenerationOptions(boolean selected, boolean valid) {
		updateGenerationOptions(selected, valid, similarGenerateChoice.isSelected());
	}

	/**
	 * Stores the valid flag; similar ends up true only when a pattern is selected, the selection
	 * is valid and similar was requested. The similar choice is disabled when invalid, nothing is
	 * selected or busy, random only when busy, and exactly one of the two buttons ends up
	 * selected.
	 */
	public void updateGenerationOptions(boolean selected, boolean valid, boolean similar) {
		validSelection = valid;
		similar = (selected && valid && similar);

		boolean busy = AppStatus.isBusy();

		similarGenerateChoice.setDisable(!valid ||
				getSelectedPattern() == null ||
				busy);
		randomGenerateChoice.setDisable(busy);
		similarGenerateChoice.setSelected(similar);
		randomGenerateChoice.setSelected(!similar);
	}

	public void updatePattern() {
		// Does nothing without a selected pattern or a library; otherwise the pattern goes to the
		// live session or to the library.
		GeneratedPattern p = getSelectedPattern();
		if (p == null || library == null) return;

		if (isLivePlaybackEnabled()) {
			playLive(p);
		} else {
			library.select(p);
		}
	}

	public void setLivePlaybackHandle(LivePlaybackHandle livePlayback) {
		this.livePlayback = livePlayback;
	}

	/**
	 * Whether live in-scene pattern playback is currently on. The playback
	 * handle and the scene must be set, and the live playback switch must be
	 * enabled.
	 *
	 * @return true if patterns should be played live
	 */
	public boolean isLivePlaybackEnabled() {
		return livePlayback != null && scene != null && LivePlaybackSwitch.load().isEnabled();
	}

	/** Returns the currently open live session, or null. */
	public LivePatternSession getLiveSession() { return liveSession; }

	/**
	 * The field is cleared before closing, so callbacks from the closing session, which compare
	 * against liveSession, do nothing; the status label is then hidden.
	 */
	public void endLiveSession() {
		LivePatternSession s = liveSession;
		liveSession = null;
		if (s != null) s.close();
		showLiveStatus(LivePatternStatus.OFF);
	}

	private void playLive(GeneratedPattern p) {
		// -1 means no channel is selected.
		int channel = getSelectedChannel();
		if (channel < 0) return;

		// One live session per selected channel; switching the channel
		// ends the previous session and releases its resources.
		if (liveSession != null &&
				(liveSession.getChannel() != channel || liveSession.isClosed())) {
			endLiveSession();
		}

		if (liveSession == null) {
			// The one-element array lets the listener refer to its own session before the
			// constructor returns. Each callback runs on the JavaFX thread and checks that
			// liveSession is still this session, so late events from a replaced session are
			// ignored.
			LivePatternSession[] created = new LivePatternSession[1];
			created[0] = new LivePatternSession(scene, channel,
					livePlayback, LivePatternSession.DEFAULT_RUNNERS,
					automationVariationSlider == null ? 0.0 : automationVariationSlider.getValue() / 100.0,
					new LivePatternSession.StatusListener() {
				@Override
				public void statusChanged(LivePatternStatus status) {
					// Marshal the UI update to the JavaFX thread
					Platform.runLater(() -> {
						if (liveSession == created[0]) showLiveStatus(status);
					});
				}

				@Override
				public void fallbackToRendered() {
					// Falling back drops the session and shows the selected pattern through the
					// library.
					Platform.runLater(() -> {
						if (liveSession == created[0]) liveSession = null;
						var selected = getSelectedPattern();
						if (selected != null && library != null) library.select(selected);
					});
				}

				@Override
				public void ended() {
					Platform.runLater(() -> {
						if (liveSession == created[0]) {
							liveSession = null;
							showLiveStatus(LivePatternStatus.OFF);
						}
					});
				}
			});
			liveSession = created[0];
		}

		// Every selection, including repeats on the same channel, is forwarded to the session.
		liveSession.select(LiveSelection.of(p));
	}

	/**
	 * Applies an edit to the selected channel's patterns in the scene, and
	 * to the open live session for that channel.
	 *
	 * @param edit the edit to apply
	 */
	private void applyEdit(LivePatternEdit edit) {
		// The main scene always gets the edit for the selected channel; the live session gets it
		// only when bound to that channel and not during updateChannelDisplay, whose values are
		// already in the scene.
		int channel = getSelectedChannel();
		if (channel < 0) return;

		edit.applyToMain(scene, channel);

		LivePatternSession session = liveSessionForSelectedChannel();
		if (session != null && !updatingDisplay) session.edit(edit);
	}

	/** Rebuilds the live runner after a channel/effects membership toggle. */
	private void membershipChanged() {
		// A runner rebuild is skipped during display refresh for the same reason as in applyEdit.
		LivePatternSession session = liveSessionForSelectedChannel();
		if (session != null && !updatingDisplay) session.rebuildRunner();
	}

	/**
	 * A session bound to another channel is treated as absent.
	 */
	private LivePatternSession liveSessionForSelectedChannel() {
		LivePatternSession s = liveSession;
		return s != null && s.getChannel() == getSelectedChannel() ? s : null;
	}

	/**
	 * The index equals the channel number, since the items are 0 to the channel count minus one,
	 * in order.
	 */
	private int getSelectedChannel() {
		return channelSelection.getSelectionModel().getSelectedIndex();
	}

	private void showLiveStatus(LivePatternStatus status) {
		if (livePatternStatusLabel == null) return;
		livePatternStatusLabel.setText(status.getLabel());
		// The label is hidden for OFF and shown for every other status.
		livePatternStatusLabel.setVisible(status != LivePatternStatus.OFF);
	}

	public void setLivePatternStatusLabel(Label label) {
		this.livePatternStatusLabel = label;
	}

	public void updateChannelSelection() {
		// The current value wins, then the stored preference, then -1; it is read before the items
		// are replaced.
		Integer kept = channelSelection.getValue();
		if (kept == null) kept = channelPreferences().getInt(CHANNEL_KEY, -1);

		channelSelection.getItems().clear();
		channelSelection.getItems().addAll(
				IntStream.range(0, scene.getChannelCount()).boxed().toList());

		// The kept channel is reselected only if it still exists, e.g. stored 5 with 4 channels
		// leaves nothing selected and the display hides the pane.
		if (kept >= 0 && kept < scene.getChannelCount()) {
			channelSelection.getSelectionModel().select(kept);
		}

		updateChannelDisplay();
	}

	/** The preference node that remembers the last selected channel. */
	private static Preferences channelPreferences() {
		return Preferences.userNodeForPackage(ChannelPatternController.class);
	}

	/**
	 * Hides the pane when no channel is selected or it has no patterns. Otherwise every control is
	 * loaded from the first pattern with updatingDisplay set, which is cleared in the finally
	 * block even if a control throws.
	 */
	protected void updateChannelDisplay() {
		List<PatternLayerManager> patterns = getSelectedPatternLayers();
		if (patterns == null || patterns.isEmpty()) {
			patternPane.setVisible(false);
			return;
		}

		int patternCount = getSelectedPatternCount();

		try {
			updatingDisplay = true;

			patternPane.setVisible(true);

			durationField.setText(String.valueOf((int) patterns.get(0).getDuration()));
			// Integer.valueOf picks the select-by-item overload; a plain int would select by index
			// instead.
			patternCountSelection.getSelectionModel().select(Integer.valueOf(patternCount));
			if (layerCountSelection != null)
				layerCountSelection.getSelectionModel().select(Integer.valueOf(patterns.get(0).getLayerCount()));
			if (minLayerScaleSelection != null)
				minLayerScaleSelection.getSelectionModel().select(ratios.getText(patterns.get(0).getMinLayerScale()));
			scaleTraversalDepthSelection.getSelectionModel().select(Integer.valueOf(patterns.get(0).getScaleTraversalDepth()));
			chordTraversalChoice.setSelected(patterns.get(0).getScaleTraversalStrategy() == ScaleTraversalStrategy.CHORD);
			sequenceTraversalChoice.setSelected(patterns.get(0).getScaleTraversalStrategy() == ScaleTraversalStrategy.SEQUENCE);
			melodicBox.setSelected(patterns.get(0).isMelodic());
			// The check boxes follow list membership of the selected channel; their listeners
			// still run membershipChanged, which is skipped during the refresh.
			if (efxBox != null) efxBox.setSelected(scene.getEfxManager().getWetChannels().contains(channelSelection.getValue()));
			if (reverbBox != null) reverbBox.setSelected(scene.getMixdownManager().getReverbChannels().contains(channelSelection.getValue()));

			updateMelodicDisplay();
		} finally {
			updatingDisplay = false;
		}
	}

	/**
	 * The traversal depth and strategy controls are shown only for melodic channels.
	 */
	protected void updateMelodicDisplay() {
		boolean melodic = melodicBox.isSelected();
		scaleTraversalDepthLabel.setVisible(melodic);
		scaleTraversalDepthSelection.setVisible(melodic);
		chordTraversalChoice.setVisible(melodic);
		sequenceTraversalChoice.setVisible(melodic);
	}

	public HierarchicalMultiList<GeneratedPattern> getPatternList() { return patternList; }

	public GeneratedPattern getSelectedPattern() { return patternList.getSelected(); }

	public void removePattern() {
		GeneratedPattern p = getSelectedPattern();
		if (p == null) return;

		// A path of one entry means the parent is the root; otherwise it is the second-to-last
		// entry, e.g. path A, B, C gives B. Files are deleted only when the parent actually held
		// the pattern.
		List<GeneratedPattern> parentPath = getPatternList().getPath();
		if (parentPath.isEmpty()) {
			warn("No path to identify parent");
		} else {
			GeneratedPattern parent = parentPath.size() == 1 ?
					patternList.getRoot() :
						parentPath.get(parentPath.size() - 2);
			if (parent.removeChild(p)) {
				deletePatterns(p);
			} else {
				warn("Parent did not contain the selected pattern");
			}
		}
	}

	/**
	 * Deletes every pattern's files through deleteWhenReleased and then empties the root, on the
	 * delete thread.
	 */
	public void deletePatterns() {
		deletePatterns(() -> {
			getPatternList().getRoot().delete(library::deleteWhenReleased);
			getPatternList().getRoot().clear();
		});
	}

	protected void deletePatterns(GeneratedPattern pattern) {
		deletePatterns(() -> pattern.delete(library::deleteWhenReleased));
	}

	protected void deletePatterns(Runnable task) {
		// A deletion requested while another runs is dropped.
		if (deletePatternThread != null)return;

		// The list is refreshed one level above the selection depth and the library saved even
		// when the task fails; the failure is recorded and the thread field cleared.
		Runnable taskAndRefresh = () -> {
			try {
				task.run();
			} finally {
				Platform.runLater(() -> patternList.refresh(patternList.getSelectionDepth() - 1));
				library.savePatterns();
			}
		};

		deletePatternThread = new Thread(() -> {
			try {
				taskAndRefresh.run();
			} catch (Exception e) {
				recordError(e);
			} finally {
				deletePatternThread = null;
			}
		});
		deletePatternThread.start();
	}

	protected void loadPatterns(GeneratedPattern root) {
		// Replaces the tree and refreshes every column before updating the generation choices.
		getPatternList().setRoot(root);
		getPatternList().refresh();
		updateGenerationOptions();
	}

	public void refreshPatterns() {
		getPatternList().refresh(true);
		updateGenerationOptions();
	}

	/**
	 * Same fallback as the combo box converter: the scene name when present, otherwise a one-based
	 * label.
	 */
	protected String getChannelName(int channel) {
		if (scene.getChannelNames() != null &&
				scene.getChannelNames().size() > channel) {
			return scene.getChannelNames().get(channel);
		} else {
			return "Channel " + (channel + 1);
		}
	}

	public Pane getPatternPane() { return patternPane; }
	public void setPatternPane(Pane patternPane) { this.patternPane = patternPane; }

	public ListView<GeneratedPattern> getPatternColumn1() { return patternColumn1; }
	public void setPatternColumn1(ListView<GeneratedPattern> patternColumn1) { this.patternColumn1 = patternColumn1; }

	public ListView<GeneratedPattern> getPatternColumn2() { return patternColumn2; }
	public void setPatternColumn2(ListView<GeneratedPattern> patternColumn2) { this.patternColumn2 = patternColumn2; }

	public ListView<GeneratedPattern> getPatternColumn3() { return patternColumn3; }
	public void setPatternColumn3(ListView<GeneratedPattern> patternColumn3) { this.patternColumn3 = patternColumn3; }

	public ListView<GeneratedPattern> getPatternColumn4() { return patternColumn4; }
	public void setPatternColumn4(ListView<GeneratedPattern> patternColumn4) { this.patternColumn4 = patternColumn4; }

	public ComboBox<Integer> getChannelSelection() { return channelSelection; }
	public void setChannelSelection(ComboBox<Integer> channelSelection) { this.channelSelection = channelSelection; }

	public TextField getDurationField() { return durationField; }
	public void setDurationField(TextField durationField) { this.durationField = durationField; }

	public ComboBox<Integer> getPatternCountSelection() { return patternCountSelection; }
	public void setPatternCountSelection(ComboBox<Integer> patternCountSelection) { this.patternCountSelection = patternCountSelection; }

	public ComboBox<Integer> getLayerCountSelection() { return layerCountSelection; }
	public void setLayerCountSelection(ComboBox<Integer> layerCountSelection) { this.layerCountSelection = layerCountSelection; }

	public ComboBox<String> getMinLayerScaleSelection() { return minLayerScaleSelection; }
	public void setMinLayerScaleSelection(ComboBox<String> minLayerScaleSelection) { this.minLayerScaleSelection = minLayerScaleSelection; }

	public Label getScaleTraversalDepthLabel() { return scaleTraversalDepthLabel; }
	public void setScaleTraversalDepthLabel(Label scaleTraversalDepthLabel) { this.scaleTraversalDepthLabel = scaleTraversalDepthLabel; }

	public ComboBox<Integer> getScaleTraversalDepthSelection() { return scaleTraversalDepthSelection; }
	public void setScaleTraversalDepthSelection(ComboBox<Integer> scaleTraversalDepthSelection) { this.scaleTraversalDepthSelection = scaleTraversalDepthSelection; }

	public RadioButton getChordTraversalChoice() { return chordTraversalChoice; }
	public void setChordTraversalChoice(RadioButton chordTraversalChoice) { this.chordTraversalChoice = chordTraversalChoice; }

	public RadioButton getSequenceTraversalChoice() { return sequenceTraversalChoice; }
	public void setSequenceTraversalChoice(RadioButton sequenceTraversalChoice) { this.sequenceTraversalChoice = sequenceTraversalChoice; }

	public CheckBox getMelodicBox() { return melodicBox; }
	public void setMelodicBox(CheckBox melodicBox) { this.melodicBox = melodicBox; }

	public CheckBox getEfxBox() { return efxBox; }
	public void setEfxBox(CheckBox efxBox) { this.efxBox = efxBox; }

	public CheckBox getReverbBox() { return reverbBox; }
	public void setReverbBox(CheckBox reverbBox) { this.reverbBox = reverbBox; }

	/** The live-playback automation-variation control, or null if absent. */
	public Slider getAutomationVariationSlider() { return automationVariationSlider; }
	public void setAutomationVariationSlider(Slider automationVariationSlider) {
		this.automationVariationSlider = automationVariationSlider;
	}

	public RadioButton getRandomGenerateChoice() { return randomGenerateChoice; }
	public void setRandomGenerateChoice(RadioButton randomGenerateChoice) { this.randomGenerateChoice = randomGenerateChoice; }

	public RadioButton getSimilarGenerateChoice() { return similarGenerateChoice; }
	public void setSimilarGenerateChoice(RadioButton similarGenerateChoice) { this.similarGenerateChoice = similarGenerateChoice; }

	/**
	 * Routes this controller's console output to the shared FXController console.
	 */
	@Override
	public Console console() {
		return FXController.console;
	}
}
