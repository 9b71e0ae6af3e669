package com.galbenia.walkthrough;

import com.galbenia.audio.ui.LibraryNode;

import java.util.List;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Pane;

/**
 * Integration helper for integrating the walkthrough system into the main GUI application.
 * Provides menu items and manages the lifecycle of walkthroughs.
 *
 * <p>Example usage in GUI:</p>
 * <pre>
 * WalkthroughIntegration walkthrough = new WalkthroughIntegration();
 * walkthrough.attach(rootPane);
 * walkthrough.setProjectTabs(() -> projectTabs);
 * walkthrough.setTreeView(() -> treeView);
 * // ... set other component suppliers
 * Menu helpMenu = walkthrough.createHelpMenuItems();
 * menuBar.getMenus().add(helpMenu);
 * walkthrough.initialize();
 * </pre>
 */
public class WalkthroughIntegration {

	private final WalkthroughController controller;
	private final WalkthroughManager manager;

	// Tab state and suppliers
	private int initialProjectTabIndex = -1;
	private int initialOutputTabIndex = -1;
	private Supplier<TabPane> projectTabs;
	private Supplier<TabPane> outputTabs;

	// Getting Started tour components
	private Supplier<TreeView<LibraryNode>> treeView;
	private Supplier<Node> searchField;
	private Supplier<Button> chooseLibraryButton;
	private Supplier<Node> scenePane;
	private Supplier<Node> loopControls;
	private Supplier<Node> channelButtons;
	private Supplier<Button> settingsButton;
	private Supplier<Button> saveButton;

	// Categories tour components
	private Supplier<Button> addChoiceButton;
	private Supplier<Node> nameField;
	private Supplier<Node> channelSelection;
	private Supplier<Node> noteSourceList;

	// Generating tour components
	private Supplier<Button> generateButton;
	private Supplier<Node> patternColumns;
	private Supplier<Node> modelConditionsArea;
	private Supplier<Button> modelGenerateButton;

	// Arranging tour components
	private Supplier<Node> sectionTable;
	private Supplier<Button> addSectionButton;
	private Supplier<Button> addPopButton;
	private Supplier<Button> runCycleButton;
	private Supplier<Node> scoreDisplays;
	private Supplier<Node> dragExportZone;
	private Supplier<List<? extends Node>> dragExportChannels;

	public WalkthroughIntegration() {
		this.controller = new WalkthroughController();
		this.manager = WalkthroughManager.getInstance();

		// Set up listeners for restoring tab state
		manager.setTourCompleteListener(this::restoreInitialTabs);
		manager.setTourCancelledListener(this::restoreInitialTabs);
	}

	/**
	 * Saves the current tab selections before starting a tour.
	 */
	private void saveInitialTabs() {
		// Either supplier, or the pane it returns, may be null; that pane's tab is then simply not
		// saved.
		if (projectTabs != null) {
			TabPane tabs = projectTabs.get();
			if (tabs != null) {
				initialProjectTabIndex = tabs.getSelectionModel().getSelectedIndex();
			}
		}
		if (outputTabs != null) {
			TabPane tabs = outputTabs.get();
			if (tabs != null) {
				initialOutputTabIndex = tabs.getSelectionModel().getSelectedIndex();
			}
		}
	}

	/**
	 * Restores tab selections to what they were before the tour started.
	 */
	private void restoreInitialTabs() {
		// An index of -1 means nothing was saved. The index is checked against the current tab
		// count because tabs may be removed during the tour.
		if (initialProjectTabIndex >= 0 && projectTabs != null) {
			TabPane tabs = projectTabs.get();
			if (tabs != null && initialProjectTabIndex < tabs.getTabs().size()) {
				tabs.getSelectionModel().select(initialProjectTabIndex);
			}
		}
		if (initialOutputTabIndex >= 0 && outputTabs != null) {
			TabPane tabs = outputTabs.get();
			if (tabs != null && initialOutputTabIndex < tabs.getTabs().size()) {
				tabs.getSelectionModel().select(initialOutputTabIndex);
			}
		}
		// Reset so a later tour does not restore a selection saved for an earlier one.
		initialProjectTabIndex = -1;
		initialOutputTabIndex = -1;
	}

	/**
	 * Gets the underlying controller.
	 */
	public WalkthroughController getController() {
		return controller;
	}

	/**
	 * Attaches the walkthrough system to the application root container.
	 */
	public void attach(Pane rootContainer) {
		controller.attach(rootContainer);
	}

	/**
	 * Initializes the walkthrough system, registering tours and
	 * triggering first-run welcome if applicable.
	 */
	public void initialize() {
		// Tours capture the suppliers present now, so all setters must be called before
		// initialize.
		registerTours();

		if (manager.isAutoWalkthroughEnabled() && !manager.hasShownWelcome()) {
			// Defer until after pending UI updates
			Platform.runLater(() -> {
				Platform.runLater(() -> {
					startGettingStartedTour();
					// Marked only after the tour is requested, even if starting it failed.
					manager.markWelcomeShown();
				});
			});
		}
	}

	/**
	 * Registers all available tours with the manager.
	 */
	private void registerTours() {
		// Getting Started tour
		WalkthroughTour gettingStarted = WalkthroughTours.createGettingStartedTour(
				projectTabs, outputTabs,
				treeView != null ? () -> (TreeView<LibraryNode>) treeView.get() : () -> null,
				searchField, chooseLibraryButton,
				scenePane, loopControls, channelButtons,
				settingsButton, saveButton,
				dragExportZone, dragExportChannels);
		manager.registerTour(gettingStarted);

		// Categories tour
		WalkthroughTour categories = WalkthroughTours.createCategoriesTour(
				outputTabs, addChoiceButton, nameField, channelSelection, noteSourceList);
		manager.registerTour(categories);

		// Generating tour
		WalkthroughTour generating = WalkthroughTours.createGeneratingTour(
				outputTabs, generateButton, patternColumns, modelConditionsArea, modelGenerateButton);
		manager.registerTour(generating);

		// Arranging tour
		WalkthroughTour arranging = WalkthroughTours.createArrangingTour(
				outputTabs, sectionTable, addSectionButton, addPopButton, runCycleButton,
				scoreDisplays, dragExportZone, dragExportChannels);
		manager.registerTour(arranging);
	}

	/**
	 * Creates a Tutorials menu with walkthrough options.
	 * Add this to the menu bar.
	 */
	public Menu createHelpMenuItems() {
		// Tutorials submenu
		Menu tutorialsMenu = new Menu("Tutorials");

		MenuItem gettingStarted = new MenuItem("Getting Started");
		gettingStarted.setOnAction(e -> startGettingStartedTour());

		MenuItem categories = new MenuItem("Creating Categories");
		categories.setOnAction(e -> startCategoriesTour());

		MenuItem generating = new MenuItem("Generating Audio");
		generating.setOnAction(e -> startGeneratingTour());

		MenuItem arranging = new MenuItem("Arranging & Optimizing");
		arranging.setOnAction(e -> startArrangingTour());

		tutorialsMenu.getItems().addAll(gettingStarted, categories, generating, arranging);

		return tutorialsMenu;
	}

	/**
	 * Creates the quick start menu item for the top-level Help menu.
	 * Use this when you want a standalone tutorial item.
	 */
	public MenuItem createQuickStartMenuItem() {
		MenuItem quickStart = new MenuItem("Start Tutorial");
		quickStart.setOnAction(e -> startGettingStartedTour());
		return quickStart;
	}

	/**
	 * Creates the reset tutorial progress menu item.
	 */
	public MenuItem createResetMenuItem() {
		MenuItem reset = new MenuItem("Reset Tutorial Progress");
		reset.setOnAction(e -> {
			manager.resetProgress();
			System.out.println("[WalkthroughIntegration] Tutorial progress reset");
		});
		return reset;
	}

	/**
	 * Starts the Getting Started tour.
	 */
	public void startGettingStartedTour() {
		// Tab selection is saved before starting because the tour may switch tabs;
		// restoreInitialTabs puts it back on completion or cancel.
		saveInitialTabs();
		// This id must match the one given to the getting-started tour built in registerTours.
		controller.startTour("getting-started");
	}

	/**
	 * Starts the Categories tour.
	 */
	public void startCategoriesTour() {
		saveInitialTabs();
		controller.startTour("categories");
	}

	/**
	 * Starts the Generating tour.
	 */
	public void startGeneratingTour() {
		saveInitialTabs();
		controller.startTour("generating");
	}

	/**
	 * Starts the Arranging tour.
	 */
	public void startArrangingTour() {
		saveInitialTabs();
		controller.startTour("arranging");
	}

	// =========================================================================
	// Component Suppliers
	// =========================================================================

	public void setProjectTabs(Supplier<TabPane> projectTabs) {
		this.projectTabs = projectTabs;
	}

	public void setOutputTabs(Supplier<TabPane> outputTabs) {
		this.outputTabs = outputTabs;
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
