package com.galbenia.audio.sculpting;

import com.galbenia.audio.generative.ui.AudioModelController;
import com.galbenia.ui.FXController;

import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.galbenia.studio.generate.AudioModel;

/**
 * Controls the Merge surface: one contribution slider per condition the selected model
 * reports, every condition acting at once. Only the conditions the model reports are offered.
 */
public class MediaBrushMergeController implements FXController {

    /** Width of the condition name column, so the sliders line up regardless of name length. */
    private static final double NAME_WIDTH = 120;

    /** Width of the contribution slider. */
    private static final double SLIDER_WIDTH = 120;

    @FXML
    private VBox top;

    @FXML
    private VBox sourceRows;

    @FXML
    private Label emptyLabel;

    private AudioModelController modelController;

    @Override
    public Pane getTop() {
        return top;
    }

    public void setModelController(AudioModelController modelController) {
        this.modelController = modelController;
        refresh();
    }

    /** Update the contribution list for a newly selected model. */
    public void updateSelectedModel(AudioModel model) {
        showSources(model);
    }

    /** Show this mode's rows only while merge mode is active, refreshing them on entry. */
    public void setSculpting(boolean active) {
        if (active) refresh();
        setVisible(active);
    }

    /** Rebuild the contribution sliders for the currently-selected model. */
    public void refresh() {
        // With no controller the rows show as for a model with no conditions.
        showSources(modelController == null ? null : modelController.getSelectedModel());
    }

    protected void showSources(AudioModel model) {
        // Skipped before FXML injection, since there is nowhere to place the rows.
        if (sourceRows == null) return;
        sourceRows.getChildren().clear();

        List<String> conditions = model == null ? null : model.getAudioConditions();
        if (conditions == null) conditions = List.of();

        // Show the empty label when the model reports no conditions.
        boolean empty = conditions.isEmpty();
        emptyLabel.setVisible(empty);
        emptyLabel.setManaged(empty);

        // The empty label is updated even without a controller; rows need its merge state.
        if (modelController == null) return;

        // Drops weights for conditions this model does not report, so they cannot carry over to
        // later passes.
        modelController.getMediaBrushMerge().retainOnly(conditions);

        for (String identifier : conditions) {
            sourceRows.getChildren().add(sourceRow(identifier));
        }
    }

    private HBox sourceRow(String identifier) {
        MediaBrushMerge merge = modelController.getMediaBrushMerge();

        Label name = new Label(modelController.conditionDisplayName(identifier));
        name.setPrefWidth(NAME_WIDTH);

        // Stored weights may exceed 1, but the slider only spans 0 to 1, so its start value is
        // capped.
        double initial = Math.min(1.0, merge.getContribution(identifier));
        Slider slider = new Slider(0, 1, initial);
        slider.setPrefWidth(SLIDER_WIDTH);
        // Each move writes through immediately; the merge clamps negatives, though the slider
        // cannot produce them.
        slider.valueProperty().addListener(
                (obs, oldVal, newVal) -> merge.setContribution(identifier, newVal.doubleValue()));

        Label value = new Label();
        value.textProperty().bind(slider.valueProperty().asString("%.2f"));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox row = new HBox(8, name, slider, value, spacer);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }
}
