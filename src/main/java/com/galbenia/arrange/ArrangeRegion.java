/*
 * Controller for the arrangement pane loaded from FXML. It wires the section and break buttons,
 * mirrors the timeline's selection into the detail pane, and hands the population widgets on to
 * another controller. setScene must be called before any button is used, because every edit reads
 * the scene and the pattern-controller supplier. Each edit changes the scene inside runEdit, then
 * pushes the scene's sections or breaks back into the timeline and runs the scene-change listener.
 * The timeline holds only copies, so each update reads from the scene.
 */
package com.galbenia.arrange;

import com.galbenia.audio.pattern.ui.ChannelPatternController;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.optimize.PopulationControlsController;

import java.util.List;
import java.util.function.Supplier;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.galbenia.spatial.GenomicNetwork;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.arrange.SceneSection;

/**
 * The ARRANGEMENT region: timeline, selection details and POPULATION panel,
 * all in one VBox.
 *
 * <p>The controller drives {@link AudioScene#getSectionManager()} for section
 * adds and removes and {@link AudioScene#getTimeManager()} for breaks; both run
 * through {@link ChannelPatternController#runEdit(Runnable, Runnable)}.</p>
 */
public class ArrangeRegion {

	/**
	 * The FXML loader injects these fields before initialize runs; until then they are null.
	 */
	@FXML private VBox        arrangeBox;
	@FXML private ArrangementTimeline timeline;

	@FXML private TextField   newMeasuresField;
	@FXML private Button      addSectionButton;
	@FXML private Button      removeSectionButton;

	@FXML private TextField   newBreakField;
	@FXML private Button      addBreakButton;
	@FXML private Button      removeBreakButton;

	@FXML private Label        nothingSelectedLabel;
	@FXML private GridPane     selectedSectionDetails;
	@FXML private Label        selectedSectionName;
	@FXML private Label        selectedSectionBars;
	@FXML private Label        selectedSectionLength;
	@FXML private HBox         selectedBreakDetails;
	@FXML private Label        selectedBreakLabel;

	@FXML private ListView<GenomicNetwork> networkList;
	@FXML private TextField    addCountField;
	@FXML private Button       addPopButton;
	@FXML private TextField    removeCountField;
	@FXML private Button       removePopButton;
	@FXML private Button       removeGenomeButton;
	@FXML private Button       runCycleButton;
	@FXML private Slider       cycleCountSlider;

	@FXML private Text         totalNetworksDisplay;
	@FXML private Text         totalIterationsDisplay;
	@FXML private Text         averageScoreDisplay;
	@FXML private Text         maxScoreDisplay;

	@FXML private ProgressBar  progress;

	/**
	 * Both are null until setScene, so an edit triggered earlier would fail with a
	 * NullPointerException.
	 */
	private AudioScene<?>  scene;
	private Supplier<ChannelPatternController> patterns;
	/**
	 * The no-op default lets edits call run() even when the host never registers a listener.
	 */
	private Runnable       sceneChangeListener = () -> { };

	public VBox getRoot() { return arrangeBox; }

	public ArrangementTimeline getTimeline() { return timeline; }

	public javafx.scene.Node getSelectedSectionDetails() { return selectedSectionDetails; }

	public javafx.scene.Node getSelectedBreakDetails() { return selectedBreakDetails; }

	public javafx.scene.control.Button getAddSectionButton() { return addSectionButton; }

	public javafx.scene.control.Button getAddPopButton() { return addPopButton; }

	public javafx.scene.control.Button getRunCycleButton() { return runCycleButton; }

	/**
	 * The pane holding the SCORE readouts.
	 */
	public javafx.scene.Node getScoreDisplays() { return totalNetworksDisplay.getParent(); }

	/**
	 * Seed the controller with the active scene and a supplier for the
	 * pattern controller through which arrangement edits are run.
	 */
	public void setScene(AudioScene<?> scene, Supplier<ChannelPatternController> patterns) {
		this.scene = scene;
		this.patterns = patterns;
	}

	/**
	 * Invoked after any section / break edit so the host can refresh
	 * dependent panes.
	 */
	public void setSceneChangeListener(Runnable sceneChangeListener) {
		this.sceneChangeListener = sceneChangeListener;
	}

	@FXML
	public void initialize() {
		// Handlers are bound here because the buttons exist only once FXML injection has finished.
		addSectionButton.setOnAction(e -> addSection());
		removeSectionButton.setOnAction(e -> removeSection());
		addBreakButton.setOnAction(e -> addBreak());
		removeBreakButton.setOnAction(e -> removeBreak());
		// Space and S typed into these fields stay text instead of toggling playback.
		com.galbenia.ui.FXApp.registerTextField(newMeasuresField);
		com.galbenia.ui.FXApp.registerTextField(newBreakField);

		// Collapse every detail node not paired with the current selection.
		for (javafx.scene.Node n : List.of(nothingSelectedLabel,
										   selectedSectionDetails,
										   selectedBreakDetails)) {
			// Binding managed to visible takes hidden nodes out of the VBox layout, so only the
			// detail pane matching the current selection takes up space.
			n.managedProperty().bind(n.visibleProperty());
		}

		// A change to either property redraws the details; a click on the timeline clears one
		// property when it sets the other.
		timeline.selectedSectionProperty().addListener((o, was, now) -> showSelection());
		timeline.selectedBreakProperty().addListener((o, was, now) -> showSelection());

		// Called once up front so the nothing-selected state shows before the first selection
		// change.
		showSelection();

		// Only the four arrangement edit buttons follow the busy state. Each busy notification
		// sets all four to disabled or enabled again.
		AppStatus.addBusyListener(() -> {
			addSectionButton.setDisable(AppStatus.isBusy());
			removeSectionButton.setDisable(AppStatus.isBusy());
			addBreakButton.setDisable(AppStatus.isBusy());
			removeBreakButton.setDisable(AppStatus.isBusy());
		});
	}

	private void showSelection() {
		SceneSection sec = timeline.selectedSectionProperty().get();
		Integer br = timeline.selectedBreakProperty().get();

		selectedSectionDetails.setVisible(sec != null);
		selectedBreakDetails.setVisible(br != null);
		// The label shows only when neither a section nor a break is selected.
		nothingSelectedLabel.setVisible(sec == null && br == null);

		if (sec != null) {
			// The index comes from the timeline's section order, so the displayed name is 1-based:
			// index 0 becomes "Section 1".
			int idx = timeline.getSections().indexOf(sec);
			selectedSectionName.setText(ArrangementTimeline.sectionName(idx));
			selectedSectionBars.setText(ArrangementTimeline.barRange(sec));
			// Exactly one bar gets the singular: 1 gives "1 bar", 4 gives "4 bars".
			selectedSectionLength.setText(sec.getLength()
					+ (sec.getLength() == 1 ? " bar" : " bars"));
		}
		if (br != null) {
			// The break value is an absolute bar position, not an index.
			selectedBreakLabel.setText("Break at bar " + br);
		}
	}

	/**
	 * Hand the POPULATION panel's nodes to the {@link PopulationControlsController}.
	 */
	public void attach(PopulationControlsController population) {
		// The same node instances are handed over, so the population controller drives this pane's
		// widgets directly. This must run after FXML injection.
		population.setNetworkList(networkList);
		population.setAddCountField(addCountField);
		population.setAddPopButton(addPopButton);
		population.setRemoveCountField(removeCountField);
		population.setRemovePopButton(removePopButton);
		population.setRemoveGenomeButton(removeGenomeButton);
		population.setRunCycleButton(runCycleButton);
		population.setCycleCountSlider(cycleCountSlider);
		population.setTotalNetworksDisplay(totalNetworksDisplay);
		population.setTotalIterationsDisplay(totalIterationsDisplay);
		population.setAverageScoreDisplay(averageScoreDisplay);
		population.setMaxScoreDisplay(maxScoreDisplay);
		population.setProgress(progress);
	}

	/** Push the current scene arrangement onto the visual. */
	public void refresh() {
		// Both calls are needed, because each update takes one list from the scene and keeps the
		// other from the timeline's current copy.
		updateSections();
		updateBreaks();
	}

	public SceneSection getLastSection() {
		List<SceneSection> all = scene.getSectionManager().getSections();
		// Returns the last section in list order, or null when there are none.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	protected void addSection() {
		int measures;
		// Empty or non-numeric input ignores the click without any message.
		try { measures = Integer.parseInt(newMeasuresField.getText()); }
		catch (NumberFormatException e) { return; }

		patterns.get().runEdit(
				() -> {
					SceneSection last = getLastSection();
					// The new section starts where the last one ends: a last section at bar 8 with
					// length 4 gives a start of 12, and with no sections it starts at 0.
					scene.addSection(last == null ? 0 : last.getPosition() + last.getLength(),
							measures);
					// The scene length is updated before the timeline redraw, so the total ends at
					// the newly added section.
					updateSceneLength();
					updateSections();
					sceneChangeListener.run();
				},
				this::updateSections);
	}

	protected void removeSection() {
		// The index is taken before the edit and always names the last section, whatever is
		// selected on the timeline.
		int lastIndex = scene.getSectionManager().getSections().size() - 1;
		if (lastIndex < 0) return;
		patterns.get().runEdit(
				() -> {
					scene.getSectionManager().removeSection(lastIndex);
					updateSceneLength();
					updateSections();
					sceneChangeListener.run();
				},
				this::updateSections);
	}

	protected void addBreak() {
		int measure;
		try { measure = Integer.parseInt(newBreakField.getText()); }
		catch (NumberFormatException e) { return; }

		// A break must be at a positive bar, not already in the timeline's copy, and the timeline
		// may hold at most 32. Failing any check drops the request silently.
		if (measure <= 0) return;
		if (timeline.getBreaks().contains(measure)) return;
		if (timeline.getBreaks().size() >= 32) return;

		patterns.get().runEdit(
				() -> {
					scene.addBreak(measure);
					updateBreaks();
					sceneChangeListener.run();
				},
				this::updateBreaks);
	}

	protected void removeBreak() {
		Integer br = timeline.selectedBreakProperty().get();
		if (br == null || br < 0) return;
		patterns.get().runEdit(
				() -> {
					// br is an Integer, so List.remove(Object) removes by value: a break at bar 16
					// removes the entry 16, not the element at index 16.
					scene.getTimeManager().getResets().remove(br);
					updateBreaks();
					sceneChangeListener.run();
				},
				this::updateBreaks);
	}

	/** Set the scene's total length to end at the last section. */
	private void updateSceneLength() {
		SceneSection last = getLastSection();
		// A last section at bar 12 with length 4 gives 16 total measures; with no sections the
		// total is 0.
		scene.setTotalMeasures(last == null ? 0 : last.getPosition() + last.getLength());
	}

	/** Push the current section list to the timeline view. */
	private void updateSections() {
		// The timeline's current breaks are passed back unchanged, so only the sections are
		// replaced.
		timeline.setArrangement(scene.getSectionManager().getSections(),
				timeline.getBreaks());
	}

	/** Push the current break list to the timeline view. */
	private void updateBreaks() {
		// The timeline's current sections are passed back unchanged, so only the breaks are
		// replaced.
		timeline.setArrangement(timeline.getSections(),
				scene.getTimeManager().getResets());
	}
}
