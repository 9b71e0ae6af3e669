/*
 * FXML-backed controller for the Browse library area. FXMLLoader fills the annotated fields, then
 * initialize wires the fold and unfold buttons to the folded property and binds the spine caption.
 * The two attach methods then pass the injected controls to a LibraryController and a
 * CategoryController, which own their behaviour. attach must therefore run after the FXML is
 * loaded, or every control it hands over is null. The remaining getters let other code reach
 * individual controls and the root browseBox.
 */
package com.galbenia.audio.ui;

import com.galbenia.audio.pattern.ui.LibraryController;
import com.galbenia.ui.FXController;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.galbenia.studio.generate.AudioCategory;

/**
 * FXML controller for the Browse-mode library region of the main window.
 *
 * <p>This controller captures the FXML injections and exposes them through
 * getters, folds the library column to a spine and back, and hands its
 * controls to a {@link LibraryController} and a {@link CategoryController}
 * through {@link #attach(LibraryController)} and
 * {@link #attach(CategoryController)}.</p>
 */
public class LibraryRegion implements FXController {
    @FXML private HBox browseBox;
    @FXML private VBox libraryColumn;
    @FXML private TitledPane categoriesPane;
    @FXML private javafx.scene.control.TitledPane tagsPane;
    @FXML private FlowPane tagFlow;
    @FXML private Label tagsStatusLabel;
    @FXML private Button clearTagsButton;
    @FXML private ToggleButton nowPlayingToggle;
    @FXML private Button foldButton;
    @FXML private VBox librarySpine;
    @FXML private Button unfoldButton;
    @FXML private Label spineLabel;

    /**
     * Whether the library column is collapsed to the thin vertical spine.
     * {@code false} (expanded) is the default.
     */
    private final BooleanProperty folded = new SimpleBooleanProperty(this, "folded");

    /**
     * Category-selection controls, handed to the CategoryController by attach.
     */
    @FXML private TableView<AudioCategory> choiceTable;
    @FXML private Button addChoiceButton;
    @FXML private Button removeChoiceButton;
    @FXML private ListView<CategorySuggestion> categorySuggestionList;

    /**
     * Browsing, sorting and scope controls, all handed to the LibraryController by attach.
     */
    @FXML private TextField searchField;
    @FXML private Button addSearchFilterButton;
    @FXML private TreeView<LibraryNode> treeView;
    @FXML private Slider treeDepthSlider;
    @FXML private Button selectAllButton;
    @FXML private Button selectNoneButton;
    @FXML private ComboBox<String> sortModeSelection;
    @FXML private ToggleButton sortDirectionToggle;
    @FXML private RadioButton allNotesButton;
    @FXML private RadioButton categoryNotesButton;
    @FXML private RadioButton sourceNotesButton;
    @FXML private RadioButton uncategorizedNotesButton;

    /**
     * similarButton and nowPlayingToggle go to neither controller; other code reaches them through
     * the getters.
     */
    @FXML private Button similarButton;
    @FXML private Label scopeLabel;
    @FXML private Label includedCountLabel;
    @FXML private Label libraryAnalysisLabel;
    @FXML private ProgressBar progressBar;
    @FXML private ToggleButton pauseAnalysisButton;
    @FXML private Label migrationIndicator;
    @FXML private Label analysisUnavailableIndicator;
    @FXML private Button chooseLibraryButton;

    @FXML
    public void initialize() {
        // The library column collapses to the spine instead of hiding outright.
        foldButton.setOnAction(e -> folded.set(true));
        // The spine's reveal button expands the column again.
        unfoldButton.setOnAction(e -> folded.set(false));

        // Keep each face managed exactly as long as it is visible, so the
        // folded spine and the expanded column never reserve space alongside
        // one another.
        folded.addListener((obs, was, is) -> {
            // The listener fires only on changes, so the initial expanded layout comes from the
            // FXML. Setting folded true hides and unmanages the column and shows the spine, and
            // false reverses it.
            libraryColumn.setVisible(!is);
            libraryColumn.setManaged(!is);
            librarySpine.setVisible(is);
            librarySpine.setManaged(is);
        });

        // The spine follows the included count label. An empty count leaves
        // the bare name, never a dangling separator.
        spineLabel.textProperty().bind(Bindings.createStringBinding(
                () -> includedCountLabel.getText().isEmpty()
                        ? "Library"
                        : "Library \u00b7 " + includedCountLabel.getText(),
                includedCountLabel.textProperty()));
    }

    /**
     * The browse box is the region's root, handed to the window through FXController.
     */
    @Override
    public Pane getTop() {
        return browseBox;
    }

    /**
     * Setting this from outside folds or unfolds the column exactly as the buttons do, since the
     * listener reacts to any change.
     */
    public BooleanProperty foldedProperty() {
        return folded;
    }

    public Button getFoldButton() {
        return foldButton;
    }

    public VBox getLibrarySpine() {
        return librarySpine;
    }

    public Label getSpineLabel() {
        return spineLabel;
    }

    public HBox getBrowseBox() {
        return browseBox;
    }

    public VBox getLibraryColumn() {
        return libraryColumn;
    }

    public TitledPane getCategoriesPane() {
        return categoriesPane;
    }

    public ToggleButton getNowPlayingToggle() {
        return nowPlayingToggle;
    }

    public Button getSimilarButton() {
        return similarButton;
    }

    public TreeView<LibraryNode> getTreeView() {
        return treeView;
    }

    public TextField getSearchField() {
        return searchField;
    }

    public Button getChooseLibraryButton() {
        return chooseLibraryButton;
    }

    public Label getScopeLabel() {
        return scopeLabel;
    }

    public Label getIncludedCountLabel() {
        return includedCountLabel;
    }

    public TableView<AudioCategory> getChoiceTable() {
        return choiceTable;
    }

    public Button getAddChoiceButton() {
        return addChoiceButton;
    }

    /**
     * Every library control is handed over in one pass; the tag filter is built here from the tag
     * flow, status label and clear button.
     */
    public void attach(LibraryController library) {
        library.setTreeView(treeView);
        library.setSearchField(searchField);
        library.setAddSearchFilterButton(addSearchFilterButton);
        library.setChooseLibraryButton(chooseLibraryButton);
        library.setProgressBar(progressBar);
        library.setLibraryAnalysisLabel(libraryAnalysisLabel);
        library.setIncludedCountLabel(includedCountLabel);
        library.setPauseAnalysisButton(pauseAnalysisButton);
        library.setMigrationIndicator(migrationIndicator);
        library.setAnalysisUnavailableIndicator(analysisUnavailableIndicator);
        library.setTreeDepthSlider(treeDepthSlider);
        library.setSelectAllButton(selectAllButton);
        library.setSelectNoneButton(selectNoneButton);
        library.setSortModeSelection(sortModeSelection);
        library.setSortDirectionToggle(sortDirectionToggle);
        library.setAllNotesButton(allNotesButton);
        library.setCategoryNotesButton(categoryNotesButton);
        library.setSourceNotesButton(sourceNotesButton);
        library.setUncategorizedNotesButton(uncategorizedNotesButton);

        // Refresh the tag filter whenever the tags pane is expanded.
        library.setTagFilter(new LibraryTagFilter(tagFlow, tagsStatusLabel, clearTagsButton));
        // Only the change to expanded triggers a refresh; collapsing does nothing. Each attach
        // call adds another listener, so attaching twice refreshes twice per expansion.
        tagsPane.expandedProperty().addListener((obs, was, is) -> {
            if (is) library.refreshTagFilter();
        });
    }

    /**
     * The choice table, add button and scope label also stay reachable through this class's
     * getters after being handed over.
     */
    public void attach(CategoryController categories) {
        categories.setChoiceTable(choiceTable);
        categories.setSuggestionList(categorySuggestionList);
        categories.setAddChoiceButton(addChoiceButton);
        categories.setRemoveChoiceButton(removeChoiceButton);
        categories.setScopeLabel(scopeLabel);
    }
}
