package com.galbenia.presentation.materials;

import com.galbenia.AppProperties;
import com.galbenia.config.PersistentProperties;

import java.io.File;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.TilePane;
import javafx.stage.DirectoryChooser;

import javax.inject.Inject;

/**
 * Handles the view of materials that are assigned to meshes in the scene.
 */
public class MaterialsPresenter implements Initializable {

    /** The conceptual model behind this view.  This is the class that tracks state. */
    @Inject
    private MaterialsModel materialsModel;

    /** Diffuse color picker. */
    @FXML
    private ColorPicker diffuseColor;

    /** Specular color picker. */
    @FXML
    private ColorPicker specColor;

    /** Specular power slider. */
    @FXML
    private Slider specPowerSlider;

    /** Specular power field. */
    @FXML
    private TextField specPowerValue;

    /** Checkbox to turn texturing on and off. */
    @FXML
    private CheckBox textureCheckbox;

    /** Root dir of texture library. */
    @FXML
    private TextField textureLibraryURI;

    /**
     * Panel containing tilable images from the texture library.
     */
    @FXML
    private TilePane tilePane;

    /* Class to handle textures. */
    private TexturePanelController texturePanelController;

    /**
     * Setup FXML elements.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        materialsModel.setFields(diffuseColor, specColor, specPowerSlider, specPowerValue, textureCheckbox);

        // A missing property gives null text, which the Optional below turns into no monitored
        // directory.
        textureLibraryURI.setText(PersistentProperties.getProperty(AppProperties.TEXTURE_LIBRARY_URI));

        // TODO: If texture library directory doesn't exist, prompt for where it's located.

        texturePanelController = new TexturePanelController(
                materialsModel,
                tilePane,
                Optional.ofNullable(textureLibraryURI.getText()).map(File::new).orElse(null));
    }

    /**
     * Inform the model of changes to the appliedTexture checkbox.
     */
    public void textureCheckboxPress() {
        materialsModel.applyTexture();
    }

    /**
     * Bring up a directory chooser for the texture library.
     */
    public void browse() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Texture Library");
        // An empty field gives a directory that does not exist, and the chooser may then
        // reject it as the initial directory.
        String current = textureLibraryURI.getText();
        if (current != null) {
            directoryChooser.setInitialDirectory(new File(current));
        }
        File selected = directoryChooser.showDialog(null);
        if (selected != null) {
            textureLibraryURI.setText(selected.getAbsolutePath());
            // texturePanelController has a monitor only when a directory was known, so with no
            // directory yet a controller is built for the chosen one.
            if (current == null) {
                texturePanelController = new TexturePanelController(materialsModel, tilePane, selected);
            } else {
                texturePanelController.changeDirectory(selected);
            }
            // Saving the path means later sessions start from the newly chosen library.
            PersistentProperties.setProperty(AppProperties.TEXTURE_LIBRARY_URI, selected.getAbsolutePath());
        }
    }
}
