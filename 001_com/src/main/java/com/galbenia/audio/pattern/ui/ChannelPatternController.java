/*
 * Binds a JavaFX control panel to the per-channel pattern layers of an AudioScene, and generates,
 * shows and deletes rendered patterns kept in a tree. The view injects the controls through the
 * setters, then calls initialize, which wires the listeners. After that, start binds the scene and
 * setLibrary loads the pattern tree. Edits that change scene structure go through runEdit: a
 * single-thread executor may block on a confirmation dialog, and the edit itself is applied later
 * on the FX thread. generate and generateMl render from clones of the scene on a background thread
 * held in generationThread and hand each result to registerRenderedPattern, which links it into
 * the tree and saves the library. Deletions run on deletePatternThread, and either running thread
 * makes a new generation request return early.
 */
package com.galbenia.audio.pattern.ui;

import com.galbenia.audio.ml.ChannelTrackMapping;
import com.galbenia.audio.ml.MidiToPatternConverter;
import com.galbenia.audio.ml.SkyTntAccompanimentGenerator;
import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.AudioSceneChangeHandler;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.audio.ui.RatioStrings;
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

public class ChannelPatternController implements FXFeatures, LibraryFeatures {
	/**
	 * confirmChange blocks until the user answers, so runEdit waits here rather than on the FX
	 * thread; with a single thread, confirmations and edits are handled one at a time in request
	 * order.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();

	private Pane patternPane;
	private ListView<GeneratedPattern> patternColumn1;
	private ListView<GeneratedPattern> patternColumn2;
	private ListView<GeneratedPattern> patternColumn3;
	private ListView<GeneratedPattern> patternColumn4;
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
	private RadioButton randomGenerateChoice;
	private RadioButton similarGenerateChoice;

	/**
	 * Tree of generated patterns shown across the injected column lists; its root comes from the
	 * library in loadPatterns.
	 */
	private HierarchicalMultiList<GeneratedPattern> patternList;

	private AudioSceneChangeHandler changeHandler;
	/**
	 * confirmingChanges is true while a dialog is open, and updatingDisplay is true while
	 * updateChannelDisplay copies model values into the controls; the count and scale listeners
	 * skip their edits while either is set, so programmatic selections do not trigger edits.
	 * validSelection is the value last passed to updateGenerationOptions.
	 */
	private boolean confirmingChanges, updatingDisplay, validSelection;

	private RatioStrings ratios;

	private AudioScene<?> scene;
	private AudioLibraryUI library;

	/**
	 * Non-null while a generation runs; generate and generateMl return without work while either
	 * of these two threads is set, and each thread clears its own field when it ends.
	 */
	private Thread generationThread;
	private Thread deletePatternThread;

	/**
	 * Needs channelSelection, durationField, patternCountSelection, scaleTraversalDepthSelection
	 * and melodicBox to be injected, since they are used without null checks; the other optional
	 * controls are checked. The converter and cells read scene, which is assigned only in start,
	 * so channels should be listed only after start.
	 */
	public void initialize() {
		ratios = new RatioStrings(7);
		ratios.addPowerConstants(6);

		// Shows the scene's channel name when one exists for the index, otherwise a 1-based label:
		// with two names, index 2 displays "Channel 3". fromString throws, so this converter
		// serves display only.
		channelSelection.setConverter(new StringConverter<>() {
			@Override
			public String toString(Integer channel) {
				if (channel == null) {
					return "";
				} else if (scene.getChannelNames() != null && scene.getChannelNames().size() > channel) {
					return scene.getChannelNames().get(channel);
				} else {
					return "Channel " + (channel + 1);
				}
			}

			@Override
			public Integer fromString(String s) {
				throw new UnsupportedOperationException();
			}
		});

		// Cells are reused, so an empty cell must reset both text and style. The button cell below
		// repeats this logic so the closed combo box looks like its dropdown rows.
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

		channelSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			updateChannelDisplay();
		});

		// On commit, the text is parsed as whole measures and applied to every layer on the
		// channel. When parsing fails, the field is reset to the first layer's current duration
		// and nothing changes, so entering "abc" over 8 shows 8 again.
		FXApp.registerTextField(durationField, () -> {
			List<PatternLayerManager> patterns = getSelectedPatternLayers();
			if (patterns == null) return;

			int duration = (int) patterns.get(0).getDuration();
			try {
				duration = Integer.parseInt(durationField.getText());
			} catch (NumberFormatException e) {
				durationField.setText(String.valueOf(duration));
				return;
			}

			double d = duration;
			patterns.forEach(p -> p.setDuration(d));
			if (changeHandler.getSceneUpdated() != null) {
				changeHandler.getSceneUpdated().run();
			}
		});

		// A layer counts as one pattern when its layer count is above zero. Choosing N gives the
		// first N layers the channel's current layer count and sets the rest to zero: with four
		// layers, a layer count of 3 and N = 2, the counts become 3, 3, 0, 0. If the user cancels,
		// updateChannelDisplay puts the old values back into the controls.
		patternCountSelection.getItems().addAll(IntStream.rangeClosed(1, 6).boxed().collect(Collectors.toList()));
		patternCountSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			List<PatternLayerManager> patterns = getSelectedPatternLayers();
			if (patterns == null) return;

			if (!confirmingChanges && !updatingDisplay) {
				runEdit(getSelectedPatternCount(), newValue, () -> {
					IntStream.range(0, patterns.size()).forEach(i -> {
						if (i < newValue) {
							patterns.get(i).setLayerCount(getSelectedLayerCount());
						} else {
							patterns.get(i).setLayerCount(0);
						}
					});

					if (changeHandler.getSceneUpdated() != null) {
						changeHandler.getSceneUpdated().run();
					}
				}, this::updateChannelDisplay);
			}
		});

		if (layerCountSelection != null) {
			// Only layers counted as patterns take the new value; the others stay at zero.
			// Choosing 0 sets every layer to zero, so the pattern count then reads 0.
			layerCountSelection.getItems().addAll(IntStream.rangeClosed(0, 6).boxed().toList());
			layerCountSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				List<PatternLayerManager> patterns = getSelectedPatternLayers();
				if (patterns == null) return;

				if (!confirmingChanges && !updatingDisplay) {
					runEdit(getSelectedLayerCount(), newValue, () -> {
						IntStream.range(0, patterns.size()).forEach(i -> {
							if (i < getSelectedPatternCount()) {
								patterns.get(i).setLayerCount(newValue);
							} else {
								patterns.get(i).setLayerCount(0);
							}
						});

						if (changeHandler.getSceneUpdated() != null) {
							changeHandler.getSceneUpdated().run();
						}
					}, this::updateChannelDisplay);
				}
			});
		}

		// Converts the chosen text back to a ratio through the same RatioStrings table used to
		// display it, and applies it to every layer at once, with no confirmation step.
		if (minLayerScaleSelection != null) {
			minLayerScaleSelection.setItems(ratios.textValues());
			minLayerScaleSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				List<PatternLayerManager> patterns = getSelectedPatternLayers();
				if (patterns == null) return;

				if (!confirmingChanges && !updatingDisplay) {
					IntStream.range(0, patterns.size()).forEach(i ->
							patterns.get(i).setMinLayerScale(ratios.getRatio(newValue)));
				}
			});
		}

		// This listener does not check updatingDisplay, so when updateChannelDisplay selects the
		// first layer's depth, that depth is also written to every layer of the channel.
		scaleTraversalDepthSelection.getItems().addAll(IntStream.rangeClosed(1, 5).boxed().collect(Collectors.toList()));
		scaleTraversalDepthSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			List<PatternLayerManager> patterns = getSelectedPatternLayers();
			if (patterns == null) return;

			patterns.forEach(p -> p.setScaleTraversalDepth(newValue));
		});

		// Putting both radio buttons in one group makes them exclusive. The listener applies CHORD
		// only when the chord button is selected and SEQUENCE in every other case, including when
		// neither is selected.
		ToggleGroup traversalGroup = new ToggleGroup();

		if (chordTraversalChoice != null) {
			chordTraversalChoice.setToggleGroup(traversalGroup);
		}

		if (sequenceTraversalChoice != null) {
			sequenceTraversalChoice.setToggleGroup(traversalGroup);
		}

		traversalGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			List<PatternLayerManager> patterns = getSelectedPatternLayers();
			if (patterns == null) return;

			patterns.forEach(p -> p.setScaleTraversalStrategy(
					chordTraversalChoice.isSelected() ?
							ScaleTraversalStrategy.CHORD : ScaleTraversalStrategy.SEQUENCE));
		});

		// Visibility is refreshed even when no channel is selected, so the scale controls always
		// match the box.
		melodicBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			List<PatternLayerManager> patterns = getSelectedPatternLayers();
			if (patterns != null) {
				patterns.forEach(p -> p.setMelodic(newValue));
			}

			updateMelodicDisplay();
		});

		// Each check adds the channel again, including when updateChannelDisplay re-checks the
		// box, so a channel can be listed more than once. Unchecking therefore removes it in a
		// loop until none remain, from both the effects and the section wet lists.
		if (efxBox != null) {
			efxBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				if (Boolean.TRUE.equals(newValue)) {
					scene.getEfxManager().getWetChannels().add(channelSelection.getValue());
				} else if (Boolean.FALSE.equals(newValue)) {
					while (scene.getEfxManager().getWetChannels().contains(channelSelection.getValue())) {
						scene.getEfxManager().getWetChannels().remove(channelSelection.getValue());
					}

					while (scene.getSectionManager().getWetChannels().contains(channelSelection.getValue())) {
						scene.getSectionManager().getWetChannels().remove(channelSelection.getValue());
					}
				}
			});
		}

		if (reverbBox != null) {
			reverbBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				if (Boolean.TRUE.equals(newValue)) {
					scene.getMixdownManager().getReverbChannels().add(channelSelection.getValue());
				} else if (Boolean.FALSE.equals(newValue)) {
					while (scene.getMixdownManager().getReverbChannels().contains(channelSelection.getValue())) {
						scene.getMixdownManager().getReverbChannels().remove(channelSelection.getValue());
					}

					while (scene.getMixdownManager().getReverbChannels().contains(channelSelection.getValue())) {
						scene.getMixdownManager().getReverbChannels().remove(channelSelection.getValue());
					}
				}
			});
		}

		// The first callback formats items and shows null as an empty string. The second handles a
		// selection: null turns off similar generation and marks the selection invalid, while a
		// pattern is shown in the library. The third removes the currently selected pattern and
		// ignores its argument.
		patternList = new HierarchicalMultiList<>(p -> {
			if (p != null) return displayName(p);
			return "";
		}, selected -> {
			if (selected == null) {
				updateGenerationOptions(false, false);
			} else {
				updatePattern();
			}
		}, selected -> removePattern());
		// Missing columns are skipped; those present are added in order from 1 to 4.
		if (patternColumn1 != null) patternList.addList(patternColumn1);
		if (patternColumn2 != null) patternList.addList(patternColumn2);
		if (patternColumn3 != null) patternList.addList(patternColumn3);
		if (patternColumn4 != null) patternList.addList(patternColumn4);
	}

	/**
	 * scene must be assigned before anything else here, because the menu, busy listener and
	 * channel display all read it. The loop creates playerCount - 1 items: playerCount 4 gives
	 * "Channel 1" to "Channel 3", each publishing the selected pattern to index 0 to 2.
	 */
	public void start(AudioScene<?> scene, int playerCount) {
		this.scene = scene;

		ContextMenu contextMenu = new ContextMenu();
		for (int i = 0; i < playerCount - 1; i++) {
			MenuItem item = new MenuItem("Channel " + (i + 1));
			item.setOnAction(publish(i, patternList::getSelected));
			contextMenu.getItems().add(item);
		}
		patternList.setContextMenu(contextMenu);
		patternList.start();

		// Each time the busy state changes, the editing controls are disabled while work runs. The
		// last two lines run after updateGenerationOptions, so the disabled state of the two
		// generate choices then depends on busy alone.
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
			updateGenerationOptions(getSelectedPattern() != null);
			if (randomGenerateChoice != null) randomGenerateChoice.setDisable(AppStatus.isBusy());
			if (similarGenerateChoice != null) similarGenerateChoice.setDisable(AppStatus.isBusy());

		});
	}

	public void setSceneChangeHandler(AudioSceneChangeHandler changeHandler) {
		this.changeHandler = changeHandler;
	}

	public AudioLibraryUI getLibrary() {
		return library;
	}

	/**
	 * A null library is stored without loading, leaving the pattern tree as it was.
	 */
	public void setLibrary(AudioLibraryUI library) {
		this.library = library;
		if (this.library != null) {
			loadPatterns(this.library.getGeneratedPatternRoot());
		}
	}

	/**
	 * Returns null, not an empty list, when no channel is selected; callers use that null to tell
	 * no selection from a channel without layers. updateChannelSelection lists channels as 0 to
	 * n-1, so the selected index equals the channel number.
	 */
	public List<PatternLayerManager> getSelectedPatternLayers() {
		int index = channelSelection.getSelectionModel().getSelectedIndex();
		if (index < 0) return null;

		return scene.getPatternManager().getPatterns().stream()
				.filter(p -> p.getChannel() == index)
				.collect(Collectors.toList());
	}

	/**
	 * A channel must be selected, since the layer list is used without a null check. A result of 0
	 * means every layer of the channel has a layer count of zero.
	 */
	public Integer getSelectedPatternCount() {
		return (int) getSelectedPatternLayers().stream().filter(p -> p.getLayerCount() > 0).count();
	}

	/**
	 * The first layer's count stands for the whole channel; a channel with no layers reports 1.
	 */
	public Integer getSelectedLayerCount() {
		return getSelectedPatternLayers().stream()
				.findFirst().map(PatternLayerManager::getLayerCount).orElse(1);
	}

	/**
	 * Asks for confirmation whenever the handler's flag is set, and uses the handler's
	 * changesApplied callback as the post step.
	 */
	public void runEdit(Runnable edit, Runnable fallback) {
		runEdit(changeHandler.getConfirmChanges().get().booleanValue(), edit, changeHandler.getChangesApplied(), fallback);
	}

	/**
	 * Same as above, except confirmation compares the two values first and fails when they are
	 * equal.
	 */
	public <T> void runEdit(T oldValue, T newValue, Runnable edit, Runnable fallback) {
		runEdit(changeHandler.getConfirmChanges().get(), oldValue, newValue, edit, changeHandler.getChangesApplied(), fallback);
	}

	public void runEdit(boolean confirm, Runnable edit, Runnable post, Runnable fallback) {
		runEdit(confirm, this::confirmChange, edit, post, fallback);
	}

	public <T> void runEdit(boolean confirm, T oldValue, T newValue, Runnable edit, Runnable post, Runnable fallback) {
		runEdit(confirm, () -> confirmChange(oldValue, newValue), edit, post, fallback);
	}

	/**
	 * If confirmation is needed and the test fails, only fallback runs, on the FX thread.
	 * Otherwise edit and then post run there, after which validSelection is reset to false. When
	 * confirm is false the test is never called. With confirm true, an unchanged value fails the
	 * test: picking 3 when the count is already 3 runs the fallback instead of the edit.
	 */
	public void runEdit(boolean confirm, Supplier<Boolean> test, Runnable edit, Runnable post, Runnable fallback) {
		executor.execute(() -> {
			if (confirm && test != null && !test.get()) {
				Platform.runLater(fallback);
			} else {
				Platform.runLater(() -> {
					if (edit != null) edit.run();
					if (post != null) post.run();
					updateGenerationOptions(getSelectedPattern() != null, false);
				});
			}
		});
	}

	/**
	 * Equal values return false without showing a dialog, which runEdit treats like a cancel.
	 */
	public <T> boolean confirmChange(T oldValue, T newValue) {
		if (!Objects.equals(oldValue, newValue)) {
			return confirmChange();
		}

		return false;
	}

	/**
	 * Must not be called on the FX thread: the dialog is built by runLater on that thread, and
	 * this method waits on the latch until a button or a close request counts it down. result
	 * starts at 0, so a close request leaves it at 0 and returns false. The flag is cleared in
	 * finally, even when the wait is interrupted.
	 */
	public boolean confirmChange() {
		try {
			confirmingChanges = true;
			AtomicInteger result = new AtomicInteger();
			CountDownLatch latch = new CountDownLatch(1);

			int w = 300;
			int h = 100;

			AnchorPane pane = new AnchorPane();
			pane.setPrefSize(w, h);

			Label label = new Label("Modifying the scene structure will reset all networks");
			AnchorPane.setTopAnchor(label, 20.0);
			AnchorPane.setLeftAnchor(label, 10.0);

			Button ok = new Button("OK");
			AnchorPane.setBottomAnchor(ok, 10.0);
			AnchorPane.setRightAnchor(ok, 90.0);

			Button cancel = new Button("Cancel");
			AnchorPane.setBottomAnchor(cancel, 10.0);
			AnchorPane.setRightAnchor(cancel, 10.0);

			pane.getChildren().add(label);
			pane.getChildren().add(ok);
			pane.getChildren().add(cancel);

			Platform.runLater(() -> {
				// This local Scene is the dialog's JavaFX scene and hides the AudioScene field
				// inside this lambda.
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

				cancel.setOnAction(actionEvent -> {
					modal.close();
					result.set(0);
					latch.countDown();
				});

				modal.setOnCloseRequest(windowEvent -> latch.countDown());

				modal.show();
			});

			// Closing the dialog with the window's close control counts the latch down as Cancel,
			// so this wait ends through OK, Cancel, closing the window, or an interrupt.
			try {
				latch.await();
			} catch (InterruptedException e) {
				// Being interrupted ends the runEdit task with an exception, so neither the edit
				// nor the fallback runs.
				throw new RuntimeException(e);
			}

			return result.get() == 1;
		} finally {
			confirmingChanges = false;
		}
	}

	/**
	 * Returns the general message unless the channel has at least one layer, every layer on it is
	 * melodic, and some non-melodic category has valid notes and is assigned to this channel. A
	 * category with null channels counts as assigned to all channels. With a single such category
	 * the wording is singular ("category has", "is", "it"); with two or more it is plural.
	 */
	private String noActiveSamplesMessage(int channel) {
		String generic = "There are no active samples for the selected channel.\n" +
				"Make sure that there is at least one category\n" +
				"and that it has a selected sample.";

		List<PatternLayerManager> channelPatterns = scene.getPatternManager().getPatterns().stream()
				.filter(p -> p.getChannel() == channel)
				.toList();
		boolean melodicOnly = !channelPatterns.isEmpty()
				&& channelPatterns.stream().allMatch(PatternLayerManager::isMelodic);
		if (!melodicOnly) return generic;

		List<String> mismatched = scene.getPatternManager().getChoices().stream()
				.filter(c -> c.getChannels() == null || c.getChannels().contains(channel))
				.filter(c -> !c.isMelodic())
				.filter(c -> !c.getValidPatternNotes().isEmpty())
				.map(NoteAudioChoice::getName)
				.toList();
		if (mismatched.isEmpty()) return generic;

		boolean single = mismatched.size() == 1;
		return "There are no active samples for the selected channel.\n\n"
				+ "This is a melodic channel, so only categories with 'Melodic' enabled\n"
				+ "can be used. The following categor" + (single ? "y has" : "ies have")
				+ " samples and " + (single ? "is" : "are")
				+ " assigned to this\nchannel, but " + (single ? "is" : "are")
				+ " percussive:\n"
				+ mismatched.stream().map(n -> "  • " + n).collect(Collectors.joining("\n"))
				+ "\n\nEnable 'Melodic' on " + (single ? "it" : "them")
				+ ", or generate to a percussive channel.";
	}

	/**
	 * A count of zero or less runs completed at once, so completed must not be null in that case.
	 * A request made while a generation or deletion runs returns without calling completed. basis
	 * and basisDepth are read on the calling thread, before the worker thread starts. The breeder
	 * ignores the genome it is given when a basis genome exists and returns a variation of that
	 * basis; without one, it returns a random genome.
	 */
	public void generate(boolean useSelected, int channel, int count, double duration,
						 Supplier<String> destinations, Consumer<GeneratedPattern> output,
						 Runnable completed) {
		if (count <= 0) {
			completed.run(); // Intentionally not generating any patterns
			return;
		}

		if (generationThread != null || deletePatternThread != null) {
			return;
		}

		int basisDepth = useSelected ? getPatternList().getSelectionDepth() : -1;
		GeneratedPattern basis = useSelected ? getSelectedPattern() : null;
		boolean validBasis = basis != null && basis.getGenome() != null;

		UnaryOperator<ProjectedGenome> breeder = genome -> {
			if (!validBasis) {
				return genome.random();
			} else {
				return AudioScene.defaultVariation().apply((ProjectedGenome) basis.getGenome());
			}
		};

		// The slider value is divided by 100 before use, so 25 becomes a scale of 0.25 for each
		// mixdown automation adjustment.
		double automationVariation = automationVariationSlider.getValue() / 100.0;

		generationThread = new Thread(() -> {
			try {
				List<NoteAudioChoice> choices = scene.getPatternManager().getPatterns().stream()
						.filter(p -> p.getChannel() == channel)
						.flatMap(PatternLayerManager::choices)
						.toList();
				// Only categories marked as seed count toward seedNotes, while allNotes counts
				// every category on the channel. A channel with notes but no seed notes therefore
				// gets the seed message, and a channel with no notes at all gets the more specific
				// no-samples message.
				long seedNotes = choices.stream()
						.filter(NoteAudioChoice::isSeed)
						.map(NoteAudioChoice::getValidPatternNotes)
						.mapToLong(List::size)
						.sum();
				long allNotes = choices.stream()
						.map(NoteAudioChoice::getValidPatternNotes)
						.mapToLong(List::size)
						.sum();

				if (allNotes <= 0) {
					displayError(noActiveSamplesMessage(channel));
					// An early return still passes through the outer finally, which clears the
					// thread field, resets busy and calls completed.
					return;
				} else if (seedNotes <= 0) {
					displayError("There are no seed samples for the selected channel.\n" +
							"Make sure that there is at least one category\n" +
							"that has 'Use as Seed' selected.");
					return;
				}

				// All genomes are bred before busy is set: count 3 gives three genomes, each
				// derived from the current scene genome or from the basis.
				List<Genome<PackedCollection>> genomes = IntStream.range(0, count)
						.mapToObj(i -> breeder.apply(scene.getGenome()))
						.collect(Collectors.toList());

				AppStatus.setBusy(true);

				// Moves the list's selection to the basis level on the FX thread so that new
				// children appear under the basis.
				Platform.runLater(() -> patternList.select(basisDepth));

				// All genomes are rendered for the channel from a single clone of the scene
				AudioScene<?> localScene = scene.clone();
				// Measures round up, so a duration of 2.5 renders a three-measure clone.
				localScene.setTotalMeasures((int) Math.ceil(duration));

				localScene.getMixdownManager().setVolumeAdjustmentScale(automationVariation);
				localScene.getMixdownManager().setMainFilterUpAdjustmentScale(automationVariation);
				localScene.getMixdownManager().setMainFilterDownAdjustmentScale(automationVariation);
				localScene.getMixdownManager().setReverbAdjustmentScale(automationVariation);
				localScene.setPatternActivityBias(1.0);

				// Called once for each rendered genome. It passes the basis and its depth along so
				// each result is linked under that basis, or under the root when there is no
				// basis.
				Consumer<AudioScenePopulation.GenerationResult> resultProcessor =
						result -> registerRenderedPattern(localScene, channel, duration,
								result.getOutputPath(), result.getGenome(),
								result.getGenerationTime(), basis, basisDepth, output,
								"render_pattern");
				AudioScenePopulation pop = new AudioScenePopulation(localScene, genomes);
				try {
					// The frame count is worked out from the clone's timing for this channel.
					// generate returns a task that is run here, on the generation thread. The
					// clone and the population are destroyed even when rendering fails.
					pop.generate(channel,
							localScene.getContext(List.of(new ChannelInfo(channel)))
									.getFrameForPosition()
									.applyAsInt(duration),
							destinations, resultProcessor).run();
				} finally {
					localScene.destroy();
					pop.destroy();
				}
			} catch (Exception e) {
				recordError(e);
			} finally {
				// Runs on every exit path: clearing the field allows the next generation, busy is
				// reset, and completed is called when present.
				generationThread = null;
				AppStatus.setBusy(false);
				if (completed != null) completed.run();
			}
		});

		generationThread.start();
	}

	/**
	 * Registers a freshly rendered pattern with the library: builds the
	 * {@link GeneratedPattern} (skipping and deleting empty patterns), attaches
	 * the captured pattern snapshot and a range-limited {@link SceneAudioNode},
	 * adds it as a child of the basis (or the root), saves the library, and
	 * notifies the output consumer.
	 */
	private void registerRenderedPattern(AudioScene<?> localScene, int channel, double duration,
										 String outputPath, Genome<PackedCollection> genome,
										 long generationTime, GeneratedPattern basis,
										 int basisDepth, Consumer<GeneratedPattern> output,
										 String eventKey) {
		// Tempo, channel name and duration time come from the live scene; only the captured
		// pattern and the audio node come from the clone.
		double bpm = scene.getTempo().asBPM();
		double time = scene.getContext(List.of(new ChannelInfo(channel)))
				.getTimeForDuration().applyAsDouble(duration);
		GeneratedPattern pattern = new GeneratedPattern(outputPath,
				scene.getChannelNames().get(channel), bpm, duration, time);
		pattern.setChannels(List.of(channel));
		pattern.setGenome(genome);
		pattern.setGenerationTime(generationTime);
		pattern.capturePattern(localScene.getPatternManager());

		// A pattern with no elements is discarded: its file is deleted, a failed deletion is only
		// logged, and nothing is added to the tree or the event record.
		if (pattern.hasEmptyPattern()) {
			warn("Discarding " + outputPath + " because its pattern has no elements, so it is silent");
			if (!new File(outputPath).delete()) {
				warn("Unable to delete " + outputPath);
			}
			return;
		}

		// A failure to save the wave details is only logged, and registration goes on.
		try {
			AudioLibraryPersistence.saveWaveDetails(
					getLibrary().getLibrary().getWaveDetailsFactory().forFile(outputPath),
					getGeneratedOutput().getPath());
		} catch (Exception e) {
			warn("Unable to save WaveDetails", e);
		}

		SceneAudioNode node = new SceneAudioNode(pattern.getKey(), displayName(pattern),
				localScene, List.of(channel));
		// The node covers the clone's whole length, which is the duration rounded up: 2.5 measures
		// give the range 0 to 3.
		node.setRange(0.0, localScene.getTotalMeasures());
		pattern.setSceneAudioNode(node);

		// The library is saved after each pattern, so finished renders persist even if a later
		// generation fails. The list refresh is scheduled on the FX thread because this method
		// runs on the generation thread.
		GeneratedPattern parent = basis == null ? patternList.getRoot() : basis;
		parent.addChild(pattern);
		library.savePatterns();
		Platform.runLater(() -> patternList.refresh(basisDepth));

		if (output != null) output.accept(pattern);

		recordEvent(new DefaultEvent(eventKey, pattern.getGenerationTime()));
	}

	/**
	 * Generates accompaniment for the selected channel using a MIDI language
	 * model. For each generation a fresh scene clone is built from a random
	 * genome, the conditioning prompt (the MIDI events of the other mapped
	 * channels) is derived from that clone, the model is queried, the
	 * continuation is converted back into pattern elements with the
	 * {@link MidiToPatternConverter}, those elements are installed on the
	 * target channel, and the channel is rendered. Each completed pattern is
	 * registered and passed to the same {@code output} consumer used by
	 * {@link #generate}.
	 *
	 * @param generator  the configured MIDI language model generator
	 * @param role       the role passed to the generator
	 * @param channel    the channel to generate for
	 * @param count      number of pattern versions to generate
	 * @param duration   desired duration in measures
	 * @param destinations callback providing the output WAV path for each generation
	 * @param output     consumer receiving each registered pattern
	 * @param completed  invoked after all generations finish
	 */
	public void generateMl(SkyTntAccompanimentGenerator generator, String role,
						   int channel, int count, double duration,
						   Supplier<String> destinations,
						   Consumer<GeneratedPattern> output,
						   Runnable completed) {
		// Unlike generate, completed may be null here, since both exits check it.
		if (count <= 0) {
			if (completed != null) completed.run();
			return;
		}

		if (generationThread != null || deletePatternThread != null) {
			return;
		}

		generationThread = new Thread(() -> {
			try {
				List<NoteAudioChoice> choices = scene.getPatternManager().getPatterns().stream()
						.filter(p -> p.getChannel() == channel)
						.flatMap(PatternLayerManager::choices)
						.toList();
				// The channel counts as melodic when any of its categories is melodic, and the
				// first seed category with valid notes provides the audio for every converted
				// element.
				boolean melodic = choices.stream().anyMatch(NoteAudioChoice::isMelodic);
				NoteAudioChoice seedChoice = choices.stream()
						.filter(NoteAudioChoice::isSeed)
						.filter(c -> c.getValidPatternNotes() != null && !c.getValidPatternNotes().isEmpty())
						.findFirst().orElse(null);
				if (seedChoice == null) {
					displayError("There are no seed samples for the selected channel.\n" +
							"Make sure that there is at least one category\n" +
							"that has 'Use as Seed' selected.");
					return;
				}

				// One random rule is created for the whole call, so the note selection differs
				// between iterations only through each genome's parameters.
				ParameterFunction selectionRule = ParameterFunction.random();

				// The MIDI timing is fixed at 480 ticks per beat: 2 measures of 4 beats give 2 ×
				// 480 × 4 = 3840 ticks. The event budget is 32 per measure with a floor of 64, so
				// 1 measure allows 64 events and 4 measures allow 128.
				int ticksPerBeat = 480;
				int beatsPerMeasure = scene.getMeasureSize();
				int durationTicks = (int) (duration * ticksPerBeat * beatsPerMeasure);
				int maxNewEvents = Math.max(64, (int) (duration * 32)); // 32 events per measure headroom

				// Busy is set only after the seed check passes; the earlier return still resets it
				// in finally.
				AppStatus.setBusy(true);

				for (int i = 0; i < count; i++) {
					long start = System.currentTimeMillis();
					// Each iteration has its own clone, so the elements and genome set in one
					// iteration do not carry into the next.
					AudioScene<?> localScene = scene.clone();
					try {
						localScene.setTotalMeasures((int) Math.ceil(duration));
						localScene.setPatternActivityBias(1.0);

						// A random genome per iteration; its first three parameters also
						// determine the note audio selection applied to the composed elements.
						ProjectedGenome genome = scene.getGenome().random();
						localScene.assignGenome(genome);

						List<MidiNoteEvent> prompt = buildMlPrompt(localScene, channel, duration);
						List<MidiNoteEvent> generated = generator.generateAccompaniment(
								prompt, role, durationTicks, maxNewEvents,
								1.0, 0.98, 20, ticksPerBeat);

						List<PatternElement> elements = new MidiToPatternConverter()
								.convert(generated, seedChoice, melodic,
										duration, ticksPerBeat, beatsPerMeasure);
						// Every converted choice layer gets the same selection value, taken from
						// this iteration's genome.
						applyNoteSelection(elements, genomeNoteSelection(genome, selectionRule));

						List<PatternLayerManager> channelLayers = localScene.getPatternManager()
								.getPatterns().stream()
								.filter(p -> p.getChannel() == channel)
								.collect(Collectors.toList());
						// An exception here leaves the loop through the outer catch, so the
						// remaining iterations are skipped and only patterns already registered
						// are kept.
						if (channelLayers.isEmpty()) {
							throw new IllegalStateException("No pattern layer manager for channel " + channel);
						}
						PatternLayerManager target = channelLayers.get(0);
						target.setDuration(duration);
						target.setMelodic(melodic);
						// The first layer receives the converted elements, with its duration and
						// melodic flag set to match.
						target.setExplicitElements(seedChoice, elements);
						// Clear the remaining layers on this channel so the rendered
						// output contains only the model's continuation.
						for (int j = 1; j < channelLayers.size(); j++) {
							channelLayers.get(j).clear();
						}

						String outputPath = destinations.get();
						int frames = localScene.getContext(List.of(new ChannelInfo(channel)))
								.getFrameForPosition().applyAsInt(duration);
						localScene.renderChannel(channel, frames, outputPath);
						// The measured time covers cloning, model generation, conversion and
						// rendering for this iteration.
						long generationTime = System.currentTimeMillis() - start;
						// No basis is passed, so ML patterns always go under the root and the list
						// is refreshed at depth -1.
						registerRenderedPattern(localScene, channel, duration, outputPath,
								genome, generationTime, null, -1, output, "render_pattern_ml");
					} finally {
						// Each iteration's clone is destroyed whether its setup, rendering or
						// registration succeeds or fails.
						localScene.destroy();
					}
				}
			} catch (Exception e) {
				recordError(e);
			} finally {
				generationThread = null;
				AppStatus.setBusy(false);
				if (completed != null) completed.run();
			}
		});

		generationThread.start();
	}

	/**
	 * Derives a note audio selection value in [0, 1) by applying the given
	 * rule to the first three parameters of the genome.
	 *
	 * @return the selection value in [0, 1)
	 */
	private double genomeNoteSelection(ProjectedGenome genome, ParameterFunction rule) {
		// The indexes wrap around when there are fewer than three parameters, so with two
		// parameters the indexes are 0, 1, 0; at least one parameter is required, because the
		// count is the divisor.
		PackedCollection parameters = genome.getParameters();
		int n = parameters.getMemLength();
		ParameterSet params = new ParameterSet(
				parameters.toDouble(0 % n),
				parameters.toDouble(1 % n),
				parameters.toDouble(2 % n));
		double selection = rule.apply(params);
		// Keeps only the fractional part, also for negative values: 2.7 becomes 0.7 and -0.3
		// becomes 0.7.
		return selection - Math.floor(selection);
	}

	/**
	 * Installs the given selection value into every
	 * {@link PatternNoteAudioChoice} layer of the composed {@code elements}.
	 */
	private void applyNoteSelection(List<PatternElement> elements, double selection) {
		// Layers of any other audio type are left unchanged.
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
	 * Builds the conditioning prompt: the MIDI events of every channel except
	 * {@code targetChannel}, sorted. Only channels whose name matches a role
	 * in {@link ChannelTrackMapping#defaultMapping()} are included.
	 */
	private List<MidiNoteEvent> buildMlPrompt(AudioScene<?> clonedScene,
											  int targetChannel, double measures) {
		// A channel is skipped when it is the target, when roleForChannel finds no role from its
		// name, or when that role is not in the default mapping. Each channel left is read from
		// measure 0 to the requested length, through a context for that channel alone.
		ChannelTrackMapping mapping = ChannelTrackMapping.defaultMapping();
		List<String> names = clonedScene.getChannelNames();
		List<MidiNoteEvent> prompt = new ArrayList<>();
		for (int ch = 0; ch < clonedScene.getChannelCount(); ch++) {
			if (ch == targetChannel) continue;
			String roleName = ChannelTrackMapping.roleForChannel(names, ch);
			if (roleName == null || !mapping.asMap().containsKey(roleName)) continue;
			int track = mapping.trackId(roleName);
			// An effectively final copy of ch, so the filter lambda can capture it.
			int channelIndex = ch;
			AudioSceneContext ctx = clonedScene.getContext(List.of(new ChannelInfo(ch)));
			List<MidiNoteEvent> events = clonedScene.getPatternManager().toMidiEvents(
					ctx, 0.0, measures,
					pl -> pl.getChannel() == channelIndex);
			for (MidiNoteEvent e : events) {
				prompt.add(withTrack(e, track));
			}
		}
		// Sorts with MidiNoteEvent's natural order so events from different channels are merged
		// into one sequence.
		Collections.sort(prompt);
		return prompt;
	}

	/**
	 * Only note events are rebuilt with the mapped track; any other event type is returned
	 * unchanged with its own track.
	 */
	private static MidiNoteEvent withTrack(MidiNoteEvent event, int track) {
		if (event.getEventType() != MidiNoteEvent.EventType.NOTE) return event;
		return MidiNoteEvent.note(event.getTick(), track, event.getChannel(),
				event.getPitch(), event.getVelocity(), event.getDurationTicks());
	}

	/**
	 * Keeps the stored validity and prefers similar generation, so after loading patterns, similar
	 * generation is selected only if the last reported selection was valid.
	 */
	public void updateGenerationOptions() {
		updateGenerationOptions(true, validSelection, true);
	}

	/**
	 * Keeps the stored validity and whatever choice is currently selected.
	 */
	public void updateGenerationOptions(boolean activeSelection) {
		updateGenerationOptions(activeSelection, validSelection);
	}

	public void updateGenerationOptions(boolean activeSelection, boolean validSelection) {
		updateGenerationOptions(activeSelection, validSelection, similarGenerateChoice.isSelected());
	}

	/**
	 * Similar generation is selected only when a selection is active, valid and preferred;
	 * otherwise random generation is selected. For example, an active but invalid selection
	 * selects random and disables the similar choice. While busy, both choices are disabled.
	 */
	public void updateGenerationOptions(boolean activeSelection, boolean validSelection,
										boolean preferSimilar) {
		this.validSelection = validSelection;
		boolean similar = activeSelection && validSelection && preferSimilar;
		boolean busy = AppStatus.isBusy();

		similarGenerateChoice.setDisable(!validSelection || busy);
		randomGenerateChoice.setDisable(busy);

		similarGenerateChoice.setSelected(similar);
		randomGenerateChoice.setSelected(!similar);
	}

	public void updatePattern() {
		GeneratedPattern pattern = getSelectedPattern();

		// Does nothing when nothing is selected or no library is set.
		if (pattern != null && library != null) {
			library.select(pattern);
		}
	}

	/**
	 * Lists channels as 0 to count - 1, so a selection index is also a channel number.
	 */
	public void updateChannelSelection() {
		channelSelection.getItems().clear();
		channelSelection.getItems().addAll(IntStream.range(0, scene.getChannelCount()).boxed().toList());
		updateChannelDisplay();
	}

	/**
	 * Hides the pane when no channel is selected. Otherwise it copies the first layer's settings
	 * into the controls, because that layer stands for the whole channel. The pattern count is
	 * read before updatingDisplay is set; the flag is cleared in finally.
	 */
	protected void updateChannelDisplay() {
		List<PatternLayerManager> patterns = getSelectedPatternLayers();
		if (patterns == null) {
			patternPane.setVisible(false);
			return;
		}

		int patternCount = getSelectedPatternCount();

		try {
			updatingDisplay = true;
			patternPane.setVisible(true);

			if (!patterns.isEmpty())
				durationField.setText(String.valueOf((int) patterns.get(0).getDuration()));
			patternCountSelection.getSelectionModel().select(Integer.valueOf(patternCount));
			if (!patterns.isEmpty()) {
				if (layerCountSelection != null)
					layerCountSelection.getSelectionModel().select(Integer.valueOf(patterns.get(0).getLayerCount()));
				if (minLayerScaleSelection != null)
					minLayerScaleSelection.getSelectionModel().select(ratios.getText(patterns.get(0).getMinLayerScale()));
				scaleTraversalDepthSelection.getSelectionModel().select(Integer.valueOf(patterns.get(0).getScaleTraversalDepth()));
				chordTraversalChoice.setSelected(patterns.get(0).getScaleTraversalStrategy() == ScaleTraversalStrategy.CHORD);
				sequenceTraversalChoice.setSelected(patterns.get(0).getScaleTraversalStrategy() == ScaleTraversalStrategy.SEQUENCE);
				melodicBox.setSelected(patterns.get(0).isMelodic());
			}
			if (efxBox != null) efxBox.setSelected(scene.getEfxManager().getWetChannels().contains(channelSelection.getValue()));
			if (reverbBox != null) reverbBox.setSelected(scene.getMixdownManager().getReverbChannels().contains(channelSelection.getValue()));
			updateMelodicDisplay();
		} finally {
			updatingDisplay = false;
		}
	}

	/**
	 * The scale depth and traversal controls appear only for melodic channels.
	 */
	protected void updateMelodicDisplay() {
		boolean melodic = melodicBox.isSelected();
		scaleTraversalDepthLabel.setVisible(melodic);
		scaleTraversalDepthSelection.setVisible(melodic);
		chordTraversalChoice.setVisible(melodic);
		sequenceTraversalChoice.setVisible(melodic);
	}

	public HierarchicalMultiList<GeneratedPattern> getPatternList() {
		return patternList;
	}

	public GeneratedPattern getSelectedPattern() {
		return patternList.getSelected();
	}

	/**
	 * The parent is the root when the selection is at the top level, and otherwise the entry just
	 * above it in the path: the path [A, B, C] gives parent B. Files are deleted only if the
	 * parent actually held the pattern.
	 */
	public void removePattern() {
		GeneratedPattern pattern = getSelectedPattern();
		if (pattern == null) return;

		List<GeneratedPattern> path = getPatternList().getPath();
		if (path.isEmpty()) {
			warn("No path to identify parent");
			return;
		}

		GeneratedPattern parent = path.size() == 1 ? patternList.getRoot() : path.get(path.size() - 2);
		if (parent.removeChild(pattern)) {
			deletePatterns(pattern);
		} else {
			warn("Parent did not contain the selected pattern");
		}
	}

	/**
	 * Deletes everything under the root and then empties it, on the deletion thread.
	 */
	public void deletePatterns() {
		deletePatterns(() -> {
			getPatternList().getRoot().delete();
			getPatternList().getRoot().clear();
		});
	}

	protected void deletePatterns(GeneratedPattern pattern) {
		deletePatterns(pattern::delete);
	}

	/**
	 * Ignored while another deletion runs. The delete runs on a background thread. The list
	 * refresh, one level above the selection that was removed, is scheduled and the library is
	 * saved even if the delete throws; the exception is recorded before the thread field is
	 * cleared.
	 */
	protected void deletePatterns(Runnable delete) {
		if (deletePatternThread != null) return;

		Runnable cleanup = () -> {
			try {
				delete.run();
			} finally {
				Platform.runLater(() -> patternList.refresh(patternList.getSelectionDepth() - 1));
				library.savePatterns();
			}
		};

		deletePatternThread = new Thread(() -> {
			try {
				cleanup.run();
			} catch (Exception e) {
				recordError(e);
			} finally {
				deletePatternThread = null;
			}
		});
		deletePatternThread.start();
	}

	/**
	 * Replaces the tree's root, refreshes the columns and then resets the generation choices from
	 * the stored validity.
	 */
	protected void loadPatterns(GeneratedPattern root) {
		getPatternList().setRoot(root);
		getPatternList().refresh();
		updateGenerationOptions();
	}

	public void refreshPatterns() {
		getPatternList().refresh(true);
		updateGenerationOptions();
	}

	/**
	 * Gives the same name as the combo box converter: the scene's name when one exists, otherwise
	 * a 1-based label.
	 */
	protected String getChannelName(int channel) {
		if (scene.getChannelNames() != null && scene.getChannelNames().size() > channel) {
			return scene.getChannelNames().get(channel);
		} else {
			return "Channel " + (channel + 1);
		}
	}

	/**
	 * The accessors let the view inject controls before initialize; optional controls may stay
	 * null and are checked where used.
	 */
	public Pane getPatternPane() {
		return patternPane;
	}

	public void setPatternPane(Pane patternPane) {
		this.patternPane = patternPane;
	}

	public ListView<GeneratedPattern> getPatternColumn1() {
		return patternColumn1;
	}

	public void setPatternColumn1(ListView<GeneratedPattern> patternColumn1) {
		this.patternColumn1 = patternColumn1;
	}

	public ListView<GeneratedPattern> getPatternColumn2() {
		return patternColumn2;
	}

	public void setPatternColumn2(ListView<GeneratedPattern> patternColumn2) {
		this.patternColumn2 = patternColumn2;
	}

	public ListView<GeneratedPattern> getPatternColumn3() {
		return patternColumn3;
	}

	public void setPatternColumn3(ListView<GeneratedPattern> patternColumn3) {
		this.patternColumn3 = patternColumn3;
	}

	public ListView<GeneratedPattern> getPatternColumn4() {
		return patternColumn4;
	}

	public void setPatternColumn4(ListView<GeneratedPattern> patternColumn4) {
		this.patternColumn4 = patternColumn4;
	}

	public ComboBox<Integer> getChannelSelection() {
		return channelSelection;
	}

	public void setChannelSelection(ComboBox<Integer> channelSelection) {
		this.channelSelection = channelSelection;
	}

	public TextField getDurationField() {
		return durationField;
	}

	public void setDurationField(TextField durationField) {
		this.durationField = durationField;
	}

	public ComboBox<Integer> getPatternCountSelection() {
		return patternCountSelection;
	}

	public void setPatternCountSelection(ComboBox<Integer> patternCountSelection) {
		this.patternCountSelection = patternCountSelection;
	}

	public ComboBox<Integer> getLayerCountSelection() {
		return layerCountSelection;
	}

	public void setLayerCountSelection(ComboBox<Integer> layerCountSelection) {
		this.layerCountSelection = layerCountSelection;
	}

	public ComboBox<String> getMinLayerScaleSelection() {
		return minLayerScaleSelection;
	}

	public void setMinLayerScaleSelection(ComboBox<String> minLayerScaleSelection) {
		this.minLayerScaleSelection = minLayerScaleSelection;
	}

	public Label getScaleTraversalDepthLabel() {
		return scaleTraversalDepthLabel;
	}

	public void setScaleTraversalDepthLabel(Label scaleTraversalDepthLabel) {
		this.scaleTraversalDepthLabel = scaleTraversalDepthLabel;
	}

	public ComboBox<Integer> getScaleTraversalDepthSelection() {
		return scaleTraversalDepthSelection;
	}

	public void setScaleTraversalDepthSelection(ComboBox<Integer> scaleTraversalDepthSelection) {
		this.scaleTraversalDepthSelection = scaleTraversalDepthSelection;
	}

	public RadioButton getChordTraversalChoice() {
		return chordTraversalChoice;
	}

	public void setChordTraversalChoice(RadioButton chordTraversalChoice) {
		this.chordTraversalChoice = chordTraversalChoice;
	}

	public RadioButton getSequenceTraversalChoice() {
		return sequenceTraversalChoice;
	}

	public void setSequenceTraversalChoice(RadioButton sequenceTraversalChoice) {
		this.sequenceTraversalChoice = sequenceTraversalChoice;
	}

	public CheckBox getMelodicBox() {
		return melodicBox;
	}

	public void setMelodicBox(CheckBox melodicBox) {
		this.melodicBox = melodicBox;
	}

	public CheckBox getEfxBox() {
		return efxBox;
	}

	public void setEfxBox(CheckBox efxBox) {
		this.efxBox = efxBox;
	}

	public CheckBox getReverbBox() {
		return reverbBox;
	}

	public void setReverbBox(CheckBox reverbBox) {
		this.reverbBox = reverbBox;
	}

	public Slider getAutomationVariationSlider() {
		return automationVariationSlider;
	}

	public void setAutomationVariationSlider(Slider automationVariationSlider) {
		this.automationVariationSlider = automationVariationSlider;
	}

	public RadioButton getRandomGenerateChoice() {
		return randomGenerateChoice;
	}

	public void setRandomGenerateChoice(RadioButton randomGenerateChoice) {
		this.randomGenerateChoice = randomGenerateChoice;
	}

	public RadioButton getSimilarGenerateChoice() {
		return similarGenerateChoice;
	}

	public void setSimilarGenerateChoice(RadioButton similarGenerateChoice) {
		this.similarGenerateChoice = similarGenerateChoice;
	}

	/**
	 * Supplies FXController's shared console as the console for the two implemented feature
	 * interfaces.
	 */
	@Override
	public Console console() {
		return FXController.console;
	}
}
