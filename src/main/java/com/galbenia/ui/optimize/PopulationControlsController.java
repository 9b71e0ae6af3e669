/*
 * Backs a JavaFX panel for a population of genomic networks. Users can grow, trim or prune the
 * population, run training cycles on a background thread, and see the network count, iteration
 * count, average and max health scores, and progress. The ArrangementGenerationProcess reports
 * back through listeners wired in the constructor, which update the shared flags that update() and
 * updateProgress() read; these methods post their UI changes to the FX thread with
 * Platform.runLater. FXML must call initialize() before start(scene), because start's busy
 * listener drives the injected buttons, and iterate and expandPopulation need the scene. After
 * loading and after each run, cleanupOutput deletes health-directory files that no network's
 * health score refers to.
 */
package com.galbenia.ui.optimize;

import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.audio.ui.AudioSceneChangeHandler;
import com.galbenia.audio.ui.DragSupport;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.FXApp;
import com.galbenia.ui.FXController;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import javax.swing.text.NumberFormatter;

import org.galbenia.collect.PackedCollection;
import org.galbenia.event.DefaultEvent;
import org.galbenia.heredity.Genome;
import org.galbenia.heredity.ProjectedGenome;
import org.galbenia.io.SystemUtils;
import org.galbenia.spatial.ArrangementGenerationProcess;
import org.galbenia.spatial.GenomicNetwork;
import org.galbenia.spatial.GenomicTimeseries;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SpatialDataHub;
import org.galbenia.spatial.SpatialSelectionListener;
import org.galbenia.spatial.SpatialTimeseries;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.health.AudioHealthScore;
import org.galbenia.studio.persistence.AudioLibraryPersistence;

public class PopulationControlsController implements FXController, SpatialSelectionListener<SpatialTimeseries>, LibraryFeatures {
	/**
	 * The population is persisted here, and start only loads it when this file already exists.
	 */
	public static final String NETWORKS_FILE = SystemUtils.getLocalDestination("networks.xml");
	/**
	 * The wave-details processor writes here, and cleanupOutput prunes this directory.
	 */
	public static final String HEALTH_DIR = SystemUtils.getLocalDestination("health");

	/**
	 * The cell factory applies this style to the one row whose item is identical, by reference, to
	 * renderingGenome.
	 */
	public static final String RENDERING_CELL_STYLE =
			"-fx-background-color: linear-gradient(to right, rgba(46, 204, 113, 0.55), rgba(46, 204, 113, 0.10));";

	/**
	 * initialize sets this, so it holds the most recently initialized controller.
	 */
	protected static PopulationControlsController current;

	/**
	 * Scores are shown as percentages: in an English locale 0.734 becomes "73%", since the percent
	 * instance keeps no fraction digits by default.
	 */
	private final NumberFormatter format = new NumberFormatter(NumberFormat.getPercentInstance());

	@FXML private Pane top;
	@FXML private ListView<GenomicNetwork> networkList;
	@FXML private TextField addCountField;
	@FXML private Button addPopButton;
	@FXML private TextField removeCountField;
	@FXML private Button removePopButton;
	@FXML private Button removeGenomeButton;
	@FXML private Button runCycleButton;
	@FXML private Slider cycleCountSlider;
	@FXML private Text totalNetworksDisplay;
	@FXML private Text totalIterationsDisplay;
	@FXML private Text averageScoreDisplay;
	@FXML private Text maxScoreDisplay;
	@FXML private ProgressBar progress;

	private AudioScene<?> scene;
	private Supplier<List<GeneratedPattern>> activePatterns;
	private GenomicNetwork selectedGenome;

	// Arrangement currently being rendered, highlighted in the list. Set from the render thread
	// by the process's render listener, hence volatile.
	private volatile GenomicNetwork renderingGenome;
	private DoubleConsumer progressListener;

	private final ArrangementGenerationProcess process =
			new ArrangementGenerationProcess(NETWORKS_FILE);
	/**
	 * The completion listener increments this and nothing resets it, so it counts completed
	 * iterations over the controller's lifetime.
	 */
	private int iterationCount;
	/**
	 * This is true from a press of the run button until iterate's completion callback.
	 * disableTraining shows the indeterminate bar only while it is set, so a busy state started
	 * elsewhere just disables the controls.
	 */
	private boolean training;
	/**
	 * Set when an iteration starts or completes and cleared by the score listener. While it is
	 * true, updateProgress shows an indeterminate bar instead of a fraction that no fresh score
	 * backs.
	 */
	private boolean scoresOutdated;

	/**
	 * Every UI effect of these listeners goes through update(), updateProgress() or
	 * Platform.runLater, so the process can call them from the thread that iterate starts.
	 */
	public PopulationControlsController() {
		process.setNetworkNaming(this::displayName);
		process.setWaveDetailsProcessor(AudioLibraryPersistence.saveWaveDetails(HEALTH_DIR));
		// The flag is cleared before updateProgress runs, so a fresh score switches the bar from
		// indeterminate to the real fraction.
		process.setScoreListener((network, score) -> {
			scoresOutdated = false;
			updateProgress();
			update();
			recordEvent(new DefaultEvent("render_network", score.getGenerationTime()));
		});
		process.setErrorListener(this::recordError);
		process.setCycleListener(this::updateProgress);
		// Marking scores as outdated here makes the next progress report indeterminate until a new
		// score arrives.
		process.setCompletionListener(() -> {
			iterationCount++;
			scoresOutdated = true;
		});
		// A refresh makes the cell factory compare each row with renderingGenome again. The null
		// check is needed because this listener is wired in the constructor, before FXML injects
		// the list.
		process.setRenderListener(rendering -> {
			renderingGenome = rendering;
			Platform.runLater(() -> {
				if (networkList != null) networkList.refresh();
			});
		});
	}

	public Pane getTop() {
		return top;
	}

	public Supplier<List<GeneratedPattern>> getActivePatterns() {
		return activePatterns;
	}

	public void setActivePatterns(Supplier<List<GeneratedPattern>> activePatterns) {
		this.activePatterns = activePatterns;
	}

	public ListView<GenomicNetwork> getNetworkList() {
		return networkList;
	}

	public void setNetworkList(ListView<GenomicNetwork> networkList) {
		this.networkList = networkList;
	}

	public TextField getAddCountField() {
		return addCountField;
	}

	public void setAddCountField(TextField addCountField) {
		this.addCountField = addCountField;
	}

	public Button getAddPopButton() {
		return addPopButton;
	}

	public void setAddPopButton(Button addPopButton) {
		this.addPopButton = addPopButton;
	}

	public TextField getRemoveCountField() {
		return removeCountField;
	}

	public void setRemoveCountField(TextField removeCountField) {
		this.removeCountField = removeCountField;
	}

	public Button getRemovePopButton() {
		return removePopButton;
	}

	public void setRemovePopButton(Button removePopButton) {
		this.removePopButton = removePopButton;
	}

	public Button getRemoveGenomeButton() {
		return removeGenomeButton;
	}

	public void setRemoveGenomeButton(Button removeGenomeButton) {
		this.removeGenomeButton = removeGenomeButton;
	}

	public Button getRunCycleButton() {
		return runCycleButton;
	}

	public void setRunCycleButton(Button runCycleButton) {
		this.runCycleButton = runCycleButton;
	}

	public Slider getCycleCountSlider() {
		return cycleCountSlider;
	}

	public void setCycleCountSlider(Slider cycleCountSlider) {
		this.cycleCountSlider = cycleCountSlider;
	}

	public Text getTotalNetworksDisplay() {
		return totalNetworksDisplay;
	}

	public void setTotalNetworksDisplay(Text totalNetworksDisplay) {
		this.totalNetworksDisplay = totalNetworksDisplay;
	}

	public Text getTotalIterationsDisplay() {
		return totalIterationsDisplay;
	}

	public void setTotalIterationsDisplay(Text totalIterationsDisplay) {
		this.totalIterationsDisplay = totalIterationsDisplay;
	}

	public Text getAverageScoreDisplay() {
		return averageScoreDisplay;
	}

	public void setAverageScoreDisplay(Text averageScoreDisplay) {
		this.averageScoreDisplay = averageScoreDisplay;
	}

	public Text getMaxScoreDisplay() {
		return maxScoreDisplay;
	}

	public void setMaxScoreDisplay(Text maxScoreDisplay) {
		this.maxScoreDisplay = maxScoreDisplay;
	}

	public ProgressBar getProgress() {
		return progress;
	}

	public void setProgress(ProgressBar progress) {
		this.progress = progress;
	}

	@FXML
	public void initialize() {
		PopulationControlsController.current = this;

		resetProgress();
		progress.setTooltip(createTooltip("Training arrangement generation networks, this can take hours"));
		FXApp.registerTextField(addCountField);
		FXApp.registerTextField(removeCountField);

		networkList.setCellFactory(c -> new ListCell<>() {
			@Override
			protected void updateItem(GenomicNetwork item, boolean empty) {
				// Cells are reused, so empty cells must clear their text and non-rendering rows
				// must reset their style to null. Otherwise a reused cell would keep a stale name
				// or a stale highlight.
				super.updateItem(item, empty);
				if (item == null || empty) {
					setText("");
				} else {
					setText(displayName(item));
				}
				setStyle(item != null && !empty && item == renderingGenome
						? RENDERING_CELL_STYLE : null);
			}
		});
		// Clearing the selection produces null here, and selectGenome ignores null.
		networkList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> selectGenome(newValue));
		installNetworkDragSource();
		// The training flag and the busy state are set before the thread starts. They are cleared
		// only in the completion callback, which iterate runs in a finally block, so a failed run
		// also releases them.
		runCycleButton.setOnAction(actionEvent -> {
			training = true;
			AppStatus.setBusy(true);
			// The slider value is truncated, so 3.7 runs 3 cycles.
			int count = (int) cycleCountSlider.getValue();
			log("Begin " + count + " cycles");
			iterate(count, () -> {
				training = false;
				AppStatus.setBusy(false);
			});
		});

		cycleCountSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				// Values at or below 1 use the singular, so 1.9 truncates to 1 and reads "Run 1
				// Cycle".
				if (newValue.intValue() <= 1) {
					runCycleButton.setText("Run " + newValue.intValue() + " Cycle");
				} else {
					runCycleButton.setText("Run " + newValue.intValue() + " Cycles");
				}
			}
		});

		addCountField.setText("20");
		removeCountField.setText("15");

		addPopButton.setOnAction(actionEvent -> expandPopulation());
		removePopButton.setOnAction(actionEvent -> trimPopulation());
		removeGenomeButton.setOnAction(actionEvent -> removeSelectedGenome());
	}

	/**
	 * Stores the scene for iterate and expandPopulation. A load failure is printed, not rethrown,
	 * so the panel still starts with whatever population the process holds.
	 */
	public void start(AudioScene<?> scene) {
		this.scene = scene;

		if (new File(NETWORKS_FILE).exists()) {
			try {
				loadPopulation();
				cleanupOutput();
				update();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		File health = new File(HEALTH_DIR);

		if (!health.exists()) {
			// mkdir creates only the last path level, so this succeeds only if the parent already
			// exists.
			health.mkdir();
		}

		// This listener keeps the training controls in step with the app-wide busy state, whoever
		// sets it.
		AppStatus.addBusyListener(() -> {
			if (AppStatus.isBusy()) {
				disableTraining();
			} else {
				enableTraining();
			}
		});
	}

	public List<GenomicNetwork> getGenomes() {
		return process.getNetworks();
	}
  
	public AudioSceneChangeHandler getSceneChangeHandler() {
	    // Leaving a non-empty population asks for confirmation, and applying the scene change
	    // empties the population.
	    AudioSceneChangeHandler handler = new AudioSceneChangeHandler();
	    handler.setConfirmChanges(() -> !getGenomes().isEmpty());
	    handler.setChangesApplied(() -> {
	      process.setNetworks(List.of());
	      update();
	    });
	    
	    return handler;
	}

	/**
	 * Makes a genome row drag out its health score output file.
	 */
	private void installNetworkDragSource() {
		DragSupport.installAudioFileDragSource(networkList,
				this::resolveNetworkDragPayload, this::resolveNetworkDisplayName,
				() -> false);
	}

	/** Resolves the selected row's health score output file, if any, as a file payload. */
	private DragSupport.AudioFilePayload resolveNetworkDragPayload() {
		// Returns the empty payload when there is no list, no selection, no health score, a blank
		// output path, or an output that is missing or is a directory.
		GenomicNetwork focused = networkList == null ? null :
				networkList.getSelectionModel().getSelectedItem();

		if (focused == null || focused.getHealthScore() == null) {
			return DragSupport.AudioFilePayload.EMPTY;
		}

		String output = focused.getHealthScore().getOutput();

		if (output == null || output.isBlank()) {
			return DragSupport.AudioFilePayload.EMPTY;
		}

		File file = new File(output);

		if (!file.exists() || file.isDirectory()) {
			return DragSupport.AudioFilePayload.EMPTY;
		}

		return DragSupport.AudioFilePayload.fromFile(file);
	}

	/** Resolves the selected row's display name, or null when no row is selected. */
	private String resolveNetworkDisplayName() {
		GenomicNetwork focused = networkList == null ? null :
				networkList.getSelectionModel().getSelectedItem();
		return focused == null ? null : displayName(focused);
	}

	/*
	 * Compares two network entries by genome signature rather than identity.
	 * A comparison that fails is treated as unequal.
	 */
	private boolean sameGenome(GenomicNetwork a, GenomicNetwork b) {
		try {
			return Objects.equals(a.getGenome().signature(), b.getGenome().signature());
		} catch (Exception e) {
			// When the exception has no message, its simple class name is logged, for example
			// "NullPointerException".
			warn("Unable to compare genome signatures ("
					+ Optional.ofNullable(e.getMessage()).orElse(e.getClass().getSimpleName()) + ")");
			return false;
		}
	}

	/**
	 * Null is ignored, so clearing the list selection never sends an empty selection to the
	 * spatial hub.
	 */
	public void selectGenome(GenomicNetwork info) {
		if (info != null) {
			SpatialDataHub.getCurrent().selected(info);
		}
	}

	@Override
	public void selected(SpatialTimeseries selected) {
		// A selection that is not a GenomicNetwork becomes null, which clears selectedGenome and
		// disables the remove button.
		GenomicNetwork info = selected instanceof GenomicNetwork ? (GenomicNetwork) selected : null;

		// A new selection is a different network whose genome also differs;
		// re-selecting the same genome does not send its sounds again.
		boolean newSelection = info != null && selectedGenome != info &&
				(selectedGenome == null || !sameGenome(info, selectedGenome));
		this.selectedGenome = info;
		// This state is updated even when the selection is not new, so the button always reflects
		// the latest selection.
		removeGenomeButton.setDisable(AppStatus.isBusy() || info == null);

		// Example: with network A selected, choosing B with the same signature stores B but sends
		// no sound data.
		if (!newSelection) return;
		Optional<AudioHealthScore> score = Optional.ofNullable(info).map(GenomicNetwork::getHealthScore);
		log("selectedScoreStems=" + score.map(s -> s.getStems() == null ? "null" : String.valueOf(s.getStems().size())).orElse("noScore"));
		// If the new network has no health score, null is sent to the sound hub.
		SoundDataHub.getCurrent().selected(score
				.map(s -> new SoundData(s.getOutput(), s.getStems()))
				.orElse(null));
	}

	public void setStats(int networkCount, int cycleCount) {
		totalNetworksDisplay.setText(String.valueOf(networkCount));
		totalIterationsDisplay.setText(String.valueOf(cycleCount));
	}

	/**
	 * Each value is formatted separately, so a failure on the average still lets the max display
	 * update.
	 */
	public void setScores(double average, double max) {
		try {
			averageScoreDisplay.setText(format.valueToString(average));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		try {
			maxScoreDisplay.setText(format.valueToString(max));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void initProgress() {
		// In JavaFX, -1 puts the progress bar in its indeterminate animation.
		progress.setProgress(-1);
		progress.setVisible(true);
	}

	public void setProgress(double p) {
		progress.setProgress(p);
		progress.setVisible(true);
	}

	public void resetProgress() {
		progress.setVisible(false);
	}

	public void setProgressListener(DoubleConsumer listener) {
		this.progressListener = listener;
	}

	public void enableTraining() {
		// The change is posted to the FX thread, so this can be called from any thread. The remove
		// button stays disabled while nothing is selected.
		Platform.runLater(() -> {
			resetProgress();
			runCycleButton.setDisable(false);
			addPopButton.setDisable(false);
			removePopButton.setDisable(false);
			removeGenomeButton.setDisable(selectedGenome == null);
		});
	}

	public void disableTraining() {
		Platform.runLater(() -> {
			runCycleButton.setDisable(true);
			addPopButton.setDisable(true);
			removePopButton.setDisable(true);
			removeGenomeButton.setDisable(true);

			if (training) {
				initProgress();
			}
		});
	}

	public void update() {
		// All the work here runs on the FX thread, which also serializes reads of selectedGenome
		// with the selection callback.
		Platform.runLater(() -> {
			List<GenomicNetwork> records = getGenomes();
			setStats(records.size(), iterationCount);

			// Networks without a health score are left out. For example, scores 0.4 and 0.8 plus
			// one unscored network give average 0.6 and max 0.8, shown as 60% and 80%.
			DoubleSummaryStatistics scores = records.stream()
					.map(GenomicNetwork::getHealthScore)
					.filter(Objects::nonNull)
					.mapToDouble(AudioHealthScore::getScore)
					.summaryStatistics();

			// An empty summary has max of negative infinity, so both values fall back to 0.0 when
			// no network is scored.
			setScores(scores.getCount() == 0 ? 0.0 : scores.getAverage(),
					scores.getCount() == 0 ? 0.0 : scores.getMax());

			// An unchanged population only refreshes its cells; a changed one replaces
			// the items and restores the previous selection, matched by identity or genome.
			if (networkList.getItems().equals(records)) {
				networkList.refresh();
			} else {
				GenomicNetwork previous = selectedGenome;
				networkList.getItems().setAll(records);

				Optional<GenomicNetwork> restored = Optional.ofNullable(previous)
						.flatMap(p -> records.stream()
								.filter(r -> r == p || sameGenome(r, p))
								.findFirst());
				if (restored.isPresent()) {
					networkList.getSelectionModel().select(restored.get());
				} else {
					// With no match, the stale reference is dropped so that the remove button
					// disables and removeSelectedGenome cannot act on a network that is no longer
					// in the population.
					networkList.getSelectionModel().clearSelection();
					selectedGenome = null;
				}
			}

			removeGenomeButton.setDisable(AppStatus.isBusy() || selectedGenome == null);
		});
	}

	public void iterate(int count, Runnable onCompleted) {
		// process.iterate blocks this new thread, not the FX thread. If it throws, update and
		// cleanupOutput are skipped, but the finally block still runs the callback and then
		// destroys the process, in that order.
		Thread t = new Thread(() -> {
			try {
				log("Starting population iteration");
				// Setting this first keeps the bar indeterminate until the run's first score
				// arrives.
				scoresOutdated = true;
				process.iterate(scene, count);
				update();
				cleanupOutput();
				log("Finished population iteration");
			} catch (Exception e) {
				recordError(e);
			} finally {
				onCompleted.run();
				process.destroy();
			}
		});

		t.start();
	}

	/**
	 * Grows the population by a user-specified amount. New genomes are variations
	 * of active pattern genomes with matching parameter size when any are available,
	 * and random genomes otherwise.
	 */
	public void expandPopulation() {
		int count;
		try {
			count = Integer.parseInt(addCountField.getText());
		} catch (NumberFormatException e) {
			displayError("Invalid entry");
			return;
		}

		List<Genome<?>> existing;
		if (activePatterns != null) {
			List<GeneratedPattern> patterns = activePatterns.get();
			if (patterns != null) {
				// Only pattern genomes whose parameter memory length equals the scene genome's are
				// kept as parents.
				int params = scene.getGenome().getParameters().getMemLength();
				existing = patterns.stream()
						.map(GenomicTimeseries::getGenome)
						.filter(Objects::nonNull)
						.filter(g -> ((ProjectedGenome) g).getParameters().getMemLength() == params)
						.collect(Collectors.toList());
			} else {
				existing = null;
			}
		} else {
			existing = null;
		}

		// Each new genome varies a uniformly chosen parent: with 3 parents, a random value of 0.7
		// gives index 2. An empty or missing parent list falls back to random genomes from the
		// scene.
		Supplier<Genome<PackedCollection>> generator = existing == null || existing.isEmpty()
				? scene.getGenome()::random
				: () -> (Genome) AudioScene.defaultVariation().apply((ProjectedGenome) existing.get((int) (Math.random() * existing.size())));

		// A copy is extended and then handed back, so the process's own list is not mutated in
		// place. Each new network takes the list size as its index, so 10 existing networks plus a
		// count of 20 yields indices 10 through 29.
		List<GenomicNetwork> expanded = new ArrayList<>(getGenomes());

		// Zero or a negative count adds nothing, because the loop never runs.
		for (int i = 0; i < count; i++) {
			expanded.add(new GenomicNetwork(expanded.size(), generator.get()));
		}

		process.setNetworks(expanded);
		update();
	}

	public void trimPopulation() {
		int count;
		try {
			count = Integer.parseInt(removeCountField.getText());
		} catch (NumberFormatException e) {
			displayError("Invalid entry");
			return;
		}

		// Zero passes this check and is handed to retainBest.
		if (count < 0) {
			displayError("Invalid entry");
			return;
		}

		process.retainBest(count);
		update();
	}

	public void removeSelectedGenome() {
		if (selectedGenome == null) return;

		// remove(Object) drops only the first element equal to the selection, and it works on a
		// copy that replaces the process list.
		List<GenomicNetwork> remaining = new ArrayList<>(getGenomes());
		remaining.remove(selectedGenome);
		process.setNetworks(remaining);
		update();
	}

	private void updateProgress() {
		// The fraction is computed on the calling thread, and only the UI work is posted. The
		// listener is then called on that same thread with 0 while progress is indeterminate.
		ArrangementGenerationProcess.Progress cycle = process.getProgress();

		double progress;
		if (scoresOutdated || !cycle.isKnown()) {
			progress = 0;
			Platform.runLater(this::initProgress);
		} else {
			progress = cycle.fraction();
			Platform.runLater(() -> {
				setProgress(progress);
				setProgressDetail(cycle);
				setStats(getGenomes().size(), iterationCount);
			});
		}

		if (progressListener != null) {
			progressListener.accept(progress);
		}
	}

	private void setProgressDetail(ArrangementGenerationProcess.Progress cycle) {
		// Example: 7 of 10 rendered reads "7 of 10 arrangements rendered, 3 remaining", and
		// exactly one left reads "1 remaining".
		int remaining = cycle.remaining();
		progress.setTooltip(createTooltip(cycle.completed() + " of " + cycle.total() + " arrangements rendered, " +
				(remaining == 1 ? "1 remaining" : (remaining + " remaining")) +
				"\nThis can take hours"));
	}

	protected void cleanupOutput() {
		// A directory path of one character or less, such as "/", is rejected with an exception
		// before anything is listed or deleted.
		if (HEALTH_DIR.length() <= 1) {
			throw new IllegalArgumentException();
		}

		File health = new File(HEALTH_DIR);

		if (!health.exists()) {
			return;
		}

		List<GenomicNetwork> records = getGenomes();
		// Paths are made canonical so that the same file referenced in different forms matches the
		// listing. On an IO error the absolute path is used, so that file can still be matched.
		List<String> paths = records.stream()
				.map(GenomicNetwork::getHealthScore)
				.filter(Objects::nonNull)
				.map(AudioHealthScore::getFiles)
				.flatMap(Collection::stream)
				.filter(Objects::nonNull)
				.map(File::new)
				.map(f -> {
					try {
						return f.getCanonicalPath();
					} catch (IOException e) {
						e.printStackTrace();
						return f.getAbsolutePath();
					}
				})
				.toList();

		// A file whose name begins with any identifier is kept even when no path refers to it. For
		// example, identifier "abc" keeps "abc_stem1.wav".
		List<String> identifiers = records.stream()
				.filter(Objects::nonNull)
				.map(GenomicNetwork::getHealthScore)
				.filter(Objects::nonNull)
				.map(AudioHealthScore::getIdentifiers)
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.toList();

		if (health.exists()) {
			// Only direct entries are examined. File.delete returns false rather than throwing on
			// a non-empty directory, so such directories stay in place.
			for (File f : health.listFiles()) {
				try {
					if (!paths.contains(f.getCanonicalPath())) {
						if (identifiers.stream().anyMatch(id -> f.getName().startsWith(id))) {
							continue;
						}

						f.delete();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void loadPopulation() {
		process.loadNetworks();
	}

	public void savePopulation() throws IOException {
		process.saveNetworks();
	}
}
