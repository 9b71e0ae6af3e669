/*
 * Connects the brush toolbar's FXML controls to a SpatialDrawingController and an
 * AudioModelController, which are supplied after FXML initialization and may arrive in either
 * order. Combo and slider changes flow through two methods. selectBrush builds a brush from the
 * current values. updateRegionPlacement builds a FrequencyRegion template and hands it to the
 * drawing controller only while Region is chosen. The drawing mode toggle creates or resumes the
 * canvas and decides which control rows are visible. Every call into the controllers is guarded by
 * a null check, and the app's busy state disables the controls and locks drawing until it clears.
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
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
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
 * Top-bar controller for drawing-brush selection (FXML-backed).
 */
public class BrushToolbarController implements FXController {

	/**
	 * Canvas length in seconds for a new drawing; it is multiplied by DEFAULT_FREQ_SAMPLE_RATE
	 * when drawing mode turns on to give the frame count.
	 */
	private static final double DEFAULT_DURATION = ConditionalAudioSystem.MAX_DURATION;

	/**
	 * Frequency bins per canvas frame; it is also the divisor that turns the region width slider's
	 * bin count into a fraction of all bins.
	 */
	private static final int DEFAULT_FREQUENCY_BINS = 256;
	private static final double DEFAULT_SAMPLE_RATE = 44100.0;
	/**
	 * Canvas frames per second, separate from the audio sample rate above, so each second of
	 * duration yields 100 time frames.
	 */
	private static final double DEFAULT_FREQ_SAMPLE_RATE = 100.0;

	/**
	 * The same strings are matched in createBrush and in the visibility and region checks, so
	 * renaming one means changing every match.
	 */
	private static final String BRUSH_SPHERICAL = "Spherical";
	private static final String BRUSH_GAUSSIAN = "Gaussian";
	private static final String BRUSH_FREQUENCY_BAND = "Freq Band";
	private static final String BRUSH_HARMONIC = "Harmonic";
	private static final String BRUSH_SAMPLE = "Sample";
	private static final String BRUSH_REGION = "Region";

	private static final boolean ENABLE_SAMPLE_BRUSH = true;

	@FXML
	private VBox top;

	@FXML
	private HBox sliderRow;

	// Action controls shown whenever drawing mode is enabled (unlike the slider
	// row above, which also hides for the Region brush).
	@FXML
	private HBox drawingControls;

	@FXML
	private ToggleButton drawingModeToggle;

	@FXML
	private ComboBox<String> brushTypeCombo;

	@FXML
	private Slider radiusSlider;

	@FXML
	private Slider densitySlider;

	@FXML
	private Label radiusLabel;

	@FXML
	private Label densityLabel;

	@FXML
	private HBox regionRow;

	@FXML
	private Slider targetFrequencySlider;

	@FXML
	private Slider regionWidthSlider;

	@FXML
	private Label targetFrequencyLabel;

	@FXML
	private HBox bandRow;

	@FXML
	private Slider bandSpreadSlider;

	@FXML
	private Label bandSpreadLabel;

	@FXML
	private HBox harmonicRow;

	@FXML
	private Slider harmonicCountSlider;

	@FXML
	private Label harmonicCountLabel;

	@FXML
	private Slider rolloffSlider;

	@FXML
	private Label rolloffLabel;

	@FXML
	private CheckBox isolateDrawingCheckBox;

	@FXML
	private Button clearButton;

	@FXML
	private Label categoryLabel;

	@FXML
	private Button generateButton;

	/** Drawing controller to wire brush selection into; set after construction. */
	private SpatialDrawingController drawingController;

	/** Model to generate from; set after construction. */
	private AudioModelController modelController;

	/** Source-backed brush instance reused across "Sample" brush selections. */
	private SampleBrush sampleBrush;

	@Override
	public Pane getTop() { return top; }

	@FXML
	public void initialize() {
		// Hidden rows must not reserve layout space
		List.of(sliderRow, drawingControls, regionRow, bandRow, harmonicRow).forEach(row ->
				row.managedProperty().bind(row.visibleProperty()));
		// Starts with every drawing row hidden because the toggle begins unselected; it follows
		// the managed binding so the hidden rows also take no space.
		updateDrawingControlsVisibility(false);

		brushTypeCombo.setItems(FXCollections.observableArrayList(
				BRUSH_SPHERICAL, BRUSH_GAUSSIAN, BRUSH_FREQUENCY_BAND,
				BRUSH_HARMONIC, BRUSH_REGION, BRUSH_SAMPLE
		));

		// The value is set before the value listener below is added, so no brush is pushed yet;
		// setDrawingController applies it later.
		brushTypeCombo.setValue(BRUSH_SPHERICAL);

		// A single instance is kept so selectBrush() never needs to handle a null brush
		sampleBrush = new SampleBrush();
		// Each sound selection refreshes the sample brush's source, whether or not the Sample
		// brush is currently chosen.
		SoundDataHub.getCurrent().addListener(SoundDataListener.onSelected(this::updateSampleSource));

		brushTypeCombo.valueProperty().addListener((obs, old, val) -> {
			// For Region, selectBrush returns early while updateRegionPlacement installs the
			// template; switching to any other brush passes null there, which turns region mode
			// off.
			selectBrush();
			updateRegionPlacement();
			// The brush type decides which rows are visible
			updateDrawingControlsVisibility(isDrawingModeEnabled());
		});

		// Toggle drawing mode when button is clicked
		drawingModeToggle.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
			updateDrawingControlsVisibility(isSelected);

			if (drawingController != null) {
				if (isSelected) {
					// The cast truncates toward zero, so at 100 frames per second a 12.345-second
					// duration would give 1234 frames.
					int timeFrames = (int) (DEFAULT_DURATION * DEFAULT_FREQ_SAMPLE_RATE);
					// The canvas is only created on the first enable; later enables reuse it, so
					// these sizes take effect once.
					drawingController.enableDrawingMode(timeFrames,
							DEFAULT_FREQUENCY_BINS, DEFAULT_SAMPLE_RATE, DEFAULT_FREQ_SAMPLE_RATE);
				} else {
					drawingController.disableDrawingMode();
					// Reset the view-isolation toggle and show all slices again
					isolateDrawingCheckBox.setSelected(false);
					drawingController.setShowSelected(true);
					drawingController.setPersistentMaxVisibleIndex(null);
				}
			} else {
				warn("Cannot toggle drawing mode without controller");
			}
		});

		// Slider labels mirror the live slider values
		radiusLabel.textProperty().bind(radiusSlider.valueProperty().asString("%.1f"));
		densityLabel.textProperty().bind(densitySlider.valueProperty().asString("%.0f"));
		bandSpreadLabel.textProperty().bind(bandSpreadSlider.valueProperty().asString("%.1f"));
		// Harmonic count shows no decimals, matching the rounding in createBrush.
		harmonicCountLabel.textProperty().bind(harmonicCountSlider.valueProperty().asString("%.0f"));
		rolloffLabel.textProperty().bind(rolloffSlider.valueProperty().asString("%.2f"));

		// Any slider change re-applies the current brush settings
		ChangeListener<Number> brushParameters = (obs, old, val) -> selectBrush();
		// Every change rebuilds the brush and hands it over, so dragging a slider replaces the
		// current brush many times.
		List.of(radiusSlider, densitySlider, bandSpreadSlider,
				harmonicCountSlider, rolloffSlider).forEach(s -> s.valueProperty().addListener(brushParameters));

		// Region placement fields update the placement template
		ChangeListener<Number> regionParameters = (obs, old, val) -> updateRegionPlacement();
		targetFrequencySlider.valueProperty().addListener(regionParameters);
		regionWidthSlider.valueProperty().addListener(regionParameters);
		// Runs once so the target frequency label shows its summary before any region slider
		// moves.
		updateRegionPlacement();

		clearButton.setOnAction(e -> {
			if (drawingController != null) drawingController.clearDrawing();
			// Each side is cleared on its own, so clearing still works when only one controller is
			// set.
			if (modelController != null) modelController.clearDrawingCondition();
		});

		// Isolating the drawing hides the selected layers and pins the
		// visible index so only the drawing remains
		isolateDrawingCheckBox.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
			if (drawingController != null) {
				drawingController.setShowSelected(!isSelected);
				// Isolating pins the index to -1 and hides selected layers; unchecking releases
				// the pin with null and shows them again.
				drawingController.setPersistentMaxVisibleIndex(isSelected ? -1 : null);
			}
		});

		generateButton.setOnAction(e -> {
			if (modelController != null && drawingController != null) {
				// This handler only checks that both controllers exist; updateGenerateButtonState
				// also requires a selected model and a non-busy app before the button is enabled.
				modelController.attemptGenerate();
			}
		});

		// Controls are disabled and drawing is locked while the app is busy
		AppStatus.addBusyListener(this::updateBusyState);
	}

	/**
	 * Runs on every busy change; generateButton is left out of the list because its state also
	 * depends on the model selection.
	 */
	private void updateBusyState() {
		boolean busy = AppStatus.isBusy();
		List.of(drawingModeToggle, brushTypeCombo, radiusSlider,
				densitySlider, bandSpreadSlider, harmonicCountSlider,
				rolloffSlider, targetFrequencySlider, regionWidthSlider,
				isolateDrawingCheckBox, clearButton)
				.forEach(control -> control.setDisable(busy));
		if (drawingController != null) {
			// Locking the controller stops strokes independently of the disabled toggle.
			drawingController.setDrawingLocked(busy);
		}
		updateGenerateButtonState();
	}

	/**
	 * Sets the drawing controller to wire brush selection into.
	 *
	 * @param controller the drawing controller
	 */
	public void setDrawingController(SpatialDrawingController controller) {
		this.drawingController = controller;
		// Each step runs again once the controller arrives, because brush and region choices made
		// earlier were dropped by the null checks.
		connectDrawingToModel();
		selectBrush();
		updateRegionPlacement();
		updateGenerateButtonState();
	}

	/**
	 * Returns the current drawing controller, or null if none has been set.
	 */
	public SpatialDrawingController getDrawingController() {
		return drawingController;
	}

	/**
	 * Sets the model to generate from and feed canvas snapshots to.
	 *
	 * @param controller the model controller
	 */
	public void setModelController(AudioModelController controller) {
		this.modelController = controller;
		// Either setter can complete the pair; the wiring happens in whichever call supplies the
		// second controller.
		connectDrawingToModel();
		updateGenerateButtonState();
	}

	/**
	 * Points the model controller at the live drawing canvas, once both
	 * ends of the wire exist.
	 */
	private void connectDrawingToModel() {
		if (modelController == null || drawingController == null) return;

		SpatialDrawingController drawing = drawingController;
		// A method reference is passed, so the model reads the canvas when it asks; a canvas
		// created later by enableDrawingMode is still seen.
		modelController.setDrawingSource(drawing::getEditableTimeseries);
	}

	/**
	 * Updates the category label for the given model.
	 */
	public void updateSelectedModel(AudioModel model) {
		// A named model shows its name, a model with a null or empty name shows a placeholder, and
		// a null model shows No category.
		if (model != null && model.getName() != null && !model.getName().isEmpty()) {
			categoryLabel.setText(model.getName());
		} else if (model != null) {
			categoryLabel.setText("Unnamed category");
		} else {
			categoryLabel.setText("No category");
		}
		updateGenerateButtonState();
	}

	private void updateGenerateButtonState() {
		boolean canGenerate = !AppStatus.isBusy() && modelController != null &&
				modelController.getSelectedModel() != null &&
				drawingController != null;
		generateButton.setDisable(!canGenerate);
	}

	/**
	 * The slider row shows while drawing mode is enabled, except for the
	 * Region brush, which shows the region row instead. The band and
	 * harmonic rows show for the Freq Band and Harmonic brushes. Action
	 * controls show whenever drawing mode is enabled.
	 */
	private void updateDrawingControlsVisibility(boolean drawingEnabled) {
		String brushType = brushTypeCombo.getValue();
		boolean region = BRUSH_REGION.equals(brushType);
		// Example: with Region chosen and drawing on, only the region row and the action controls
		// show; with Harmonic, the slider row and the harmonic row show.
		sliderRow.setVisible(drawingEnabled && !region);
		drawingControls.setVisible(drawingEnabled);
		regionRow.setVisible(drawingEnabled && region);
		bandRow.setVisible(drawingEnabled && BRUSH_FREQUENCY_BAND.equals(brushType));
		harmonicRow.setVisible(drawingEnabled && BRUSH_HARMONIC.equals(brushType));
	}

	/**
	 * Constructs a brush instance from the current combo selection, applies
	 * the radius and density sliders to it and hands it to the drawing
	 * controller.
	 */
	private void selectBrush() {
		String brushType = brushTypeCombo.getValue();

		// Region placement bypasses the brush/ContinuousBrush path entirely
		if (drawingController == null || brushType == null || BRUSH_REGION.equals(brushType)) {
			// Choosing Region leaves the previous brush installed, but onDrawPoint ignores it
			// while a region template is set.
			return;
		}

		// Sample returns the shared instance, so radius and density are written onto that same
		// object each time.
		SpatialBrush brush = createBrush(brushType);
		brush.setRadius(radiusSlider.getValue());
		brush.setDensity(densitySlider.getValue());
		drawingController.setCurrentBrush(brush);
	}

	private FrequencyRegion currentRegionTemplate() {
		// The width slider counts whole bins; the region takes a fraction of all bins
		double bandwidth = Math.round(regionWidthSlider.getValue()) / (double) DEFAULT_FREQUENCY_BINS;
		// The time fields start at zero; the drawing controller fills in the real extent with
		// withTimeExtent when a stroke ends.
		return new FrequencyRegion(0, 0,
				targetFrequencySlider.getValue(), bandwidth);
	}

	/** Re-renders the region fields' summary and updates the placement template. */
	private void updateRegionPlacement() {
		FrequencyRegion template = currentRegionTemplate();
		targetFrequencyLabel.setText(template.describe(
				DEFAULT_FREQUENCY_BINS, DEFAULT_SAMPLE_RATE));
		if (drawingController != null) {
			// Every call also discards any half-finished region stroke in the controller, since
			// setRegionPlacement resets the pending start.
			drawingController.setRegionPlacement(
					BRUSH_REGION.equals(brushTypeCombo.getValue()) ? template : null);
		}
	}

	/**
	 * Returns whether drawing mode is currently enabled.
	 *
	 * @return true if drawing mode is active
	 */
	public boolean isDrawingModeEnabled() {
		return drawingModeToggle.isSelected();
	}

	/**
	 * Gives {@code view} a bottom margin of this bar's height while drawing
	 * mode is on, and no margin otherwise, so the two don't overlap.
	 */
	public void reserveSpaceBelow(Node view) {
		// Tracks both the bar's height and the drawing mode, since either one changes how much
		// space the view needs.
		top.heightProperty().addListener((obs, old, val) -> updateReservedSpace(view));
		drawingModeProperty().addListener((obs, old, val) -> updateReservedSpace(view));
		updateReservedSpace(view);
	}

	private void updateReservedSpace(Node view) {
		// Only the bottom inset is set, equal to the bar's current height.
		StackPane.setMargin(view, isDrawingModeEnabled() ?
				new Insets(0, 0, top.getHeight(), 0) : Insets.EMPTY);
	}

	/**
	 * Returns the drawing mode toggle property for external binding.
	 *
	 * @return the drawing mode boolean property
	 */
	public BooleanProperty drawingModeProperty() {
		return drawingModeToggle.selectedProperty();
	}

	/**
	 * Sets the drawing mode state.
	 *
	 * @param enabled true to enable drawing mode
	 */
	public void setDrawingModeEnabled(boolean enabled) {
		drawingModeToggle.setSelected(enabled);
	}

	private SpatialBrush createBrush(String brushType) {
		SpatialBrush brush;
		// Strings that match no case fall through to the spherical brush, the same as the
		// Spherical entry.
		switch (brushType) {
			case BRUSH_GAUSSIAN:
				brush = new GaussianBrush();
				break;
			case BRUSH_FREQUENCY_BAND:
				FrequencyBandBrush band = new FrequencyBandBrush();
				band.setBandwidth(bandSpreadSlider.getValue());
				brush = band;
				break;
			case BRUSH_HARMONIC:
				HarmonicBrush harmonic = new HarmonicBrush();
				// The count is rounded, so a slider at 3.5 gives 4 harmonics.
				harmonic.setHarmonicCount((int) Math.round(harmonicCountSlider.getValue()));
				harmonic.setRolloff(rolloffSlider.getValue());
				brush = harmonic;
				break;
			case BRUSH_SAMPLE:
				brush = sampleBrush;
				break;
			case BRUSH_SPHERICAL:
			default:
				brush = new SphericalBrush();
				break;
		}
		return brush;
	}

	/**
	 * Mirrors the active sound selection (see {@link SoundDataHub}) into
	 * {@link #sampleBrush} as its source.
	 */
	private void updateSampleSource(SoundData sound) {
		// The work is queued on the FX application thread, so the brush source changes in step
		// with UI events.
		Platform.runLater(() -> {
			// A missing sound, model controller or library clears the source rather than keeping
			// the previous sound's.
			if (sound == null || modelController == null ||
					modelController.getLibrary() == null) {
				sampleBrush.setSource(null);
				return;
			}

			String file = sound.getFile();
			if (file == null) {
				sampleBrush.setSource(null);
				return;
			}

			// The lookup uses only details already available for the file; an absent entry becomes
			// null and clears the source.
			WaveDetails details = modelController.getLibrary().getLibrary()
					.getLibrary().getDetailsForFileNow(file).orElse(null);

			// A false result is logged only when details exist; with null details it stays silent.
			boolean valid = sampleBrush.setSource(details);
			if (!valid && details != null) {
				log("Sample has no frequency data: " + file);
			}
		});
	}
}
