/*
 * Drives the brush toolbar: it turns UI choices into a SpatialBrush or a FrequencyRegion placement
 * on a SpatialDrawingController, and starts generation through an AudioModelController. initialize
 * wires listeners so that a brush-type or slider change rebuilds the brush through selectBrush and
 * createBrush, while the region sliders go through updateRegionPlacement. Both controllers arrive
 * later through setters and may be null, so every handler checks them first. Row visibility
 * depends on both the drawing-mode toggle and the chosen brush type, and app-wide busy state
 * disables the controls and locks drawing.
 */
package com.galbenia.arrange;

import com.galbenia.audio.generative.ui.AudioModelController;
import com.galbenia.audio.sculpting.FrequencyRegion;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.FXController;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.galbenia.audio.data.WaveDetails;
import org.galbenia.spatial.FrequencyBandBrush;
import org.galbenia.spatial.GaussianBrush;
import org.galbenia.spatial.HarmonicBrush;
import org.galbenia.spatial.SampleBrush;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SoundDataListener;
import org.galbenia.spatial.SpatialBrush;
import org.galbenia.spatial.SphericalBrush;
import org.galbenia.studio.generate.AudioModel;
import org.galbenia.studio.ml.ConditionalAudioSystem;

/**
 * Controller for the brush toolbar. It wires UI state to a SpatialBrush and the
 * drawing controller, and triggers generation through the model controller.
 */
public class BrushToolbarController implements FXController {
	/**
	 * Multiplied by DEFAULT_FREQ_SAMPLE_RATE to size the time axis when drawing mode is switched
	 * on.
	 */
	private static final double DEFAULT_DURATION = ConditionalAudioSystem.MAX_DURATION;
	/**
	 * Frequency axis size for drawing mode, and also the divisor that turns the region width
	 * slider from bins into a fraction.
	 */
	private static final int DEFAULT_FREQUENCY_BINS = 256;
	private static final double DEFAULT_SAMPLE_RATE = 44100.0;
	private static final double DEFAULT_FREQ_SAMPLE_RATE = 100.0;
	/**
	 * These labels are both the combo items and the keys matched in createBrush and
	 * updateDrawingControlsVisibility, so renaming one changes which brush is built.
	 */
	private static final String BRUSH_SPHERICAL = "Spherical";
	private static final String BRUSH_GAUSSIAN = "Gaussian";
	private static final String BRUSH_FREQUENCY_BAND = "Freq Band";
	private static final String BRUSH_HARMONIC = "Harmonic";
	private static final String BRUSH_SAMPLE = "Sample";
	private static final String BRUSH_REGION = "Region";

	/**
	 * Only controls whether Sample is offered in the combo; createBrush handles it either way.
	 */
	private static final boolean ENABLE_SAMPLE_BRUSH = true;

	// Drawing mode controls
	@FXML private VBox top;
	@FXML private HBox sliderRow;
	@FXML private HBox drawingControls;
	@FXML private ToggleButton drawingModeToggle;
	// Main interface controls
	@FXML private ComboBox<String> brushTypeCombo;
	@FXML private Slider radiusSlider;
	@FXML private Slider densitySlider;
	@FXML private Label radiusLabel;
	@FXML private Label densityLabel;
	// Region brush controls
	@FXML private HBox regionRow;
	@FXML private Slider targetFrequencySlider;
	@FXML private Slider regionWidthSlider;
	@FXML private Label targetFrequencyLabel;
	// Band brush controls (visible only when Freq Band selected)
	@FXML private HBox bandRow;
	@FXML private Slider bandSpreadSlider;
	@FXML private Label bandSpreadLabel;
	// Harmonic brush controls (visible only when Harmonic selected)
	@FXML private HBox harmonicRow;
	@FXML private Slider harmonicCountSlider;
	@FXML private Label harmonicCountLabel;
	@FXML private Slider rolloffSlider;
	@FXML private Label rolloffLabel;
	@FXML private CheckBox isolateDrawingCheckBox;
	@FXML private Button clearButton;
	@FXML private Label categoryLabel;
	@FXML private Button generateButton;

	private SpatialDrawingController drawingController;
	private AudioModelController modelController;
	/**
	 * One shared instance whose source follows the sound selection, so choosing Sample reuses it
	 * rather than building a new brush.
	 */
	private SampleBrush sampleBrush;

	@Override
	public Pane getTop() {
		return top;
	}

	@FXML
	public void initialize() {
		// Binding managed to visible makes hidden rows give up their layout space instead of
		// leaving gaps.
		List.of(sliderRow, drawingControls, regionRow, bandRow, harmonicRow)
				.forEach(row -> row.managedProperty().bind(row.visibleProperty()));
		// All rows start hidden; the combo has no value yet, which is harmless because false hides
		// every row.
		updateDrawingControlsVisibility(false);

		brushTypeCombo.setItems(FXCollections.observableArrayList(
				BRUSH_SPHERICAL, BRUSH_GAUSSIAN, BRUSH_FREQUENCY_BAND, BRUSH_HARMONIC, BRUSH_REGION));
		if (ENABLE_SAMPLE_BRUSH)
			brushTypeCombo.getItems().add(BRUSH_SAMPLE);
		// Set before the value listener below is added, so this first selection does not run
		// selectBrush; the drawing controller is still null here anyway.
		brushTypeCombo.setValue(BRUSH_SPHERICAL);
		sampleBrush = new SampleBrush();
		SoundDataHub.getCurrent().addListener(SoundDataListener.onSelected(this::updateSampleSource));

		// Order matters: selectBrush does nothing for Region, so updateRegionPlacement then sets
		// or clears the region template, and visibility follows the new type.
		brushTypeCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
			selectBrush();
			updateRegionPlacement();
			updateDrawingControlsVisibility(isDrawingModeEnabled());
		});

		drawingModeToggle.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
			updateDrawingControlsVisibility(isSelected);
			if (drawingController != null) {
				if (isSelected) {
					// Frames are duration times frames per second, truncated; a 30-second duration
					// would give 3000 frames against 256 bins.
					int timeFrames = (int) (DEFAULT_DURATION * DEFAULT_FREQ_SAMPLE_RATE);
					drawingController.enableDrawingMode(timeFrames, DEFAULT_FREQUENCY_BINS,
							DEFAULT_SAMPLE_RATE, DEFAULT_FREQ_SAMPLE_RATE);
				} else {
					drawingController.disableDrawingMode();
					// Unchecking fires the isolate listener only if the box was checked, so the
					// two calls below reset the view even when it was already unchecked.
					isolateDrawingCheckBox.setSelected(false);
					drawingController.setShowSelected(true);
					drawingController.setPersistentMaxVisibleIndex(null);
				}
			} else {
				warn("Cannot toggle drawing mode without controller");
			}
		});

		// Labels follow their sliders live; a radius of 2.345 shows as "2.3" and a rolloff of
		// 0.456 as "0.46".
		radiusLabel.textProperty().bind(radiusSlider.valueProperty().asString("%.1f"));
		densityLabel.textProperty().bind(densitySlider.valueProperty().asString("%.0f"));
		bandSpreadLabel.textProperty().bind(bandSpreadSlider.valueProperty().asString("%.1f"));
		harmonicCountLabel.textProperty().bind(harmonicCountSlider.valueProperty().asString("%.0f"));
		rolloffLabel.textProperty().bind(rolloffSlider.valueProperty().asString("%.2f"));

		// One shared listener, so moving any of these sliders rebuilds the whole brush from all
		// current values.
		ChangeListener<Number> brushParameters = (obs, oldVal, newVal) -> selectBrush();
		List.of(radiusSlider, densitySlider, bandSpreadSlider, harmonicCountSlider, rolloffSlider)
				.forEach(slider -> slider.valueProperty().addListener(brushParameters));

		ChangeListener<Number> regionParameters = (obs, oldVal, newVal) -> updateRegionPlacement();
		targetFrequencySlider.valueProperty().addListener(regionParameters);
		regionWidthSlider.valueProperty().addListener(regionParameters);

		// Fills the target frequency label at startup; with no drawing controller yet, nothing
		// else happens.
		updateRegionPlacement();

		clearButton.setOnAction(e -> {
			if (drawingController != null)
				drawingController.clearDrawing();
			if (modelController != null)
				modelController.clearDrawingCondition();
		});

		isolateDrawingCheckBox.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
			if (drawingController != null) {
				// Checked hides the selected content and passes -1 as the persistent max visible
				// index; unchecked restores true and null.
				drawingController.setShowSelected(!isSelected);
				drawingController.setPersistentMaxVisibleIndex(isSelected ? -1 : null);
			}
		});

		generateButton.setOnAction(e -> {
			if (modelController != null && drawingController != null) {
				// The current editable timeseries is handed over right before each attempt, so
				// generation uses what is drawn at click time.
				modelController.setDrawingTimeseries(drawingController.getEditableTimeseries());
				modelController.attemptGenerate();
			}
		});

		AppStatus.addBusyListener(this::updateBusyState);
	}

	/**
	 * React to app-wide busy state: when a long-running operation is active the toolbar
	 * is disabled so users cannot change brush parameters, clear the drawing, or
	 * re-initiate generation. When idle, restore control and recompute generate state.
	 */
	private void updateBusyState() {
		// The generate button is left out of the list because updateGenerateButtonState decides
		// it, and it also checks busy.
		boolean busy = AppStatus.isBusy();
		List.of(drawingModeToggle, brushTypeCombo, radiusSlider, densitySlider, bandSpreadSlider,
				harmonicCountSlider, rolloffSlider, targetFrequencySlider, regionWidthSlider,
				isolateDrawingCheckBox, clearButton)
				.forEach(control -> control.setDisable(busy));
		if (drawingController != null)
			drawingController.setDrawingLocked(busy);
		updateGenerateButtonState();
	}

	public void setDrawingController(SpatialDrawingController controller) {
		// Replays the current UI state onto the new controller, since listeners ignored changes
		// while it was null.
		this.drawingController = controller;
		selectBrush();
		updateRegionPlacement();
		updateGenerateButtonState();
	}

	public SpatialDrawingController getDrawingController() {
		return drawingController;
	}

	public void setModelController(AudioModelController controller) {
		this.modelController = controller;
		updateGenerateButtonState();
	}

	public void updateSelectedModel(AudioModel model) {
		// A null model shows "No category", a model with a null or empty name shows "Unnamed
		// Model", and otherwise the name.
		if (model != null && model.getName() != null && !model.getName().isEmpty()) {
			categoryLabel.setText(model.getName());
		} else if (model != null) {
			categoryLabel.setText("Unnamed Model");
		} else {
			categoryLabel.setText("No category");
		}
		updateGenerateButtonState();
	}

	private void updateGenerateButtonState() {
		// All four conditions must hold: not busy, a model controller, a selected model and a
		// drawing controller.
		boolean canGenerate = !AppStatus.isBusy() && modelController != null
				&& modelController.getSelectedModel() != null
				&& drawingController != null;

		generateButton.setDisable(!canGenerate);
	}

	private void updateDrawingControlsVisibility(boolean drawingEnabled) {
		String brushType = brushTypeCombo.getValue();
		boolean region = BRUSH_REGION.equals(brushType);
		// Region swaps the radius and density row for the region row; Freq Band and Harmonic add
		// their own row beside the shared sliders.
		sliderRow.setVisible(drawingEnabled && !region);
		drawingControls.setVisible(drawingEnabled);
		regionRow.setVisible(drawingEnabled && region);
		bandRow.setVisible(drawingEnabled && BRUSH_FREQUENCY_BAND.equals(brushType));
		harmonicRow.setVisible(drawingEnabled && BRUSH_HARMONIC.equals(brushType));
	}

	private void selectBrush() {
		String brushType = brushTypeCombo.getValue();
		// Region is not a painting brush; it reaches the drawing controller only through
		// setRegionPlacement.
		if (drawingController == null || brushType == null || BRUSH_REGION.equals(brushType))
			return;

		SpatialBrush brush = createBrush(brushType);
		// Radius and density are applied after creation, so every brush type, the shared sample
		// brush included, gets the slider values.
		brush.setRadius(radiusSlider.getValue());
		brush.setDensity(densitySlider.getValue());
		drawingController.setCurrentBrush(brush);
	}

	private FrequencyRegion currentRegionTemplate() {
		// The width is rounded to whole bins before dividing, e.g. a slider value of 12.6 becomes
		// 13 / 256, about 0.0508.
		double bandwidth = Math.round(regionWidthSlider.getValue()) / (double) DEFAULT_FREQUENCY_BINS;
		return new FrequencyRegion(0, 0, targetFrequencySlider.getValue(), bandwidth);
	}

	private void updateRegionPlacement() {
		FrequencyRegion template = currentRegionTemplate();
		targetFrequencyLabel.setText(template.describe(DEFAULT_FREQUENCY_BINS, DEFAULT_SAMPLE_RATE));
		if (drawingController != null)
			drawingController.setRegionPlacement(BRUSH_REGION.equals(brushTypeCombo.getValue()) ? template : null);
	}

	public boolean isDrawingModeEnabled() {
		return drawingModeToggle.isSelected();
	}

	public BooleanProperty drawingModeProperty() {
		return drawingModeToggle.selectedProperty();
	}

	public void setDrawingModeEnabled(boolean enabled) {
		drawingModeToggle.setSelected(enabled);
	}

	private SpatialBrush createBrush(String brushType) {
		return switch (brushType) {
			case BRUSH_GAUSSIAN -> new GaussianBrush();
			case BRUSH_FREQUENCY_BAND -> {
				FrequencyBandBrush band = new FrequencyBandBrush();
				band.setBandwidth(bandSpreadSlider.getValue());
				yield band;
			}
			case BRUSH_HARMONIC -> {
				HarmonicBrush harmonic = new HarmonicBrush();
				// The count is rounded, so a slider value of 4.6 gives 5 harmonics.
				harmonic.setHarmonicCount((int) Math.round(harmonicCountSlider.getValue()));
				harmonic.setRolloff(rolloffSlider.getValue());
				yield harmonic;
			}
			case BRUSH_SAMPLE -> sampleBrush;
			// Covers Spherical and any label not matched above.
			default -> new SphericalBrush();
		};
	}

	private void updateSampleSource(SoundData sound) {
		// Selection callbacks are moved onto the JavaFX thread before touching the brush.
		Platform.runLater(() -> {
			// Without a sound, model controller or library, the brush source is cleared rather
			// than left pointing at an old sample.
			if (sound == null || modelController == null || modelController.getLibrary() == null) {
				sampleBrush.setSource(null);
				return;
			}

			String file = sound.getFile();
			if (file == null) {
				sampleBrush.setSource(null);
				return;
			}

			WaveDetails details = modelController.getLibrary().getLibrary().getLibrary()
					.getDetailsForFileNow(file).orElse(null);
			// A false result is logged only when details were found; a null lookup result clears
			// the source silently.
			boolean valid = sampleBrush.setSource(details);
			if (!valid && details != null) {
				log("Sample has no frequency data: " + file);
			}
		});
	}
}
