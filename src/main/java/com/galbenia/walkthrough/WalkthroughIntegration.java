/*
 * Connects the walkthrough tour system to the workspace UI. Callers first supply each target
 * component through the setters, then call attach and initialize; initialize builds the four tours
 * from the field values present at that moment and registers them with the shared manager.
 * startTour records which workspace modes are active and showing, opens the Library panel, and
 * hands the tour to the controller. When the manager reports the tour completed or cancelled, the
 * recorded modes are shown again and the record is cleared.
 */
package com.galbenia.walkthrough;

import com.galbenia.audio.ui.LibraryNode;
import com.galbenia.audio.ui.Workspace;
import com.galbenia.audio.ui.WorkspaceMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Pane;

/**
 * Integration helper for adding walkthrough functionality to the Workspace.
 * <p>
 * This class provides a convenient way to set up and connect the walkthrough
 * system to the UI components used by its tours (Getting Started, Categories,
 * Generating, Arranging).
 * </p>
 */
public class WalkthroughIntegration {

	/**
	 * Owned by this instance, unlike the manager, which is obtained from getInstance.
	 */
	private final WalkthroughController controller;
	private final WalkthroughManager manager;

	// Mode management for tours
	private WorkspaceMode initialMode;
	/**
	 * Snapshot of the workspace taken by saveInitialModes; a null initialMode means there is
	 * nothing to restore.
	 */
	private final List<WorkspaceMode> initiallyShowing = new ArrayList<>();
	private Runnable showLibrary;

	// UI component suppliers
	private Supplier<Node> projectChips;
	private Supplier<Node> projectSettings;
	private Consumer<Boolean> showProjectSettings;
	private Workspace workspace;
	private Supplier<TreeView<LibraryNode>> treeView;
	private Supplier<Node> searchField;
	private Supplier<Button> chooseLibraryButton;
	private Supplier<Node> scenePane;
	private Supplier<Node> loopControls;
	private Supplier<Node> channelButtons;
	private Supplier<Button> settingsButton;
	private Supplier<Button> saveButton;

	// Categories mode components
	private Supplier<Button> addChoiceButton;
	private Supplier<Node> nameField;
	private Supplier<Node> channelSelection;
	private Supplier<Node> noteSourceList;

	// Generating mode components
	private Supplier<Button> generateButton;
	private Supplier<Node> patternColumns;
	private Supplier<Node> modelConditionsArea;
	private Supplier<Button> modelGenerateButton;

	// Arranging mode components
	private Supplier<Node> sectionTable;
	private Supplier<Button> addSectionButton;
	private Supplier<Button> addPopButton;
	private Supplier<Button> runCycleButton;
	private Supplier<Node> scoreDisplays;
	private Supplier<Node> dragExportZone;
	private Supplier<List<? extends Node>> dragExportChannels;

	/**
	 * Creates a new WalkthroughIntegration instance.
	 */
	public WalkthroughIntegration() {
		this.controller = new WalkthroughController();
		// The manager's completion and cancellation callbacks are pointed at this instance's
		// restore method, so any tour ending through the manager triggers it.
		this.manager = WalkthroughManager.getInstance();

		// Wire up completion and cancellation to restore initial mode
		manager.setTourCompleteListener(this::restoreInitialModes);
		manager.setTourCancelledListener(this::restoreInitialModes);
	}

	private void saveInitialModes() {
		// Without a workspace nothing is recorded, and the later restore does nothing but clear.
		if (workspace != null) {
			initialMode = workspace.getMode();
			initiallyShowing.clear();

			// Every WorkspaceMode value is tested, so the snapshot holds all modes showing at tour
			// start, not just the current one.
			for (WorkspaceMode mode : WorkspaceMode.values()) {
				if (workspace.isShowing(mode)) {
					initiallyShowing.add(mode);
				}
			}
		}
	}

	private void prepareTour() {
		// The snapshot is taken before the Library is shown, so the Library opened for the tour is
		// not recorded unless it was already showing.
		saveInitialModes();
		if (showLibrary != null) {
			showLibrary.run();
		}
	}

	/**
	 * Sets the Runnable to show the Library panel.
	 *
	 * @param showLibrary Runnable to show Library panel
	 */
	public void setShowLibrary(Runnable showLibrary) {
		this.showLibrary = showLibrary;
	}

	private void restoreInitialModes() {
		if (initialMode != null && workspace != null) {
			// Previously showing modes are re-shown first and the original mode last.
			initiallyShowing.forEach(workspace::show);

			workspace.show(initialMode);
		}

		// Cleared even when nothing was restored, so a later tour never reuses an old snapshot.
		initialMode = null;
		initiallyShowing.clear();
	}

	/**
	 * Returns the WalkthroughController for this integration.
	 *
	 * @return the WalkthroughController
	 */
	public WalkthroughController getController() {
		return controller;
	}

	/**
	 * Attaches the walkthrough overlay system to the provided root container.
	 *
	 * @param rootContainer the root container
	 */
	public void attach(Pane rootContainer) {
		controller.attach(rootContainer);
	}

	/**
	 * Initializes the walkthrough system.
	 * Registers all predefined tours and prepares for use.
	 */
	public void initialize() {
		// Tours receive the current field values here, so components set after initialize do not
		// reach tours already registered.
		registerTours();

		// Start the getting-started tour for first-time users
		if (manager.isAutoWalkthroughEnabled() && !manager.hasShownWelcome()) {
			// Deferred through two nested Platform.runLater calls
			Platform.runLater(() -> {
				Platform.runLater(() -> {
					startTour("getting-started");
					manager.markWelcomeShown();
				});
			});
		}
	}

	/**
	 * Registers the predefined tours with the manager.
	 */
	private void registerTours() {
		// Getting Started Tour
		WalkthroughTour gettingStartedTour = WalkthroughTours.createGettingStartedTour(
				projectChips, projectSettings, shown -> {
					if (showProjectSettings != null) {
						showProjectSettings.accept(shown);
					}
				},
				workspace, treeView != null ? (() -> treeView.get()) : () -> null,
				searchField, chooseLibraryButton, scenePane,
				loopControls, channelButtons, settingsButton, saveButton,
				dragExportZone, dragExportChannels);
		manager.registerTour(gettingStartedTour);

		// Categories Tour
		WalkthroughTour categoriesTour = WalkthroughTours.createCategoriesTour(
				workspace, addChoiceButton, nameField, channelSelection, noteSourceList);
		manager.registerTour(categoriesTour);

		// Generating Tour
		WalkthroughTour generatingTour = WalkthroughTours.createGeneratingTour(
				workspace, generateButton, patternColumns, modelConditionsArea, modelGenerateButton);
		manager.registerTour(generatingTour);

		// Arranging Tour
		WalkthroughTour arrangingTour = WalkthroughTours.createArrangingTour(
				workspace, sectionTable, addSectionButton, addPopButton, runCycleButton,
				scoreDisplays, dragExportZone, dragExportChannels);
		manager.registerTour(arrangingTour);
	}

	/**
	 * Creates a menu item for resetting tutorial progress.
	 *
	 * @return a MenuItem that resets the walkthrough progress
	 */
	public MenuItem createResetMenuItem() {
		MenuItem resetItem = new MenuItem("Reset Tutorial Progress");
		resetItem.setOnAction(e -> {
			// Progress is reset through the manager, and the action is logged to standard output.
			manager.resetProgress();
			System.out.println("[WalkthroughIntegration] Tutorial progress reset");
		});
		return resetItem;
	}

	/**
	 * Starts a specific walkthrough tour by ID.
	 * Saves the current workspace modes and shows the Library panel
	 * before starting the tour.
	 *
	 * @param tourId the tour identifier
	 */
	public void startTour(String tourId) {
		// Mode snapshot and Library display happen before the controller starts the tour, so
		// restoreInitialModes later returns to the state the user had before.
		prepareTour();
		controller.startTour(tourId);
	}

	// ========== Setter methods for walkthrough targets ==========

	public void setProjectChips(Supplier<Node> projectChips) {
		this.projectChips = projectChips;
	}

	/**
	 * The component supplier and the consumer that shows or hides project settings are always set
	 * together.
	 */
	public void setProjectSettings(Supplier<Node> projectSettings, Consumer<Boolean> showSettings) {
		this.projectSettings = projectSettings;
		this.showProjectSettings = showSettings;
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}

	public void setTreeView(Supplier<TreeView<LibraryNode>> treeView) {
		this.treeView = treeView;
	}

	public void setSearchField(Supplier<Node> searchField) {
		this.searchField = searchField;
	}

	public void setChooseLibraryButton(Supplier<Button> chooseLibraryButton) {
		this.chooseLibraryButton = chooseLibraryButton;
	}

	public void setScenePane(Supplier<Node> scenePane) {
		this.scenePane = scenePane;
	}

	public void setLoopControls(Supplier<Node> loopControls) {
		this.loopControls = loopControls;
	}

	public void setChannelButtons(Supplier<Node> channelButtons) {
		this.channelButtons = channelButtons;
	}

	public void setSettingsButton(Supplier<Button> settingsButton) {
		this.settingsButton = settingsButton;
	}

	public void setSaveButton(Supplier<Button> saveButton) {
		this.saveButton = saveButton;
	}

	// Categories mode setters

	public void setAddChoiceButton(Supplier<Button> addChoiceButton) {
		this.addChoiceButton = addChoiceButton;
	}

	public void setNameField(Supplier<Node> nameField) {
		this.nameField = nameField;
	}

	public void setChannelSelection(Supplier<Node> channelSelection) {
		this.channelSelection = channelSelection;
	}

	public void setNoteSourceList(Supplier<Node> noteSourceList) {
		this.noteSourceList = noteSourceList;
	}

	// Generating mode setters

	public void setGenerateButton(Supplier<Button> generateButton) {
		this.generateButton = generateButton;
	}

	public void setPatternColumns(Supplier<Node> patternColumns) {
		this.patternColumns = patternColumns;
	}

	public void setModelConditionsArea(Supplier<Node> modelConditionsArea) {
		this.modelConditionsArea = modelConditionsArea;
	}

	public void setModelGenerateButton(Supplier<Button> modelGenerateButton) {
		this.modelGenerateButton = modelGenerateButton;
	}

	// Arranging mode setters

	public void setSectionTable(Supplier<Node> sectionTable) {
		this.sectionTable = sectionTable;
	}

	public void setAddSectionButton(Supplier<Button> addSectionButton) {
		this.addSectionButton = addSectionButton;
	}

	public void setAddPopButton(Supplier<Button> addPopButton) {
		this.addPopButton = addPopButton;
	}

	public void setRunCycleButton(Supplier<Button> runCycleButton) {
		this.runCycleButton = runCycleButton;
	}

	public void setScoreDisplays(Supplier<Node> scoreDisplays) {
		this.scoreDisplays = scoreDisplays;
	}

	public void setDragExportZone(Supplier<Node> dragExportZone) {
		this.dragExportZone = dragExportZone;
	}

	public void setDragExportChannels(Supplier<List<? extends Node>> dragExportChannels) {
		this.dragExportChannels = dragExportChannels;
	}
}
