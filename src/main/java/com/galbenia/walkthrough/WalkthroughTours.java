/*
 * Builds the application's four guided tours, each as a static factory method that returns a
 * WalkthroughTour. Each tour is assembled by chaining WalkthroughTour and WalkthroughStep
 * builders, with steps chained in the order written. Callers pass suppliers for the UI nodes each
 * step points at, plus a Workspace paired with WorkspaceMode values for steps that change the
 * visible area. No supplier is called while a tour is built, so the nodes need not exist yet when
 * a factory runs. Every tour opens with an untargeted intro step and closes with an untargeted
 * step whose ID is always "complete". The class keeps no state, and the four string constants are
 * the IDs handed to WalkthroughTour.builder.
 */
package com.galbenia.walkthrough;

import com.galbenia.audio.ui.Workspace;
import com.galbenia.audio.ui.WorkspaceMode;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TreeView;

/**
 * Contains predefined walkthrough tours for the Rings application.
 *
 * <p>Each tour guides users through a specific aspect of the application:</p>
 * <ul>
 *   <li>Getting Started - Basic navigation and library setup</li>
 *   <li>Creating Categories - Organizing samples into categories</li>
 *   <li>Generating Audio - Creating patterns from categories and describing new sounds</li>
 *   <li>Arranging - Building and optimizing arrangements</li>
 * </ul>
 */
public class WalkthroughTours {

	/** ID for the getting started tour */
	public static final String TOUR_GETTING_STARTED = "getting-started";

	/** ID for the categories tour */
	public static final String TOUR_CATEGORIES = "categories";

	/** ID for the generating audio tour */
	public static final String TOUR_GENERATING = "generating";

	/** ID for the arranging tour */
	public static final String TOUR_ARRANGING = "arranging";

	/**
	 * Creates the Getting Started tour.
	 *
	 * <p>This tour introduces users to the basic navigation of the Rings application,
	 * including library selection, the browser, and tabs.</p>
	 *
	 * @param chooseLibraryButton Supplier for the choose library button
	 * @param treeView Supplier for the library tree view
	 * @param searchField Supplier for the search field
	 * @param settingsButton Supplier for the settings button
	 * @param saveButton Supplier for the save button
	 * @param workspace Reference to the Workspace for tab switching
	 * @param projectChips Supplier for the project chips display (BPM/key/chord)
	 * @param projectSettings Supplier for the project settings panel
	 * @param showProjectSettings Called with true when the project step shows and false when it hides
	 * @param scenePane Supplier for the audio sculpting canvas (scene pane)
	 * @param loopControls Supplier for the loop duration buttons
	 * @param channelButtons Supplier for the channel playback buttons (1-8)
	 * @param dragExportZone Supplier for the drag export zone
	 * @param dragExportChannels Supplier supplying all drag export channel labels (shown during this step)
	 * @return The configured WalkthroughTour
	 */
	public static WalkthroughTour createGettingStartedTour(
			Supplier<Node> projectChips,
			Supplier<Node> projectSettings,
			Consumer<Boolean> showProjectSettings,
			Workspace workspace,
			Supplier<TreeView<?>> treeView,
			Supplier<javafx.scene.Node> searchField,
			Supplier<javafx.scene.control.Button> chooseLibraryButton,
			Supplier<javafx.scene.Node> scenePane,
			Supplier<javafx.scene.Node> loopControls,
			Supplier<javafx.scene.Node> channelButtons,
			Supplier<javafx.scene.control.Button> settingsButton,
			Supplier<javafx.scene.control.Button> saveButton,
			Supplier<javafx.scene.Node> dragExportZone,
			Supplier<? extends java.util.List<? extends javafx.scene.Node>> dragExportChannels) {

		// Chains sixteen steps, from "welcome" through "complete"; the first and last set no
		// target. The library tree is passed as treeView::get because Java generics are invariant:
		// a Supplier<TreeView<?>> is not a Supplier<Node>, and the method reference adapts it. The
		// "project-tab" step is the only one here that uses onShow and onHide, calling
		// showProjectSettings with true and then false around the step. It points at the settings
		// panel, with the chips as a secondary target. Four steps use mode(workspace, ...) with no
		// target and visit SYNTHESIZE, EXPLORE, COMBINE and ARRANGE in that order. The
		// "drag-export" step also passes the channel-label list supplier to temporarilyShowAll.
		return WalkthroughTour.builder(TOUR_GETTING_STARTED)
				.name("Getting Started")
				.description("Learn the basics of Rings Desktop")
				// Welcome step
				.addStep(WalkthroughStep.builder("welcome")
						.title("Welcome to Rings Desktop")
						.description("Rings is an audio library management tool. " +
								"Let's take a quick tour of the main features to help you get started.")
						.build())
				// Choose library button
				.addStep(WalkthroughStep.builder("choose-library")
						.title("Choose Your Audio Library")
						.description("First, select a folder containing your WAV audio samples. " +
								"Rings works with PCM audio files for professional quality.")
						.target(chooseLibraryButton)
						.position(WalkthroughStep.TooltipPosition.BOTTOM)
						.build())
				// Browser: library tree
				.addStep(WalkthroughStep.builder("browse-tab")
						.title("Browse Your Samples")
						.description("The library column shows your audio library as a tree. " +
								"Expand folders to find samples, and click on a file to preview it.")
						.target(treeView::get)
						.position(WalkthroughStep.TooltipPosition.RIGHT)
						.build())
				// Browser: search
				.addStep(WalkthroughStep.builder("search-field")
						.title("Search for Samples")
						.description("Use the search field to quickly find samples by name. " +
								"Type a keyword and the tree will filter to show matching files.")
						.target(searchField)
						.position(WalkthroughStep.TooltipPosition.BOTTOM)
						.build())
				// Project tab - explain project-level concepts
				.addStep(WalkthroughStep.builder("project-tab")
						.title("Session Settings")
						.description("The chips at the top open the project settings: the tempo (BPM) you are " +
								"working in, the active musical key, and chord progression settings.")
						.target(projectSettings)
						.secondaryTarget(projectChips)
						.position(WalkthroughStep.TooltipPosition.BOTTOM)
						.onShow(() -> showProjectSettings.accept(true))
						.onHide(() -> showProjectSettings.accept(false))
						.build())
				// Scene tab - audio sculpting canvas
				.addStep(WalkthroughStep.builder("audio-sculpting")
						.title("Audio Sculpting Canvas")
						.description("This 3D canvas is your creative workspace for audio sculpting. " +
								"You can draw directly in frequency-over-time space to create and refine " +
								"audio content. Use the brush tools to paint sounds intuitively.")
						.target(scenePane)
						.position(WalkthroughStep.TooltipPosition.LEFT)
						.build())
				// Loop controls
				.addStep(WalkthroughStep.builder("loop-controls")
						.title("Loop Duration")
						.description("These buttons set the looped playback duration in measures. " +
								"Choose from 1/8 measure up to 32 measures, or turn looping off entirely.")
						.target(loopControls)
						.position(WalkthroughStep.TooltipPosition.TOP)
						.build())
				// Channel playback buttons (1-8)
				.addStep(WalkthroughStep.builder("channel-buttons")
						.title("Channel Playback")
						.description("These numbered buttons (1-8) let you assign the selected sample to a " +
								"dedicated playback channel. This allows you to listen to up to 8 different " +
								"samples simultaneously, each with its own loop length.")
						.target(channelButtons)
						.position(WalkthroughStep.TooltipPosition.TOP)
						.build())
				// Workspace modes — guide the user to explore each stage
				.addStep(WalkthroughStep.builder("organize-tab")
						.title("Organize & Synthesize")
						.description("Synthesize is where you organize your existing samples into " +
								"categories and describe new sounds for Rings to make.")
						.mode(workspace, WorkspaceMode.SYNTHESIZE)
						.position(WalkthroughStep.TooltipPosition.TOP)
						.build())
				.addStep(WalkthroughStep.builder("explore-tab")
						.title("Explore")
						.description("Browse the similarity graph of your sample library. " +
								"Find samples that are sonically related to what you're looking for.")
						.mode(workspace, WorkspaceMode.EXPLORE)
						.position(WalkthroughStep.TooltipPosition.TOP)
						.build())
				.addStep(WalkthroughStep.builder("combine-tab")
						.title("Combine")
						.description("Generate musical patterns by automatically assembling samples " +
								"from your library. Apply dynamic envelopes and effects to create " +
								"layered compositions.")
						.mode(workspace, WorkspaceMode.COMBINE)
						.position(WalkthroughStep.TooltipPosition.TOP)
						.build())
				.addStep(WalkthroughStep.builder("arrange-tab")
						.title("Arrange")
						.description("Build entire arrangements by outlining the basic structure. " +
								"Rings fills in patterns and evolves the arrangements toward the " +
								"ones you prefer.")
						.mode(workspace, WorkspaceMode.ARRANGE)
						.position(WalkthroughStep.TooltipPosition.TOP)
						.build())
				// Drag export
				.addStep(WalkthroughStep.builder("drag-export")
						.title("Export Your Work")
						.description("Drag these labels to your DAW or file browser to export audio. " +
								"The single-letter buttons (K, D, B, etc.) export individual channels, " +
								"while 'Drag to Export' exports the full mix.")
						.target(dragExportZone)
						.temporarilyShowAll(dragExportChannels)
						.position(WalkthroughStep.TooltipPosition.TOP)
						.build())
				// Settings button
				.addStep(WalkthroughStep.builder("settings")
						.title("Settings")
						.description("Click Settings to adjust global controls like sample rate " +
								"and check performance information for your accelerator hardware.")
						.target(settingsButton)
						.position(WalkthroughStep.TooltipPosition.BOTTOM)
						.build())
				// Save button
				.addStep(WalkthroughStep.builder("save")
						.title("Save Your Work")
						.description("Click Save to preserve your categories, arrangement, " +
								"and generation settings. Remember to save regularly as you work.")
						.target(saveButton)
						.position(WalkthroughStep.TooltipPosition.BOTTOM)
						.build())
				// Completion
				.addStep(WalkthroughStep.builder("complete")
						.title("You're Ready to Go!")
						.description("That covers the basics! Start by choosing a library, " +
								"browsing samples, and trying out the audio sculpting canvas.")
						.build())
				.build();
	}

	/**
	 * Creates the Creating Categories tour.
	 *
	 * <p>This tour guides users through creating and configuring note choices
	 * for organizing samples.</p>
	 *
	 * @param workspace Reference to the Workspace, used to switch to the
	 *                  Synthesize tab before any tab-scoped target resolves
	 * @param addChoiceButton Supplier for the "+" create category button
	 * @param nameField Supplier for the choice name field
	 * @param channelSelection Supplier for the channel selection control
	 * @param noteSourceList Supplier for the note source material list
	 * @return The configured WalkthroughTour
	 */
	public static WalkthroughTour createCategoriesTour(
			Workspace workspace,
			Supplier<javafx.scene.control.Button> addChoiceButton,
			Supplier<javafx.scene.Node> nameField,
			Supplier<javafx.scene.Node> channelSelection,
			Supplier<javafx.scene.Node> noteSourceList) {

		// Chains seven steps. The "organize-tab" step calls area(workspace, SYNTHESIZE) before the
		// add-category, name, channel and source steps, so those four controls are reached only
		// after that switch step. Its ID repeats the one used in the Getting Started tour, but
		// within this tour every step ID differs. The add-category target is not a plain supplier:
		// it is a lambda that chooses between the button and its container each time it is
		// evaluated. The remaining targets are forwarded unchanged, and all four of them use the
		// RIGHT tooltip position.
		return WalkthroughTour.builder(TOUR_CATEGORIES)
				.name("Creating Categories")
				.description("Learn how to organize samples into categories")
				// Intro step
				.addStep(WalkthroughStep.builder("intro")
						.title("Organizing Your Samples")
						.description("Categories help you organize samples by their role in your " +
								"composition (drums, bass, melody, etc.). Let's learn how to create them.")
						.build())
				// Switch to the Synthesize workspace area that hosts the category list
				.addStep(WalkthroughStep.builder("organize-tab")
						.title("Organize & Synthesize")
						.description("Synthesize is where you manage categories and configure how " +
								"patterns are generated from your samples.")
						.area(workspace, WorkspaceMode.SYNTHESIZE)
						.position(WalkthroughStep.TooltipPosition.TOP)
						.build())
				// Add choice button
				// Note: Targets the button's parent when it has one, otherwise the button itself
				.addStep(WalkthroughStep.builder("add-category")
						.title("Create a New Category")
						.description("Click '+' beside Categories to create a new category. " +
								"Each category represents a type of sound (kick, snare, hi-hat, etc.).")
						.target(() -> {
							// The button supplier is called inside the lambda, not when the tour
							// is built. A button created or replaced after construction is
							// therefore picked up whenever the target is evaluated.
							Button addBtn = addChoiceButton.get();
							// Both null checks are needed: a missing button, or one not yet
							// attached to a parent in the scene graph, skips straight to the
							// fallback. This avoids calling getParent on null.
							if (addBtn != null && addBtn.getParent() != null) {
								// Returns the button's enclosing Parent, so the highlight covers
								// the container holding the "+" button rather than the small
								// button alone.
								return addBtn.getParent();
							}
							// Reached when the button has no parent or is null. A detached button
							// is returned as is, and a null supplier result passes through as
							// null.
							return addBtn;
						})
						.position(WalkthroughStep.TooltipPosition.RIGHT)
						.build())
				// Name field
				.addStep(WalkthroughStep.builder("name-field")
						.title("Name Your Category")
						.description("Give your category a descriptive name like 'Kick' or 'Bass'. " +
								"This helps you identify it when building patterns.")
						.target(nameField)
						.position(WalkthroughStep.TooltipPosition.RIGHT)
						.build())
				// Channel selection
				.addStep(WalkthroughStep.builder("channel-selection")
						.title("Assign to a Channel")
						.description("Each category is assigned to a channel (1-8). " +
								"Channels let you control groups of sounds in your arrangement.")
						.target(channelSelection)
						.position(WalkthroughStep.TooltipPosition.RIGHT)
						.build())
				// Source material
				.addStep(WalkthroughStep.builder("source-material")
						.title("Add Source Samples")
						.description("Add samples to your category from the library. " +
								"These samples will be used when generating patterns.")
						.target(noteSourceList)
						.position(WalkthroughStep.TooltipPosition.RIGHT)
						.build())
				// Completion
				.addStep(WalkthroughStep.builder("complete")
						.title("Category Created!")
						.description("You've learned how to create categories. " +
								"Try creating a few more for different sounds, " +
								"then move on to generating patterns.")
						.build())
				.build();
	}

	/**
	 * Creates the Generating Audio tour.
	 *
	 * <p>This tour guides users through two ways to create audio: generating
	 * patterns from their category samples, and describing a sound for Rings to make.</p>
	 *
	 * @param workspace         Reference to the Workspace, used to switch to the
	 *                          tab that hosts the generation controls before any
	 *                          tab-scoped target resolves
	 * @param generateButton    Supplier for the generate patterns button
	 * @param patternColumns    Supplier for the pattern columns display
	 * @param modelConditionsArea   Supplier for the model conditions area under Describe
	 * @param modelGenerateButton   Supplier for the describe-a-sound Generate button
	 * @return The configured WalkthroughTour
	 */
	public static WalkthroughTour createGeneratingTour(
			Workspace workspace,
			Supplier<javafx.scene.control.Button> generateButton,
			Supplier<javafx.scene.Node> patternColumns,
			Supplier<javafx.scene.Node> modelConditionsArea,
			Supplier<javafx.scene.control.Button> modelGenerateButton) {

		// Chains eight steps covering the two generation paths, each entered through an area step.
		// Area COMBINE comes before the generate button and pattern columns, and area SYNTHESIZE
		// ("diffusion-intro") comes before the model conditions area and the model Generate
		// button. Reordering a targeted step ahead of its area step would reach that control
		// before its area is switched. The "diffusion-intro" step sets an area but calls neither
		// target nor position, so its tooltip placement is whatever WalkthroughStep.builder leaves
		// by default. The last two targeted steps both use LEFT, and the combine-side ones use
		// RIGHT and LEFT.
		return WalkthroughTour.builder(TOUR_GENERATING)
				.name("Generating Audio")
				.description("Learn how to generate patterns and describe new sounds")
				// Intro step
				.addStep(WalkthroughStep.builder("intro")
						.title("Creating New Audio")
						.description("There are two ways to generate new audio: pattern generation " +
								"from your samples, and describing a sound for Rings to make. " +
								"Let's explore both.")
						.build())
				// Switch to Combine, which hosts pattern generation
				.addStep(WalkthroughStep.builder("combine-tab")
						.title("Combine")
						.description("Combine is where you generate patterns by combining samples " +
								"from your categories with dynamic envelopes and effects.")
						.area(workspace, WorkspaceMode.COMBINE)
						.position(WalkthroughStep.TooltipPosition.TOP)
						.build())
				// Generate button
				.addStep(WalkthroughStep.builder("generate-button")
						.title("Generate Patterns")
						.description("Click 'Generate' to create new patterns. " +
								"You can adjust the count slider to generate more variations.")
						.target(generateButton)
						.position(WalkthroughStep.TooltipPosition.RIGHT)
						.build())
				// Pattern columns
				.addStep(WalkthroughStep.builder("pattern-columns")
						.title("Review Results")
						.description("Generated patterns appear in these columns. " +
								"Click on a pattern to preview it, or add it to your arrangement.")
						.target(patternColumns)
						.position(WalkthroughStep.TooltipPosition.LEFT)
						.build())
				// Describe a sound - switch to Synthesize, where Describe lives
				.addStep(WalkthroughStep.builder("diffusion-intro")
						.title("Describe a Sound")
						.description("You can also describe a sound, or choose References from " +
								"your library to blend, and Rings makes it. Let's look at how that works.")
						.area(workspace, WorkspaceMode.SYNTHESIZE)
						.build())
				// Model conditions area
				.addStep(WalkthroughStep.builder("model-conditions")
						.title("Describe What You Want")
						.description("Under Describe, say what kind of sound you want to make. " +
								"Be specific about style, mood, or characteristics.")
						.target(modelConditionsArea)
						.position(WalkthroughStep.TooltipPosition.LEFT)
						.build())
				// Model generate button
				.addStep(WalkthroughStep.builder("model-generate")
						.title("Make the Sound")
						.description("Describe a sound, or choose References from your library to " +
								"blend, and click Generate. Results appear in the Generated column, newest first.")
						.target(modelGenerateButton)
						.position(WalkthroughStep.TooltipPosition.LEFT)
						.build())
				// Completion
				.addStep(WalkthroughStep.builder("complete")
						.title("You're a Generator!")
						.description("Now you know how to create audio using both methods. " +
								"Experiment with different settings to find unique sounds.")
						.build())
				.build();
	}

	/**
	 * Creates the Arranging tour.
	 *
	 * <p>This tour guides users through building arrangements and using the
	 * population optimization feature.</p>
	 *
	 * @param workspace          Reference to the Workspace, used to switch to the
	 *                           tab that hosts the arrangement controls before any
	 *                           tab-scoped target resolves
	 * @param sectionTable       Supplier for the arrangement section table
	 * @param addSectionButton   Supplier for the add section button
	 * @param addPopButton       Supplier for the "+ Pop" population button
	 * @param runCycleButton     Supplier for the run cycle button
	 * @param scoreDisplays      Supplier for the score displays
	 * @param dragExportZone     Supplier for the drag export zone
	 * @param dragExportChannels Supplier supplying all drag export channel labels
	 *                           (shown during the export step)
	 * @return The configured WalkthroughTour
	 */
	public static WalkthroughTour createArrangingTour(
			Workspace workspace,
			Supplier<javafx.scene.Node> sectionTable,
			Supplier<javafx.scene.control.Button> addSectionButton,
			Supplier<javafx.scene.control.Button> addPopButton,
			Supplier<javafx.scene.control.Button> runCycleButton,
			Supplier<javafx.scene.Node> scoreDisplays,
			Supplier<javafx.scene.Node> dragExportZone,
			Supplier<? extends java.util.List<? extends javafx.scene.Node>> dragExportChannels) {

		// Chains eight steps. Unlike the other tours, the intro step itself carries
		// area(workspace, ARRANGE), so the Arrange area is selected from the first step rather
		// than by a separate switch step. The steps then follow the section table, add-section, "+
		// Pop", run-cycle and score targets in that order. The "drag-export" step repeats the
		// Getting Started version's ID, text, TOP position and temporarilyShowAll call on the same
		// kind of channel-list supplier. Editing the export wording in one tour therefore leaves
		// the other unchanged unless both are updated.
		return WalkthroughTour.builder(TOUR_ARRANGING)
				.name("Arranging & Optimizing")
				.description("Learn how to build and optimize arrangements")
				// Intro step
				.addStep(WalkthroughStep.builder("intro")
						.title("Building Arrangements")
						.description("Arrange lets you define the structure of your arrangement " +
								"and evolve arrangements toward the pattern combinations you prefer.")
						.area(workspace, WorkspaceMode.ARRANGE)
						.position(WalkthroughStep.TooltipPosition.TOP)
						.build())
				// Section table
				.addStep(WalkthroughStep.builder("section-table")
						.title("Arrangement Sections")
						.description("Sections define the structure of your arrangement " +
								"(intro, verse, chorus, etc.). Each block in this strip is a " +
								"section, as wide as its bars; breaks are the markers between them.")
						.target(sectionTable)
						.position(WalkthroughStep.TooltipPosition.BOTTOM)
						.build())
				// Add section button
				.addStep(WalkthroughStep.builder("add-section")
						.title("Add Sections")
						.description("Enter how many bars the new section has, then click " +
								"'+ Section' to add it after the last one.")
						.target(addSectionButton)
						.position(WalkthroughStep.TooltipPosition.TOP)
						.build())
				// Population section
				.addStep(WalkthroughStep.builder("population")
						.title("Create Variations")
						.description("Add patterns to the population to create multiple " +
								"arrangement variations. Rings will evolve these to find better combinations.")
						.target(addPopButton)
						.position(WalkthroughStep.TooltipPosition.BOTTOM)
						.build())
				// Run cycle button
				.addStep(WalkthroughStep.builder("run-cycle")
						.title("Optimize")
						.description("Click 'Run Cycle' to evolve the population. " +
								"Each cycle improves the arrangements based on fitness scores.")
						.target(runCycleButton)
						.position(WalkthroughStep.TooltipPosition.RIGHT)
						.build())
				// Score displays
				.addStep(WalkthroughStep.builder("scores")
						.title("Track Progress")
						.description("Watch the scores improve as you run cycles. " +
								"Higher scores indicate better arrangements.")
						.target(scoreDisplays)
						.position(WalkthroughStep.TooltipPosition.LEFT)
						.build())
				// Drag export
				.addStep(WalkthroughStep.builder("drag-export")
						.title("Export Your Work")
						.description("Drag these labels to your DAW or file browser to export audio. " +
								"The single-letter buttons (K, D, B, etc.) export individual channels, " +
								"while 'Drag to Export' exports the full mix.")
						.target(dragExportZone)
						.temporarilyShowAll(dragExportChannels)
						.position(WalkthroughStep.TooltipPosition.TOP)
						.build())
				// Completion
				.addStep(WalkthroughStep.builder("complete")
						.title("Arrangement Master!")
						.description("You now know how to create structured arrangements " +
								"and optimize them. Run many cycles to discover unique combinations!")
						.build())
				.build();
	}
}
