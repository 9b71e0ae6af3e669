/*
 * Binds the JavaFX scene-settings controls to an AudioScene's tempo and chord progression, and
 * saves the scene's state to disk. init must run once after the FXML fields are injected and
 * before update. It fills the combo boxes, attaches listeners that write control changes into the
 * scene's chord progression, then pushes the scene's current values back into the controls.
 * saveScene writes scene settings and pattern choices to the local destination and library
 * settings to the shared destination.
 */
package com.galbenia.audio;

import com.galbenia.audio.ui.LibrarySettings;
import com.galbenia.audio.ui.RatioStrings;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.FXApp;
import com.galbenia.ui.FXController;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import javax.swing.text.NumberFormatter;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.data.PathResource;
import org.galbenia.audio.tone.Scale;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.audio.tone.WesternScales;
import org.galbenia.io.SystemUtils;
import org.galbenia.studio.AudioScene;

public class SceneSettingsController implements FXController {
	public static final String SETTINGS_FILE = "scene-settings.json";
	public static final String CHOICES_FILE = "pattern-factory.json";
	public static final String CONFIG_FILE = "config.json";

	public static final String MAJOR = "Major";
	public static final String MINOR = "Minor";

	@FXML
	private Pane top;

	@FXML
	private TextField bpm;

	@FXML
	private ComboBox<String> noteSelection;

	@FXML
	private ComboBox<String> scaleSelection;

	@FXML
	private ComboBox<String> chordProgressionDurationSelection;

	@FXML
	private ComboBox<String> chordChangeDurationSelection;

	@FXML
	private ComboBox<Integer> scaleTraversalDepthSelection;

	private RatioStrings ratios;
	/**
	 * Formats BPM with grouping and at most two decimals, e.g. 120.456 shows as "120.46" and 1200
	 * as "1,200".
	 */
	private NumberFormatter formatter = new NumberFormatter(new DecimalFormat("#,##0.##"));

	private AudioScene<?> scene;

	@Override
	public Pane getTop() { return top; }

	public TextField getBpm() {
		return bpm;
	}

	public void setBpm(TextField bpm) {
		this.bpm = bpm;
	}

	public ComboBox<String> getNoteSelection() {
		return noteSelection;
	}

	public void setNoteSelection(ComboBox<String> noteSelection) {
		this.noteSelection = noteSelection;
	}

	public ComboBox<String> getScaleSelection() {
		return scaleSelection;
	}

	public void setScaleSelection(ComboBox<String> scaleSelection) {
		this.scaleSelection = scaleSelection;
	}

	public ComboBox<String> getChordProgressionDurationSelection() {
		return chordProgressionDurationSelection;
	}

	public void setChordProgressionDurationSelection(ComboBox<String> chordProgressionDurationSelection) {
		this.chordProgressionDurationSelection = chordProgressionDurationSelection;
	}

	public ComboBox<String> getChordChangeDurationSelection() {
		return chordChangeDurationSelection;
	}

	public void setChordChangeDurationSelection(ComboBox<String> chordChangeDurationSelection) {
		this.chordChangeDurationSelection = chordChangeDurationSelection;
	}

	public ComboBox<Integer> getScaleTraversalDepthSelection() {
		return scaleTraversalDepthSelection;
	}

	public void setScaleTraversalDepthSelection(ComboBox<Integer> scaleTraversalDepthSelection) {
		this.scaleTraversalDepthSelection = scaleTraversalDepthSelection;
	}

	public void init(AudioScene scene) {
		this.scene = scene;

		// Keeps the text field in step with tempo changes made elsewhere; the next call fills it
		// from the scene's current tempo.
		this.scene.addTempoListener(freq -> setBPMText(freq.asBPM()));
		setBPMText(scene.getBPM());

		// ratios must be built before the duration combo boxes are filled and before
		// updateChordProgression runs, since both convert through it.
		ratios = new RatioStrings(4);
		ratios.addPowerConstants(5);

		// On commit the text is parsed as a plain double; text that does not parse, such as the
		// grouped "1,200" this field itself displays, restores the scene's current BPM instead.
		FXApp.registerTextField(bpm, () -> {
			try {
				scene.setBPM(Double.parseDouble(bpm.getText()));
			} catch (NumberFormatException e) {
				setBPMText(scene.getBPM());
			}
		});

		noteSelection.getItems().addAll(getNotes());
		noteSelection.setOnAction(actionEvent -> keyChanged());

		scaleSelection.getItems().add(MAJOR);
		scaleSelection.getItems().add(MINOR);
		scaleSelection.setOnAction(actionEvent -> keyChanged());

		chordProgressionDurationSelection.getItems().addAll(ratios.textValues(1.0, 32.0));
		chordChangeDurationSelection.getItems().addAll(ratios.textValues(8.0));

		// The old duration is read before setDuration so the size can be scaled by it. Example:
		// duration 4 and size 4, new duration 8 gives ratio 2 and size 8; new duration 2 with size
		// 3 gives 1.5, which truncates to 1 with a warning. A size outside 1 to 64 is not applied,
		// so the old size stays.
		chordProgressionDurationSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				double duration = ratios.getRatio(newValue);
				double ratio = duration / scene.getChordProgression().getDuration();

				scene.getChordProgression().setDuration(duration);

				double newSize = ratio * scene.getChordProgression().getSize();
				int truncatedSize = (int) newSize;

				if (truncatedSize != newSize) {
					System.out.println("WARN: Chord progression size cannot be perfectly preserved ( " + newSize + ")");
				}

				if (truncatedSize > 0 && truncatedSize <= 64) {
					scene.getChordProgression().setSize(truncatedSize);
				}

				updateChordProgression();
			}
		});

		chordChangeDurationSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				// The size is the number of changes that fit the progression, e.g. duration 8 with
				// change length 2 gives 4; duration 3 with change length 2 gives 1.5, truncated to
				// 1.
				double size = scene.getChordProgression().getDuration() / ratios.getRatio(newValue);
				int truncatedSize = (int) size;

				if (truncatedSize != size) {
					System.out.println("WARN: Chord progression size cannot be perfectly preserved ( " + size + ")");
				}

				if (truncatedSize > 0 && truncatedSize <= 64) {
					scene.getChordProgression().setSize(truncatedSize);
				}

				updateChordProgression();
			}
		});

		// Offers traversal depths 1 to 6 inclusive.
		IntStream.rangeClosed(1, 6)
				.forEach(scaleTraversalDepthSelection.getItems()::add);

		scaleTraversalDepthSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				scene.getChordProgression().setChordDepth(newValue);
				updateChordProgression();
			}
		});

		updateKey();
		updateChordProgression();

		// While the app is busy the BPM field is read-only and every combo box is disabled.
		AppStatus.addBusyListener(() -> {
			bpm.setEditable(!AppStatus.isBusy());
			noteSelection.setDisable(AppStatus.isBusy());
			scaleSelection.setDisable(AppStatus.isBusy());
			chordProgressionDurationSelection.setDisable(AppStatus.isBusy());
			chordChangeDurationSelection.setDisable(AppStatus.isBusy());
			scaleTraversalDepthSelection.setDisable(AppStatus.isBusy());
		});
	}

	public void update() {
		updateKey();
		updateChordProgression();
	}

	protected void updateKey() {
		// The key is cast unchecked, so it must hold WesternChromatic values.
		Scale<WesternChromatic> scale = (Scale<WesternChromatic>) scene.getChordProgression().getKey();
		// toString gives an empty string for any root outside the twelve octave-one constants,
		// which leaves the note box showing blank.
		WesternChromatic root = scale.valueAt(0);

		// A third less than four semitones above the root indicates a minor scale
		String scaleType = scale.length() > 2 && scale.valueAt(2).position() - scale.valueAt(0).position() < 4 ? MINOR : MAJOR;

		noteSelection.setValue(toString(root));
		scaleSelection.setValue(scaleType);
	}

	protected void updateChordProgression() {
		chordProgressionDurationSelection.setValue(ratios.getText(scene.getChordProgression().getDuration()));
		// The change length is duration divided by size, e.g. 8 over 4 gives 2.
		chordChangeDurationSelection.setValue(ratios.getText(scene.getChordProgression().getDuration() / scene.getChordProgression().getSize()));
		scaleTraversalDepthSelection.setValue(scene.getChordProgression().getChordDepth());
	}

	/**
	 * Nothing changes when the note text does not map to a note, or when the scale box holds
	 * neither Major nor Minor.
	 */
	protected void keyChanged() {
		WesternChromatic note = forString(noteSelection.getValue());
		if (note == null) return;

		if (MAJOR.equals(scaleSelection.getValue())) {
			scene.getChordProgression().setKey(WesternScales.major(note, 1));
		} else if (MINOR.equals(scaleSelection.getValue())) {
			scene.getChordProgression().setKey(WesternScales.minor(note, 1));
		}
	}

	/**
	 * Choices are stored first; each write logs its own failure, so a failed write does not stop
	 * the writes after it.
	 */
	public void saveScene() {
		storeChoices();

		try {
			scene.saveSettings(new File(SystemUtils.getLocalDestination(SETTINGS_FILE)));
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// Falls back to a default LibrarySettings when the scene has no library or the library
			// has no root.
			LibrarySettings settings = Optional.ofNullable(scene.getLibrary())
					.map(AudioLibrary::getRoot)
					.map(PathResource::getResourcePath)
					.map(LibrarySettings::new)
					.orElseGet(LibrarySettings::new);
			new ObjectMapper().writeValue(new File(SystemUtils.getSharedDestination(CONFIG_FILE)), settings);
		} catch (IOException | RuntimeException e) {
			warn("Unable to save config to shared destination (" + e.getMessage() + ")");
		}
	}

	protected void storeChoices() {
		try {
			// The pattern manager's choices are serialised as JSON by Jackson.
			new ObjectMapper().writeValue(new File(SystemUtils.getLocalDestination(CHOICES_FILE)),
					scene.getPatternManager().getChoices());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setBPMText(double bpmValue) {
		try {
			bpm.setText(formatter.valueToString(bpmValue));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the names from getNotes to octave-one notes; other text gives null, and a null argument
	 * throws NullPointerException, as a switch on a String does.
	 */
	public static WesternChromatic forString(String s) {
		return switch (s) {
			case "C" -> WesternChromatic.C1;
			case "C#" -> WesternChromatic.CS1;
			case "D" -> WesternChromatic.D1;
			case "D#" -> WesternChromatic.DS1;
			case "E" -> WesternChromatic.E1;
			case "F" -> WesternChromatic.F1;
			case "F#" -> WesternChromatic.FS1;
			case "G" -> WesternChromatic.G1;
			case "G#" -> WesternChromatic.GS1;
			case "A" -> WesternChromatic.A1;
			case "A#" -> WesternChromatic.AS1;
			case "B" -> WesternChromatic.B1;
			default -> null;
		};
	}

	/**
	 * Inverse of forString for octave-one notes; every other constant gives an empty string.
	 */
	public static String toString(WesternChromatic note) {
		return switch (note) {
			case C1 -> "C";
			case CS1 -> "C#";
			case D1 -> "D";
			case DS1 -> "D#";
			case E1 -> "E";
			case F1 -> "F";
			case FS1 -> "F#";
			case G1 -> "G";
			case GS1 -> "G#";
			case A1 -> "A";
			case AS1 -> "A#";
			case B1 -> "B";
			default -> "";
		};
	}

	/**
	 * The order matches noteSelection's display order and each entry is a key accepted by
	 * forString.
	 */
	public static List<String> getNotes() {
		return List.of("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B");
	}
}
