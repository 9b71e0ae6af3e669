/*
 * Builds the application's guided tours as WalkthroughTour objects, one static factory method per
 * tour, each chaining WalkthroughStep builders in the order the steps are added. Every UI element
 * arrives as a Supplier and is only wrapped in further lambdas here, so no factory calls get()
 * while a tour is built; nodes are resolved each time a step asks for its target, secondary target
 * or nodes to show. Steps that point into a TabPane pair a tab's content with a header node from
 * tabHeaderSupplier and switch tabs in their onShow action. The two export steps also list channel
 * nodes that WalkthroughStep makes visible for the step and restores when it is hidden.
 */
package com.galbenia.walkthrough;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeView;

/**
 * Pre-defined walkthrough tours for common scenarios in Rings Desktop.
 *
 * <p>This class provides factory methods for creating tutorial tours
 * that guide users through the application. Each tour is a collection
 * of steps that highlight specific UI elements with explanatory tooltips.</p>
 *
 * <h2>Available Tours:</h2>
 * <ul>
 *   <li>{@link #createGettingStartedTour} - Introduction to the application</li>
 *   <li>{@link #createCategoriesTour} - Creating and configuring categories</li>
 *   <li>{@link #createGeneratingTour} - Generating patterns and using diffusion</li>
 *   <li>{@link #createArrangingTour} - Building and optimizing arrangements</li>
 * </ul>
 */
public class WalkthroughTours {

    // Tour IDs
    public static final String TOUR_GETTING_STARTED = "getting-started";
    /**
     * Each id string is the one handed to WalkthroughTour.builder by the matching factory below,
     * so callers can tell tours apart by comparing against these constants instead of repeating
     * literals; this one belongs to createCategoriesTour.
     */
    public static final String TOUR_CATEGORIES = "categories";
    /**
     * Id of the tour built by createGeneratingTour.
     */
    public static final String TOUR_GENERATING = "generating";
    /**
     * Id of the tour built by createArrangingTour.
     */
    public static final String TOUR_ARRANGING = "arranging";

    /**
     * Creates a supplier that finds a tab header button from a TabPane by index.
     * Tab headers have the "tab" style class.
     *
     * @param tabPaneSupplier Supplier for the TabPane
     * @param tabIndex Index of the tab to find
     * @return Supplier that returns the tab header Node, or null if not found
     */
    private static Supplier<Node> tabHeaderSupplier(Supplier<TabPane> tabPaneSupplier, int tabIndex) {
        // The lookup runs inside the returned lambda, not when this helper is called, so the
        // header is searched for in the TabPane's node tree as it is at the moment a step asks for
        // its secondary target; headers added after the tour was built can still be found.
        return () -> {
            // The TabPane is fetched anew on every call, so a supplier that returns a different
            // pane later is followed.
            TabPane tabPane = tabPaneSupplier.get();
            // A null TabPane yields null, so getSecondaryTargetNode on the step reports no header
            // instead of throwing.
            if (tabPane == null) return null;

            // Find all tab headers - they have the "tab" style class
            Set<Node> tabNodes = tabPane.lookupAll(".tab");
            // An empty result ends the search early; the bounds check below would also reject
            // every index on an empty list. lookupAll matches the TabPane and all its descendants,
            // so headers of a TabPane nested inside a tab's content also carry the tab style class
            // and enter the list.
            if (tabNodes.isEmpty()) return null;

            // Convert to list and find the one matching our index
            // Note: Order may not be guaranteed, but typically matches visual order
            List<Node> tabList = new ArrayList<>(tabNodes);
            // The index is only used when it falls inside the list: with four headers found, index
            // 3 returns the fourth element in the set's iteration order, while 4 or -1 falls
            // through to null.
            if (tabIndex >= 0 && tabIndex < tabList.size()) {
                // Returns the node itself, not a copy or wrapper, so the caller highlights the
                // live header.
                return tabList.get(tabIndex);
            }
            // Out-of-range indexes give null rather than an IndexOutOfBoundsException.
            return null;
        };
    }

    /**
     * Creates the "Getting Started" tour that introduces the application.
     *
     * @param projectTabs Supplier for the main project tabs (Browse, Project)
     * @param outputTabs Supplier for the output tabs (Organize, Explore, Combine, Arrange)
     * @param treeSupplier Supplier for the file browser TreeView
     * @param searchSupplier Supplier for the search field
     * @param chooseLibraryButton Supplier for the "Choose library" button
     * @param canvasPane Supplier for the 3D rendering area
     * @param loopControls Supplier for the loop duration toggle buttons
     * @param channelButtons Supplier for the numbered channel toggle buttons
     * @param settingsButton Supplier for the settings button
     * @param saveButton Supplier for the save button
     * @param dragExportZone Supplier for the drag-to-export zone
     * @param allChannels Supplier for the list of all channel drag components
     * @return The constructed walkthrough tour
     */
    public static WalkthroughTour createGettingStartedTour(
            Supplier<TabPane> projectTabs,
            Supplier<TabPane> outputTabs,
            Supplier<TreeView<?>> treeSupplier,
            Supplier<Node> searchSupplier,
            Supplier<Button> chooseLibraryButton,
            Supplier<Node> canvasPane,
            Supplier<Node> loopControls,
            Supplier<Node> channelButtons,
            Supplier<Button> settingsButton,
            Supplier<Button> saveButton,
            Supplier<Node> dragExportZone,
            Supplier<? extends List<? extends Node>> allChannels) {

        // Mixes steps with no target (the welcome and closing cards), steps that point at fixed
        // controls, and steps that point at a tab's content plus its header. Tab-based steps
        // select their tab in onShow; since WalkthroughStep.executeOnShow runs onShow after making
        // listed nodes visible, the tab switch is the last action taken when a step is shown. No
        // step here sets onHide, so the tab a step selects stays selected after the tour moves on.
        return WalkthroughTour.builder(TOUR_GETTING_STARTED)
                .name("Getting Started")
                .description("Learn the basics of Rings Desktop")
                .addStep(WalkthroughStep.builder("welcome")
                        .title("Welcome to Rings Desktop")
                        .description("Rings is an audio library management tool. Let's take a quick tour of the main features to help you get started.")
                        .build())
                .addStep(WalkthroughStep.builder("choose-library")
                        .title("Choose Your Audio Library")
                        .description("First, select a folder containing your WAV audio samples. Rings works with PCM audio files for professional quality.")
                        .target(chooseLibraryButton)
                        .position(WalkthroughStep.TooltipPosition.BOTTOM)
                        .onShow(() -> {
                            // Each of the first three content steps selects index 0 itself rather
                            // than relying on an earlier step, so each shows the same view
                            // whichever tab was current when it was reached.
                            TabPane tabs = projectTabs.get();
                            // A missing TabPane makes the action do nothing instead of throwing.
                            if (tabs != null) tabs.getSelectionModel().select(0);
                        })
                        .build())
                .addStep(WalkthroughStep.builder("browse-tab")
                        .title("Browse Your Samples")
                        .description("The Browse tab shows your audio library as a tree. Expand folders to find samples, and click on a file to preview it.")
                        .target(() -> treeSupplier.get())
                        .position(WalkthroughStep.TooltipPosition.RIGHT)
                        .onShow(() -> {
                            // Repeats the selection of index 0, the Browse tab per the parameter
                            // list, while the TreeView target is resolved through its own
                            // supplier.
                            TabPane tabs = projectTabs.get();
                            // Same null guard as the previous step.
                            if (tabs != null) tabs.getSelectionModel().select(0);
                        })
                        .build())
                .addStep(WalkthroughStep.builder("search-field")
                        .title("Search for Samples")
                        .description("Use the search field to quickly find samples by name. Type a keyword and the tree will filter to show matching files.")
                        .target(searchSupplier)
                        .position(WalkthroughStep.TooltipPosition.BOTTOM)
                        .onShow(() -> {
                            // The search field comes from its own supplier, so selecting the tab
                            // is the only link between this step and the project tabs.
                            TabPane tabs = projectTabs.get();
                            // Same null guard as the previous steps.
                            if (tabs != null) tabs.getSelectionModel().select(0);
                        })
                        .build())
                .addStep(WalkthroughStep.builder("project-tab")
                        .title("Session Settings")
                        .description("The Project tab lets you configure the tempo (BPM) you are working in, the active musical key, and chord progression settings.")
                        .target(() -> {
                            // The highlight is the content node of the tab at index 1, fetched on
                            // every target request, rather than the whole TabPane.
                            TabPane tabs = projectTabs.get();
                            // Precondition: the project TabPane must hold at least two tabs, since
                            // only null is checked before get(1).
                            return tabs != null ? tabs.getTabs().get(1).getContent() : null;
                        })
                        .secondaryTarget(tabHeaderSupplier(projectTabs, 1))
                        .onShow(() -> {
                            // Selects the same index that the target and header supplier use, so
                            // content, header and selection stay aligned; changing the tab index
                            // here means changing all three.
                            TabPane tabs = projectTabs.get();
                            // Null guard keeps the action a no-op when the pane is absent.
                            if (tabs != null) tabs.getSelectionModel().select(1);
                        })
                        .build())
                .addStep(WalkthroughStep.builder("audio-sculpting")
                        .title("Audio Sculpting Canvas")
                        .description("This 3D canvas is your creative workspace for audio sculpting. You can draw directly in frequency-over-time space to create and refine audio content. Use the brush tools to paint sounds intuitively.")
                        .target(canvasPane)
                        .position(WalkthroughStep.TooltipPosition.LEFT)
                        .build())
                .addStep(WalkthroughStep.builder("loop-controls")
                        .title("Loop Duration")
                        .description("These buttons set the looped playback duration in measures. Choose from 1/8 measure up to 32 measures, or turn looping off entirely.")
                        .target(loopControls)
                        .position(WalkthroughStep.TooltipPosition.TOP)
                        .build())
                .addStep(WalkthroughStep.builder("channel-buttons")
                        .title("Channel Playback")
                        .description("These numbered buttons (1-8) let you assign the selected sample to a dedicated playback channel. This allows you to listen to up to 8 different samples simultaneously, each with its own loop length.")
                        .target(channelButtons)
                        .position(WalkthroughStep.TooltipPosition.TOP)
                        .build())
                .addStep(WalkthroughStep.builder("organize-tab")
                        .title("Organize & Synthesize")
                        .description("This tab is where you organize your existing samples into categories and create new audio using diffusion models.")
                        .target(() -> {
                            // Resolved on every request, so the highlight follows whatever node is
                            // the first tab's content at that moment.
                            TabPane tabs = outputTabs.get();
                            // The output-tab targets guard both null and tab count: for index 0,
                            // size() > 0 must hold before get(0), so an empty TabPane gives a null
                            // target instead of an exception.
                            return tabs != null && tabs.getTabs().size() > 0 ? tabs.getTabs().get(0).getContent() : null;
                        })
                        .secondaryTarget(tabHeaderSupplier(outputTabs, 0))
                        .position(WalkthroughStep.TooltipPosition.TOP)
                        .onShow(() -> {
                            // Selection, target index and header index are all 0 here; each of the
                            // four output-tab steps keeps these three numbers equal.
                            TabPane tabs = outputTabs.get();
                            // Null guard as in the project-tab steps.
                            if (tabs != null) tabs.getSelectionModel().select(0);
                        })
                        .build())
                .addStep(WalkthroughStep.builder("explore-tab")
                        .title("Explore")
                        .description("Browse the similarity graph of your sample library. Find samples that are sonically related to what you're looking for.")
                        .target(() -> {
                            // Target is the second output tab's content, looked up lazily like the
                            // others.
                            TabPane tabs = outputTabs.get();
                            // With index 1 the guard is size() > 1: a TabPane with only one tab
                            // gives null here rather than throwing from get(1).
                            return tabs != null && tabs.getTabs().size() > 1 ? tabs.getTabs().get(1).getContent() : null;
                        })
                        .secondaryTarget(tabHeaderSupplier(outputTabs, 1))
                        .position(WalkthroughStep.TooltipPosition.TOP)
                        .onShow(() -> {
                            // Selects the second tab, matching index 1 in the target and header
                            // calls above.
                            TabPane tabs = outputTabs.get();
                            // Null guard as before.
                            if (tabs != null) tabs.getSelectionModel().select(1);
                        })
                        .build())
                .addStep(WalkthroughStep.builder("combine-tab")
                        .title("Combine")
                        .description("Generate musical patterns by automatically assembling samples from your library. Apply dynamic envelopes and effects to create layered compositions.")
                        .target(() -> {
                            // Target is the third output tab's content.
                            TabPane tabs = outputTabs.get();
                            // With three tabs, size() > 2 holds and get(2) returns the third tab's
                            // content; with two tabs the target resolves to null.
                            return tabs != null && tabs.getTabs().size() > 2 ? tabs.getTabs().get(2).getContent() : null;
                        })
                        .secondaryTarget(tabHeaderSupplier(outputTabs, 2))
                        .position(WalkthroughStep.TooltipPosition.TOP)
                        .onShow(() -> {
                            // Selects the third tab, matching index 2 in the target and
                            // tabHeaderSupplier call above.
                            TabPane tabs = outputTabs.get();
                            // Null guard as before.
                            if (tabs != null) tabs.getSelectionModel().select(2);
                        })
                        .build())
                .addStep(WalkthroughStep.builder("arrange-tab")
                        .title("Arrange")
                        .description("Generate entire arrangements by outlining the basic structure. The system will fill in patterns and optimize them using a genetic algorithm.")
                        .target(() -> {
                            // Target is the fourth output tab's content.
                            TabPane tabs = outputTabs.get();
                            // Needs four tabs: with exactly three, size() > 3 is false and the
                            // target is null, while tabHeaderSupplier likewise returns null for
                            // index 3 when only three headers are found.
                            return tabs != null && tabs.getTabs().size() > 3 ? tabs.getTabs().get(3).getContent() : null;
                        })
                        .secondaryTarget(tabHeaderSupplier(outputTabs, 3))
                        .position(WalkthroughStep.TooltipPosition.TOP)
                        .onShow(() -> {
                            // The last tab-switching step of this tour; the steps after it
                            // highlight controls through their own suppliers, and since none of
                            // them sets onShow, the output tabs stay on index 3.
                            TabPane tabs = outputTabs.get();
                            // The drag-export step that follows passes allChannels to
                            // temporarilyShowAll, so each non-null node in that list is made
                            // visible when the step is shown and set back to its recorded
                            // visibility when it is hidden.
                            if (tabs != null) tabs.getSelectionModel().select(3);
                        })
                        .build())
                .addStep(WalkthroughStep.builder("drag-export")
                        .title("Export Your Work")
                        .description("Drag these labels to your DAW or file browser to export audio. The single-letter buttons (K, D, B, etc.) export individual channels, while 'Drag to Export' exports the full mix.")
                        .target(dragExportZone)
                        .temporarilyShowAll(allChannels)
                        .position(WalkthroughStep.TooltipPosition.TOP)
                        .build())
                .addStep(WalkthroughStep.builder("settings")
                        .title("Settings")
                        .description("Click Settings to adjust global controls like sample rate and check performance information for your accelerator hardware.")
                        .target(settingsButton)
                        .position(WalkthroughStep.TooltipPosition.BOTTOM)
                        .build())
                .addStep(WalkthroughStep.builder("save")
                        .title("Save Your Work")
                        .description("Click Save to preserve your categories, arrangement, and generation settings. Remember to save regularly as you work.")
                        .target(saveButton)
                        .position(WalkthroughStep.TooltipPosition.BOTTOM)
                        .build())
                .addStep(WalkthroughStep.builder("complete")
                        .title("You're Ready to Go!")
                        .description("That covers the basics! Start by choosing a library, browsing samples, and trying out the audio sculpting canvas.")
                        .build())
                .build();
    }

    /**
     * Creates the "Creating Categories" tour.
     *
     * @param outputTabs The output tabs (Organize / Explore / Combine / Arrange)
     * @param addChoiceButton Button to add a new category
     * @param nameField Category name field
     * @param channelSelection Channel selection control
     * @param noteSourceList Source material list
     * @return The constructed walkthrough tour
     */
    public static WalkthroughTour createCategoriesTour(
            Supplier<TabPane> outputTabs,
            Supplier<Button> addChoiceButton,
            Supplier<Node> nameField,
            Supplier<Node> channelSelection,
            Supplier<Node> noteSourceList) {

        // Unlike the getting-started tour, the organize step here targets the whole output TabPane
        // rather than one tab's content and passes no header supplier, so hasSecondaryTarget is
        // false for every step of this tour.
        return WalkthroughTour.builder(TOUR_CATEGORIES)
                .name("Creating Categories")
                .description("Learn how to organize samples into categories")
                .addStep(WalkthroughStep.builder("intro")
                        .title("Organizing Your Samples")
                        .description("Categories help you organize samples by their role in your composition (drums, bass, melody, etc.). Let's learn how to create them.")
                        .build())
                .addStep(WalkthroughStep.builder("organize-tab")
                        .title("Organize & Synthesize Tab")
                        .description("This tab is where you manage categories and configure how patterns are generated from your samples.")
                        .target(() -> outputTabs.get())
                        .position(WalkthroughStep.TooltipPosition.TOP)
                        .onShow(() -> {
                            // The only step in this tour that selects a tab; the later steps
                            // change no selection, so index 0 stays selected for them.
                            TabPane tabs = outputTabs.get();
                            // Null guard keeps the action a no-op when the pane is absent.
                            if (tabs != null) tabs.getSelectionModel().select(0);
                        })
                        .build())
                .addStep(WalkthroughStep.builder("add-category")
                        .title("Create a New Category")
                        .description("Click 'Add' to create a new category. Each category represents a type of sound (kick, snare, hi-hat, etc.).")
                        .target(addChoiceButton)
                        .position(WalkthroughStep.TooltipPosition.LEFT)
                        .build())
                .addStep(WalkthroughStep.builder("name-field")
                        .title("Name Your Category")
                        .description("Give your category a descriptive name like 'Kick' or 'Bass'. This helps you identify it when building patterns.")
                        .target(nameField)
                        .position(WalkthroughStep.TooltipPosition.RIGHT)
                        .build())
                .addStep(WalkthroughStep.builder("channel-selection")
                        .title("Assign to a Channel")
                        .description("Each category is assigned to a channel (1-8). Channels let you control groups of sounds in your arrangement.")
                        .target(channelSelection)
                        .position(WalkthroughStep.TooltipPosition.RIGHT)
                        .build())
                .addStep(WalkthroughStep.builder("source-material")
                        .title("Add Source Samples")
                        .description("Add samples to your category from the library. These samples will be used when generating patterns.")
                        .target(noteSourceList)
                        .position(WalkthroughStep.TooltipPosition.RIGHT)
                        .build())
                .addStep(WalkthroughStep.builder("complete")
                        .title("Category Created!")
                        .description("You've learned how to create categories. Try creating a few more for different sounds, then move on to generating patterns.")
                        .build())
                .build();
    }

    /**
     * Creates the "Generating Audio" tour.
     *
     * @param outputTabs The output tabs container
     * @param generateButton Button to generate new patterns
     * @param patternColumns The pattern display area
     * @param modelConditionsArea The conditions text area for diffusion
     * @param modelGenerateButton Button to start diffusion generation
     * @return The constructed walkthrough tour
     */
    public static WalkthroughTour createGeneratingTour(
            Supplier<TabPane> outputTabs,
            Supplier<Button> generateButton,
            Supplier<Node> patternColumns,
            Supplier<Node> modelConditionsArea,
            Supplier<Button> modelGenerateButton) {

        // Switches tabs twice: index 2 for the pattern steps, then index 0 for the diffusion
        // steps; each switch is made in the onShow of a step whose target is the whole TabPane.
        return WalkthroughTour.builder(TOUR_GENERATING)
                .name("Generating Audio")
                .description("Learn how to generate patterns and use diffusion")
                .addStep(WalkthroughStep.builder("intro")
                        .title("Creating New Audio")
                        .description("There are two ways to generate new audio: pattern generation from your samples, and diffusion model generation. Let's explore both.")
                        .build())
                .addStep(WalkthroughStep.builder("combine-tab")
                        .title("Combine Tab")
                        .description("The Combine tab is where you generate patterns by combining samples from your categories with dynamic envelopes and effects.")
                        .target(() -> outputTabs.get())
                        .position(WalkthroughStep.TooltipPosition.TOP)
                        .onShow(() -> {
                            // Index 2 is the third output tab; the following generate-button and
                            // pattern-columns steps set no onShow, so they depend on this
                            // selection still being in place.
                            TabPane tabs = outputTabs.get();
                            // Null guard as in the other tours.
                            if (tabs != null) tabs.getSelectionModel().select(2);
                        })
                        .build())
                .addStep(WalkthroughStep.builder("generate-button")
                        .title("Generate Patterns")
                        .description("Click 'Generate' to create new patterns. You can adjust the count slider to generate more variations.")
                        .target(generateButton)
                        .position(WalkthroughStep.TooltipPosition.RIGHT)
                        .build())
                .addStep(WalkthroughStep.builder("pattern-columns")
                        .title("Review Results")
                        .description("Generated patterns appear in these columns. Click on a pattern to preview it, or add it to your arrangement.")
                        .target(patternColumns)
                        .position(WalkthroughStep.TooltipPosition.LEFT)
                        .build())
                .addStep(WalkthroughStep.builder("diffusion-intro")
                        .title("Diffusion Model Generation")
                        .description("You can also use diffusion models to generate audio. Let's look at how that works.")
                        .target(() -> outputTabs.get())
                        .onShow(() -> {
                            // This step sets no position, so it keeps the builder default AUTO,
                            // and it moves the selection back to index 0 for the two diffusion
                            // steps after it.
                            TabPane tabs = outputTabs.get();
                            // Null guard as before.
                            if (tabs != null) tabs.getSelectionModel().select(0);
                        })
                        .build())
                .addStep(WalkthroughStep.builder("model-conditions")
                        .title("Describe What You Want")
                        .description("In the Generation Settings, describe the type of audio you want to create. Be specific about style, mood, or characteristics.")
                        .target(modelConditionsArea)
                        .position(WalkthroughStep.TooltipPosition.LEFT)
                        .build())
                .addStep(WalkthroughStep.builder("model-generate")
                        .title("Generate with Diffusion")
                        .description("Click 'Generate' to create audio using the diffusion model. Results will appear in the Generated Audio list.")
                        .target(modelGenerateButton)
                        .position(WalkthroughStep.TooltipPosition.LEFT)
                        .build())
                .addStep(WalkthroughStep.builder("complete")
                        .title("You're a Generator!")
                        .description("Now you know how to create audio using both methods. Experiment with different settings to find unique sounds.")
                        .build())
                .build();
    }

    /**
     * Creates the "Arranging & Optimizing" tour.
     *
     * @param outputTabs The output tabs container
     * @param sectionTable Table showing arrangement sections
     * @param addSectionButton Button to add a new section
     * @param addPopButton Button to add population
     * @param runCycleButton Button to run a cycle
     * @param scoreDisplays Score display area
     * @param dragExportZone Supplier for the drag-to-export zone
     * @param allChannels Supplier for the list of all channel drag components
     * @return The constructed walkthrough tour
     */
    public static WalkthroughTour createArrangingTour(
            Supplier<TabPane> outputTabs,
            Supplier<Node> sectionTable,
            Supplier<Button> addSectionButton,
            Supplier<Button> addPopButton,
            Supplier<Button> runCycleButton,
            Supplier<Node> scoreDisplays,
            Supplier<Node> dragExportZone,
            Supplier<? extends List<? extends Node>> allChannels) {

        // Selects index 3 once in its intro step and no later step changes the selection. Its
        // drag-export step has the same target and temporarilyShowAll list as the getting-started
        // tour, so the same channel nodes are made visible and later restored.
        return WalkthroughTour.builder(TOUR_ARRANGING)
                .name("Arranging & Optimizing")
                .description("Learn how to build and optimize arrangements")
                .addStep(WalkthroughStep.builder("intro")
                        .title("Building Arrangements")
                        .description("The Arrange tab lets you define the structure of your arrangement and use a genetic algorithm to find the best pattern combinations.")
                        .target(() -> outputTabs.get())
                        .position(WalkthroughStep.TooltipPosition.TOP)
                        .onShow(() -> {
                            // The only onShow in this tour; the following seven steps inherit the
                            // selection of index 3 made here.
                            TabPane tabs = outputTabs.get();
                            // Null guard keeps the action a no-op when the pane is absent.
                            if (tabs != null) tabs.getSelectionModel().select(3);
                        })
                        .build())
                .addStep(WalkthroughStep.builder("section-table")
                        .title("Arrangement Sections")
                        .description("Sections define the structure of your arrangement (intro, verse, chorus, etc.). Each section has a position and length in measures.")
                        .target(sectionTable)
                        .position(WalkthroughStep.TooltipPosition.LEFT)
                        .build())
                .addStep(WalkthroughStep.builder("add-section")
                        .title("Add Sections")
                        .description("Click 'Add Section' to create new sections. Specify how many measures each section should be.")
                        .target(addSectionButton)
                        .position(WalkthroughStep.TooltipPosition.TOP)
                        .build())
                .addStep(WalkthroughStep.builder("population")
                        .title("Create Variations")
                        .description("Add patterns to the population to create multiple arrangement variations. The algorithm will evolve these to find better combinations.")
                        .target(addPopButton)
                        .position(WalkthroughStep.TooltipPosition.BOTTOM)
                        .build())
                .addStep(WalkthroughStep.builder("run-cycle")
                        .title("Optimize")
                        .description("Click 'Run Cycle' to evolve the population. Each cycle improves the arrangements based on fitness scores.")
                        .target(runCycleButton)
                        .position(WalkthroughStep.TooltipPosition.RIGHT)
                        .build())
                .addStep(WalkthroughStep.builder("scores")
                        .title("Track Progress")
                        .description("Watch the scores improve as you run cycles. Higher scores indicate better arrangements.")
                        .target(scoreDisplays)
                        .position(WalkthroughStep.TooltipPosition.LEFT)
                        .build())
                .addStep(WalkthroughStep.builder("drag-export")
                        .title("Export Your Work")
                        .description("Drag these labels to your DAW or file browser to export audio. The single-letter buttons (K, D, B, etc.) export individual channels, while 'Drag to Export' exports the full mix.")
                        .target(dragExportZone)
                        .temporarilyShowAll(allChannels)
                        .position(WalkthroughStep.TooltipPosition.TOP)
                        .build())
                .addStep(WalkthroughStep.builder("complete")
                        .title("Arrangement Master!")
                        .description("You now know how to create structured arrangements and optimize them. Run many cycles to discover unique combinations!")
                        .build())
                .build();
    }
}
