/*
 * Drives two JavaFX panels for the audio source that the owning CategoryController has selected: a
 * sample pane for pitch, BPM, playback direction, synthesizer use and split duration, and a filter
 * pane for the first file filter of the selected tree source. The setters supply the controls, and
 * initialize() then fills in the choices and attaches the listeners, once; every control is
 * optional and is null-checked before use. Listeners write user edits straight into the selected
 * source and usually pass it back through owner.setSelectedSource. updateSamplePane and
 * updateFilterPane go the other way, copying values from the sources into the controls. Every read
 * of the selection goes through the owner, so this class keeps no copy of it.
 */
package com.galbenia.audio.ui;

import com.galbenia.audio.SceneSettingsController;
import com.galbenia.ui.FXApp;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.galbenia.audio.data.FileWaveDataProviderFilter;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.music.notes.FileNoteSource;
import org.galbenia.music.notes.NoteAudioSource;
import org.galbenia.music.notes.TreeNoteSource;

public class SourceSettingsController {
	/**
	 * Shown as the first split choice and compared against the selection. Picking it stores a null
	 * split duration, and a null duration is shown as this entry.
	 */
	static final String NO_SPLIT = "Don't split";
	/**
	 * Static, so every instance shares it. When false, the synthesizer box is shown only for tree
	 * sources that already use the synthesizer.
	 */
	public static boolean resynthEnabled = false;
	
	private final CategoryController owner;
	
	/**
	 * Converts between split-duration labels and their numbers in both directions, so the labels
	 * listed, matched and read back all come from this one instance.
	 */
	private final RatioStrings ratios;
	
	private GridPane samplePane;

	private GridPane filterPane;
	private ComboBox<FileWaveDataProviderFilter.FilterOn> filterOnSelection;
	private ComboBox<FileWaveDataProviderFilter.FilterType> filterTypeSelection;
	private TextField filterTextField;
	private Button applyFilterButton;

	private Label sampleLabel;
	private TextField sampleField;
	private Label samplePitchLabel;
	private ComboBox<String> samplePitchSelection;
	private Label sampleBpmLabel;
	private TextField sampleBpmField;
	private CheckBox sampleForwardBox;
	private CheckBox sampleReverseBox;
	private CheckBox sampleSynthBox;
	private Label splitDurationLabel;
	private ComboBox<String> splitDurationSelection;

	/**
	 * Constructs a SourceSettingsController with a reference to the owning {@link CategoryController}.
	 */
	public SourceSettingsController(CategoryController owner) {
		this.owner = owner;
		// Set up here because initialize() later lists its text values as the split choices.
		this.ratios = new RatioStrings(7);
		ratios.addPowerConstants(6);
	}

	/**
	 * Populates the filter and sample settings panels with their initial option values
	 * and hides both panels.
	 */
	public void initialize() {
		// Runs after the setters have supplied the controls; missing controls are skipped, and
		// calling this twice adds every choice and listener a second time.
		initFilters();
		initSampleSettings();

		// Both panels start hidden until updateSamplePane or updateFilterPane finds a selection to
		// show.
		if (samplePane != null) samplePane.setVisible(false);
		if (filterPane != null) filterPane.setVisible(false);
	}

	/**
	 * Enables or disables editing controls.
	 *
	 * @param busy true to disable editing controls, false to re-enable them
	 */
	public void setBusy(boolean busy) {
		// Disabling filterPane locks every control inside it, while on the sample side each
		// editing control is locked one at a time and the labels and name field are left alone.
		if (filterPane != null) filterPane.setDisable(busy);
		if (sampleBpmField != null) sampleBpmField.setDisable(busy);
		if (sampleForwardBox != null) sampleForwardBox.setDisable(busy);
		if (sampleReverseBox != null) sampleReverseBox.setDisable(busy);
		if (sampleSynthBox != null) sampleSynthBox.setDisable(busy);
		if (samplePitchSelection != null) samplePitchSelection.setDisable(busy);
		if (splitDurationSelection != null) splitDurationSelection.setDisable(busy);
	}

	/**
	 * Hides the note source sample settings panel.
	 */
	public void hideSamplePane() {
		if (samplePane != null) samplePane.setVisible(false);
	}

	private void initFilters() {
		// Without the filter-on box the whole method returns, so the filter type choices, the
		// apply button and the filter text field are not set up either.
		if (filterOnSelection == null) return;
		filterOnSelection.getItems().addAll(List.of(FileWaveDataProviderFilter.FilterOn.NAME, FileWaveDataProviderFilter.FilterOn.PATH));
		// Shows each choice by its readable name and maps typed text back through
		// fromReadableName; a null value shows as an empty string.
		filterOnSelection.setConverter(new StringConverter<>() {
			@Override
			public String toString(FileWaveDataProviderFilter.FilterOn filterOn) { return filterOn == null ? "" : filterOn.readableName(); }
			@Override
			public FileWaveDataProviderFilter.FilterOn fromString(String string) { return FileWaveDataProviderFilter.FilterOn.fromReadableName(string); }
		});
		// The edit goes to the first filter of the selected tree source, and only when it has one.
		// Nothing is refreshed here; applyFilter is the step that calls refresh. Selecting a value
		// in updateFilterPane also fires this listener with the value just read, which writes it
		// back unchanged.
		filterOnSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null) return;
			TreeNoteSource s = owner.getSelectedFilter();
			if (s != null && s.getFilters().size() > 0) ((FileWaveDataProviderFilter) s.getFilters().get(0)).setFilterOn(newValue);
		});

		if (filterTypeSelection != null) {
			filterTypeSelection.getItems().addAll(List.of(
					FileWaveDataProviderFilter.FilterType.EQUALS,
					FileWaveDataProviderFilter.FilterType.EQUALS_IGNORE_CASE,
					FileWaveDataProviderFilter.FilterType.STARTS_WITH,
					FileWaveDataProviderFilter.FilterType.ENDS_WITH,
					FileWaveDataProviderFilter.FilterType.CONTAINS,
					FileWaveDataProviderFilter.FilterType.CONTAINS_IGNORE_CASE));
			filterTypeSelection.setConverter(new StringConverter<>() {
				@Override
				public String toString(FileWaveDataProviderFilter.FilterType filterType) { return filterType == null ? "" : filterType.readableName(); }
				@Override
				public FileWaveDataProviderFilter.FilterType fromString(String string) { return FileWaveDataProviderFilter.FilterType.fromReadableName(string); }
			});
			filterTypeSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue == null) return;
				TreeNoteSource s = owner.getSelectedFilter();
				if (s != null && s.getFilters().size() > 0) ((FileWaveDataProviderFilter) s.getFilters().get(0)).setFilterType(newValue);
			});
		}

		if (applyFilterButton != null) applyFilterButton.setOnAction(e -> applyFilter());
		if (filterTextField != null) FXApp.registerTextField(filterTextField);
	}

	private void initSampleSettings() {
		if (samplePitchSelection != null) {
			// Pitch choices are strings from SceneSettingsController, turned back into a root with
			// forString when one is picked.
			samplePitchSelection.getItems().addAll(SceneSettingsController.getNotes());
			// File and tree sources both take the new root and are then passed back through
			// owner.setSelectedSource; other source kinds ignore the pick.
			samplePitchSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue == null) return;
				NoteAudioSource s = owner.getSelectedSource();
				if (s instanceof FileNoteSource) {
					((FileNoteSource) s).setRoot(SceneSettingsController.forString(newValue));
					owner.setSelectedSource(s);
				} else if (s instanceof TreeNoteSource) {
					((TreeNoteSource) s).setRoot(SceneSettingsController.forString(newValue));
					owner.setSelectedSource(s);
				}
			});
		}

		// The callback commits the typed BPM to the currently selected source and reselects it;
		// commitSampleChanges handles blank and unparseable text.
		if (sampleBpmField != null) FXApp.registerTextField(sampleBpmField, () -> commitSampleChanges(owner.getSelectedSource(), true));

		if (sampleForwardBox != null) {
			// The forward, reverse and synthesizer boxes act only on tree sources. Each writes its
			// flag and passes the source back to the owner. Setting a box from
			// showTreeNoteSourceSettings also fires this listener when the value changes, writing
			// back the value just read.
			sampleForwardBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue == null) return;
				NoteAudioSource s = owner.getSelectedSource();
				if (s instanceof TreeNoteSource) {
					((TreeNoteSource) s).setForwardPlayback(newValue);
					owner.setSelectedSource(s);
				}
			});
		}

		if (sampleReverseBox != null) {
			sampleReverseBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue == null) return;
				NoteAudioSource s = owner.getSelectedSource();
				if (s instanceof TreeNoteSource) {
					((TreeNoteSource) s).setReversePlayback(newValue);
					owner.setSelectedSource(s);
				}
			});
		}

		if (sampleSynthBox != null) {
			sampleSynthBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue == null) return;
				NoteAudioSource s = owner.getSelectedSource();
				if (s instanceof TreeNoteSource) {
					((TreeNoteSource) s).setUseSynthesizer(newValue);
					owner.setSelectedSource(s);
				}
			});
		}

		if (splitDurationSelection != null) {
			splitDurationSelection.getItems().add(NO_SPLIT);
			// The split choices follow NO_SPLIT and come from ratios, with 0.125 and 16.0 as the
			// bounds passed in.
			splitDurationSelection.getItems().addAll(ratios.textValues(0.125, 16.0));
			// Unlike the other sample listeners, this one changes the tree source without calling
			// owner.setSelectedSource.
			splitDurationSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue == null) return;
				NoteAudioSource s = owner.getSelectedSource();
				if (s instanceof TreeNoteSource) {
					// NO_SPLIT clears the split to null. Any other label is turned back into beats
					// by the same ratios instance that produced it.
					if (NO_SPLIT.equals(newValue)) {
						((TreeNoteSource) s).setSplitDurationBeats(null);
					} else {
						((TreeNoteSource) s).setSplitDurationBeats(ratios.getRatio(newValue));
					}
				}
			});
		}
	}

	private void applyFilter() {
		TreeNoteSource s = owner.getSelectedFilter();
		// Does nothing when no filter is selected or there is no text field; otherwise the text
		// goes into the first filter as typed, even when it is empty.
		if (s == null || filterTextField == null) return;

		((FileWaveDataProviderFilter) s.getFilters().get(0))
				.setFilter(filterTextField.getText());
		// The source is refreshed before the owner is told, so filterApplied receives a source
		// already refreshed under the new filter text.
		s.refresh();
		owner.filterApplied(s);
	}

	/**
	 * Updates the sample settings panel for the currently selected audio source.
	 */
	public void updateSamplePane() {
		// A null selection hides the sample pane and returns early, leaving the filter pane as it
		// was.
		NoteAudioSource selected = owner.getSelectedSource();
		if (selected == null) {
			if (samplePane != null) samplePane.setVisible(false);
			return;
		}

		// The name is filled in for every source kind, although both show methods and
		// hideAllSampleSettings then hide this field and its label.
		if (sampleField != null)
			sampleField.setText(AudioLibraryUI.shortName(selected.getOrigin()));

		// File sources show only pitch and tree sources show the full set. Any other kind hides
		// every row, but the pane itself still becomes visible.
		if (selected instanceof FileNoteSource fileSource) {
			showFileNoteSourceSettings(fileSource);
		} else if (selected instanceof TreeNoteSource treeSource) {
			showTreeNoteSourceSettings(treeSource);
		} else {
			hideAllSampleSettings();
		}

		if (samplePane != null) samplePane.setVisible(true);
		// The filter pane is resynced after every sample update that has a non-null selection.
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
			// The root is cast to WesternChromatic before it becomes a pitch label. If that label
			// differs from the one shown, the pitch listener fires and writes the same root back
			// before reselecting the source.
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

		// Hidden unless resynthesis is enabled or the source already uses the synthesizer, so such
		// a source can still have the flag cleared.
		if (sampleSynthBox != null)
			sampleSynthBox.setVisible(resynthEnabled || treeSource.isUseSynthesizer());

		// A null BPM shows as an empty field, which commitSampleChanges turns back into null.
		if (sampleBpmField != null)
			sampleBpmField.setText(treeSource.getBpm() == null ? "" : String.valueOf(treeSource.getBpm()));
		if (sampleForwardBox != null)
			sampleForwardBox.setSelected(treeSource.isForwardPlayback());
		if (sampleReverseBox != null)
			sampleReverseBox.setSelected(treeSource.isReversePlayback());
		if (sampleSynthBox != null)
			sampleSynthBox.setSelected(treeSource.isUseSynthesizer());

		if (samplePitchSelection != null)
			samplePitchSelection.getSelectionModel().select(SceneSettingsController.toString((WesternChromatic) treeSource.getRoot()));

		// A null split duration selects NO_SPLIT; otherwise the number is turned back into its
		// label by the same ratios instance that lists the choices.
		if (splitDurationSelection != null) {
			splitDurationSelection.getSelectionModel().select(treeSource.getSplitDurationBeats() == null ? NO_SPLIT :
					ratios.getText(treeSource.getSplitDurationBeats().doubleValue()));
		}
	}

	/**
	 * Used for source kinds that are neither file nor tree sources.
	 */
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
	 * Updates the filter panel for the currently selected filter.
	 */
	public void updateFilterPane() {
		// A null filter hides the pane. Otherwise the on, type and text values of its first filter
		// are copied into the controls before the pane is shown.
		TreeNoteSource selected = owner.getSelectedFilter();
		if (selected == null) {
			if (filterPane != null) filterPane.setVisible(false);
		} else {
			// Selecting the stored values fires the filter listeners, which write the same values
			// back into that first filter.
			if (filterOnSelection != null)
				filterOnSelection.getSelectionModel().select(((FileWaveDataProviderFilter) selected.getFilters().get(0)).getFilterOn());
			if (filterTypeSelection != null)
				filterTypeSelection.getSelectionModel().select(((FileWaveDataProviderFilter) selected.getFilters().get(0)).getFilterType());
			if (filterTextField != null)
				filterTextField.setText(((FileWaveDataProviderFilter) selected.getFilters().get(0)).getFilter());
			if (filterPane != null) filterPane.setVisible(true);
		}
	}

	/**
	 * Writes the current BPM field value back to the source and optionally selects it in the owner.
	 *
	 * @param source the source to update
	 * @param select true to select the source in the owner after updating
	 */
	public void commitSampleChanges(NoteAudioSource source, boolean select) {
		// Only tree sources are touched, and only when a BPM field exists; for anything else
		// nothing happens, not even the reselect.
		if (source instanceof TreeNoteSource sampleSource && sampleBpmField != null) {
			try {
				String bpm = sampleBpmField.getText();
				// Null or blank text clears the BPM to null. Text such as " 120 " parses to 120.0
				// because parseDouble ignores surrounding whitespace. Text like "12a" throws, the
				// exception is swallowed, and the old BPM stays in place.
				sampleSource.setBpm(bpm == null || bpm.strip().length() <= 0 ? null : Double.parseDouble(bpm));
			} catch (NumberFormatException nfe) { }

			// Reached even when parsing failed, so the source is still reselected with its
			// previous BPM.
			if (select) owner.setSelectedSource(source);
		}
	}

	/**
	 * The setters are how the controls are supplied, and they must run before initialize() for a
	 * control to get its choices and listeners.
	 */
	public GridPane getSamplePane() { return samplePane; }
	public void setSamplePane(GridPane samplePane) { this.samplePane = samplePane; }

	public GridPane getFilterPane() { return filterPane; }
	public void setFilterPane(GridPane filterPane) { this.filterPane = filterPane; }

	public ComboBox<FileWaveDataProviderFilter.FilterOn> getFilterOnSelection() { return filterOnSelection; }
	public void setFilterOnSelection(ComboBox<FileWaveDataProviderFilter.FilterOn> filterOnSelection) { this.filterOnSelection = filterOnSelection; }

	public ComboBox<FileWaveDataProviderFilter.FilterType> getFilterTypeSelection() { return filterTypeSelection; }
	public void setFilterTypeSelection(ComboBox<FileWaveDataProviderFilter.FilterType> filterTypeSelection) { this.filterTypeSelection = filterTypeSelection; }

	public TextField getFilterTextField() { return filterTextField; }
	public void setFilterTextField(TextField filterTextField) { this.filterTextField = filterTextField; }

	public Button getApplyFilterButton() { return applyFilterButton; }
	public void setApplyFilterButton(Button applyFilterButton) { this.applyFilterButton = applyFilterButton; }

	public Label getSampleLabel() { return sampleLabel; }
	public void setSampleLabel(Label sampleLabel) { this.sampleLabel = sampleLabel; }

	public TextField getSampleField() { return sampleField; }
	public void setSampleField(TextField sampleField) { this.sampleField = sampleField; }

	public Label getSamplePitchLabel() { return samplePitchLabel; }
	public void setSamplePitchLabel(Label samplePitchLabel) { this.samplePitchLabel = samplePitchLabel; }

	public ComboBox<String> getSamplePitchSelection() { return samplePitchSelection; }
	public void setSamplePitchSelection(ComboBox<String> samplePitchSelection) { this.samplePitchSelection = samplePitchSelection; }

	public Label getSampleBpmLabel() { return sampleBpmLabel; }
	public void setSampleBpmLabel(Label sampleBpmLabel) { this.sampleBpmLabel = sampleBpmLabel; }

	public TextField getSampleBpmField() { return sampleBpmField; }
	public void setSampleBpmField(TextField sampleBpmField) { this.sampleBpmField = sampleBpmField; }

	public CheckBox getSampleForwardBox() { return sampleForwardBox; }
	public void setSampleForwardBox(CheckBox sampleForwardBox) { this.sampleForwardBox = sampleForwardBox; }

	public CheckBox getSampleReverseBox() { return sampleReverseBox; }
	public void setSampleReverseBox(CheckBox sampleReverseBox) { this.sampleReverseBox = sampleReverseBox; }

	public CheckBox getSampleSynthBox() { return sampleSynthBox; }
	public void setSampleSynthBox(CheckBox sampleSynthBox) { this.sampleSynthBox = sampleSynthBox; }

	public Label getSplitDurationLabel() { return splitDurationLabel; }
	public void setSplitDurationLabel(Label splitDurationLabel) { this.splitDurationLabel = splitDurationLabel; }

	public ComboBox<String> getSplitDurationSelection() { return splitDurationSelection; }
	public void setSplitDurationSelection(ComboBox<String> splitDurationSelection) { this.splitDurationSelection = splitDurationSelection; }
}
