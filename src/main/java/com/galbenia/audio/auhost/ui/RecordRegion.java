/*
 * Connects the FXML-built capture review pane to its behaviour. initialize keeps the inspector and
 * the last-capture line following the sessions list. prepare, called later with the library, scene
 * and shared view, builds the AUStagingView over both lists and wires the capture buttons. Capture
 * dialogs report back by refreshing the staging view on the FX thread; that refresh swaps the
 * sessions list and so also updates the last-capture line. getStaging returns null until prepare
 * has run.
 */
package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUCaptureStaging;
import com.galbenia.audio.pattern.ui.LibraryController;
import com.galbenia.audio.ui.AudioView;

import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.galbenia.audio.api.Audio;
import org.galbenia.io.SystemUtils;
import org.galbenia.studio.AudioScene;

/**
 * The capture review region: the staged capture sessions, their layers,
 * a details inspector for the selected capture, and the capture and
 * staging buttons. Staging behaviour lives in the {@link AUStagingView}
 * that {@link #prepare prepare} builds.
 *
 * @see AUStagingView Owns the staging list state and promotion dialog
 */
public class RecordRegion {

    @FXML private VBox recordPane;
    @FXML private ListView<AUCaptureStaging.StagedGroup> recordingColumn1;
    @FXML private ListView<Audio.AudioLayer> recordingColumn2;
    @FXML private Button captureFromAUButton;
    @FXML private Button recordPerformanceFromAUButton;
    @FXML private Button saveRecordingButton;
    @FXML private Button clearRecordingButton;
    @FXML private Label lastCaptureLabel;
    @FXML private Label noCaptureLabel;
    @FXML private GridPane captureDetails;
    @FXML private Label capturedAtLabel;
    @FXML private Label instrumentLabel;
    @FXML private Label layerCountLabel;
    @FXML private Label pitchRangeLabel;
    @FXML private Label parametersLabel;

    /** Owns staged-sessions list, preview, and Add to Library. */
    private AUStagingView staging;

    /**
     * Keep the details inspector in step with the selected capture and
     * the last-capture line in step with the sessions list.
     */
    @FXML
    public void initialize() {
        // Fires on every selection change, including a change to null, so the inspector never
        // shows a session that is no longer selected.
        recordingColumn1.getSelectionModel().selectedItemProperty()
            .addListener((o, was, capture) -> showDetails(capture));
        // Listens to the items property, not the list contents, so it runs when a whole new list
        // is installed, which is how the staging refresh replaces the sessions.
        recordingColumn1.itemsProperty().addListener((o, was, captures) -> showLastCapture());
        // Sets the empty-state line and the last-capture text before any list has been loaded.
        showDetails(null);
        showLastCapture();
    }

    /** Show the inspector for the selected capture, or the empty-state line for none. */
    private void showDetails(AUCaptureStaging.StagedGroup capture) {
        // Visibility and managed flags move together so a hidden node also gives up its layout
        // space.
        noCaptureLabel.setVisible(capture == null);
        noCaptureLabel.setManaged(capture == null);
        captureDetails.setVisible(capture != null);
        captureDetails.setManaged(capture != null);
        if (capture == null) return;

        // Optional fields fall back to readable placeholder text rather than leaving a label
        // blank.
        capturedAtLabel.setText(capture.getCapturedAt()
            .map(StagedCaptureCell::describeFully).orElse("Not recorded"));
        instrumentLabel.setText(capture.getInstrumentName());
        layerCountLabel.setText(String.valueOf(capture.getGroup().getLayersCount()));
        pitchRangeLabel.setText(capture.getPitchRange().orElse("Not recorded"));
        // Only the count of stored settings is shown, not their values.
        parametersLabel.setText(capture.getAudioUnitState()
            .map(s -> s.getParametersCount() + " Audio Unit settings stored")
            .orElse("None stored"));
    }

    /**
     * Show the first capture in the list and its pitch range, or nothing
     * when the list is empty.
     */
    private void showLastCapture() {
        List<AUCaptureStaging.StagedGroup> captures = recordingColumn1.getItems();
        // A null or empty list blanks the line. Otherwise the first session's instrument name is
        // shown, followed by " · " and its pitch range only when one is recorded.
        lastCaptureLabel.setText(captures == null || captures.isEmpty() ? ""
            : "Last: " + captures.get(0).getInstrumentName()
                + captures.get(0).getPitchRange().map(r -> " · " + r).orElse(""));
    }

    /** The last-capture readout. */
    public Label getLastCaptureLabel() { return lastCaptureLabel; }

    /** The inspector grid. */
    public GridPane getCaptureDetails() { return captureDetails; }

    /** The sessions list. */
    public ListView<AUCaptureStaging.StagedGroup> getCaptureList() { return recordingColumn1; }

    /** The region's own root node. */
    public VBox getRoot() {
        return recordPane;
    }

    /** The staging view-model, exposed so the container can refresh it. */
    public AUStagingView getStaging() {
        return staging;
    }

    /**
     * Build the staging view-model and the capture dialogs once the scene is
     * wired. Capture is only enabled on macOS.
     *
     * @param library the library controller
     * @param scene the audio scene
     * @param audioView the shared audio view
     */
    public void prepare(LibraryController library, AudioScene<?> scene,
                        AudioView audioView) {
        // The library and view are set before the buttons, drag sources and initial refresh, so
        // they are in place before any action or preview can use them.
        staging = new AUStagingView(recordingColumn1, recordingColumn2);
        staging.setLibrary(library);
        staging.setAudioView(audioView);
        staging.wireButtons(saveRecordingButton, clearRecordingButton);
        staging.installDragSources();
        staging.refresh();

        // Wrapping the refresh in runLater makes it start from the FX thread whatever thread the
        // dialog calls back on.
        AUCaptureDialog captureDialog =
            new AUCaptureDialog(() -> Platform.runLater(staging::refresh));
        // Only the enabled state depends on the platform; the action is wired either way.
        captureFromAUButton.setDisable(!SystemUtils.isMacOS());
        captureFromAUButton.setOnAction(e -> captureDialog.open());

        // The performance button stays disabled while a performance
        // capture is running.
        AUPerformanceCaptureDialog performanceDialog =
            new AUPerformanceCaptureDialog(library, scene);
        recordPerformanceFromAUButton.setDisable(!SystemUtils.isMacOS());
        // Recomputed on each running change, so the button is re-enabled after a performance
        // capture, and only on macOS.
        performanceDialog.setRunningListener(running ->
            Platform.runLater(() ->
                recordPerformanceFromAUButton.setDisable(
                    running || !SystemUtils.isMacOS())));
        recordPerformanceFromAUButton.setOnAction(e -> performanceDialog.open());
    }
}
