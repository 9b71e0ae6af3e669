package com.galbenia.presentation.materials;

import com.galbenia.util.DirectoryMonitor;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.TilePane;

/**
 * Handles the appearance and functionality of the textures panel in the Materials view.
 */
class TexturePanelController {

    /** Pseudo-class identifying when an element is selected. */
    private static final PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");

    /** The model associated with the Materials view. */
    private final MaterialsModel materialsModel;

    /** The pane holding the texture tiles. */
    private final TilePane tilePane;

    /** Used to detect when files start and stop appearing in the texture library. */
    private DirectoryMonitor directoryMonitor;

    /**
     * Setup the textures panel.
     *
     * @param materialsModel  Associated Materials view model.
     * @param tilePane        TilePane to display textures.
     * @param initialDir      Directory used by the directory monitor to gather images to display.
     */
    TexturePanelController(final MaterialsModel materialsModel, final TilePane tilePane, File initialDir) {
        this.materialsModel = materialsModel;
        this.tilePane = tilePane;
        createMonitor(initialDir);
    }

    /**
     * Start monitoring the given directory, if there is one.
     * @param directory  Directory to monitor for images.
     */
    private void createMonitor(File directory) {
        if (directory != null) {
            // The 1000L argument is passed straight to the monitor; refresh is given as its
            // callback.
            directoryMonitor = new DirectoryMonitor(directory,1000L, this::refresh);
            directoryMonitor.start();
        }
    }

    /**
     * Repopulate the textures present in the texture library if needed.
     */
    private void refresh() {
        // Remove all tiles, then re-add the ones for images that still exist.
        Platform.runLater(() -> tilePane.getChildren().clear());
        // refresh runs on the monitor's callback thread, so images load off the FX thread and only
        // scene-graph changes go through runLater.
        File[] imageFiles = directoryMonitor.getDirectory().listFiles(new ImageFileFilter());
        if (imageFiles != null) {
            for (File file : imageFiles) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    Image image = new Image(fis);
                    Node tile = createImageTile(image);
                    // runLater keeps its order, so this add always runs after the clear queued
                    // above.
                    Platform.runLater(() -> tilePane.getChildren().add(tile));
                } catch (Exception e) {
                    // Any file that cannot be read or decoded is skipped, and the rest still load.
                    System.err.println("Failed to load file: " + file.getAbsolutePath());
                }
            }
        }
    }

    void changeDirectory(File directory) {
        // This needs a monitor created in the constructor, so it fails when the controller started
        // with no directory.
        directoryMonitor.setDirectory(directory);
    }

    /**
     * Build a tile containing an image.
     *
     * @param image  {@link Image} to display.
     * @return  The wrapper node.
     */
    private Node createImageTile(Image image) {
        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setFitHeight(128);
        imageView.setFitWidth(128);
        imageView.setImage(image);

        // Wrap the imageView within a Border Pane so that the border shows up.
        BorderPane wrapper = new BorderPane(imageView);
        wrapper.getStyleClass().add("texture-preview");
        wrapper.setOnMouseClicked(event -> {
            // Provide feedback to the user of what texture is currently in use and set the new active one.
            deselectAll();
            // Clearing every tile first keeps at most one tile marked as selected.
            wrapper.pseudoClassStateChanged(SELECTED_CLASS, true);
            materialsModel.setSelectedTexture(image);
        });

        return wrapper;
    }

    /** Clear the formatting of all elements in the TilePane. */
    private void deselectAll() {
        for (Node n : tilePane.getChildren())
            n.pseudoClassStateChanged(SELECTED_CLASS, false);
    }

    /**
     * Determine if a file is one that may contain imagery.
     */
    private class ImageFileFilter implements FileFilter {

        private final String[] validFileExtension = new String[]{"jpg", "jpeg", "png", "gif"};

        @Override
        public boolean accept(File pathname) {
            for (String extension : validFileExtension)
                if (pathname.getName().toLowerCase().endsWith(extension))
                    return true;
            return false;
        }
    }
}
