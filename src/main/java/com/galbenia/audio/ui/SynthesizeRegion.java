/*
 * Holds the nodes of the Synthesize region as loaded from fxml and passes them, by setter, to a
 * CategoryController, its SourceSettingsController, and an AudioModelController. Loading injects
 * the fields, initialize ties the prompt label and name field to the group pane's visibility, and
 * the two attach overloads hand the remaining controls over. The getters expose only the few nodes
 * needed outside these controllers.
 */
package com.galbenia.audio.ui;

import com.galbenia.audio.generative.ui.AudioModelController;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.galbenia.audio.data.FileWaveDataProviderFilter;
import org.galbenia.music.notes.NoteAudioSource;
import org.galbenia.spatial.series.AudioModelOutput;

/**
 * The fxml accessor of the Synthesize region. It holds the sample, tree,
 * model, and generation controls, and hands them to the category editor and
 * the audio model controller.
 * <p>
 * When {@linkplain #groupPane} is hidden, only a prompt to select a category
 * is shown and the {@linkplain #nameField} is disabled.
 */
public class SynthesizeRegion {
	@FXML
	private VBox synthesizeBox;

	@FXML
	private Label noCategoryLabel;

	/**
	 * Its visible property is the one switch between the category editor and the no-category
	 * prompt, through the bindings made in initialize.
	 */
	@FXML
	private HBox groupPane;

	@FXML
	private VBox choicePane;

	/**
	 * This pane and filterPane go to the source settings controller, not to the category editor.
	 */
	@FXML
	private GridPane samplePane;

	@FXML
	private GridPane filterPane;

	@FXML
	private TextField nameField;

	@FXML
	private ComboBox<String> channelSelection;

	@FXML
	private CheckBox melodicBox;

	@FXML
	private ComboBox<String> minScaleSelection;

	@FXML
	private ComboBox<String> maxScaleSelection;

	@FXML
	private ComboBox<Integer> maxScaleTraversalDepthSelection;

	@FXML
	private CheckBox seedBox;

	@FXML
	private Slider biasSlider;

	/**
	 * Together with the two buttons below, passed to the category editor.
	 */
	@FXML
	private ListView<NoteAudioSource> noteSourceList;

	@FXML
	private Button addTreeSourceButton;

	@FXML
	private Button removeNotesButton;

	/**
	 * The filter controls through applyFilterButton, and the sample controls after them, all
	 * belong to the source settings controller.
	 */
	@FXML
	private ComboBox<FileWaveDataProviderFilter.FilterOn> filterOnSelection;

	@FXML
	private ComboBox<FileWaveDataProviderFilter.FilterType> filterTypeSelection;

	@FXML
	private TextField filterTextField;

	@FXML
	private Button applyFilterButton;

	@FXML
	private Label samplePitchLabel;

	@FXML
	private ComboBox<String> samplePitchSelection;

	@FXML
	private Label sampleBpmLabel;

	@FXML
	private TextField sampleBpmField;

	@FXML
	private CheckBox sampleForwardBox;

	@FXML
	private CheckBox sampleReverseBox;

	@FXML
	private CheckBox sampleSynthBox;

	@FXML
	private Label splitDurationLabel;

	@FXML
	private ComboBox<String> splitDurationSelection;

	/**
	 * The condition controls, the sample and pattern choices, the creativity choices, the duration
	 * and count sliders, the two progress bars and the output list all go to the audio model
	 * controller.
	 */
	@FXML
	private TextArea modelConditionsArea;

	@FXML
	private Pane modelConditionsListPane;

	@FXML
	private ListView<String> modelConditionsList;

	@FXML
	private Button addModelConditionButton;

	@FXML
	private Button removeModelConditionButton;

	@FXML
	private RadioButton modelSampleChoice;

	@FXML
	private RadioButton modelPatternChoice;

	@FXML
	private RadioButton lowCreativityChoice;

	@FXML
	private RadioButton mediumCreativityChoice;

	@FXML
	private RadioButton highCreativityChoice;

	@FXML
	private Slider modelDurationSlider;

	@FXML
	private Label modelDurationLabel;

	@FXML
	private Slider modelGenerateCountSlider;

	@FXML
	private Button modelGenerateButton;

	@FXML
	private ProgressBar modelGenerationProgressBar;

	@FXML
	private ProgressBar modelGenerationStepProgressBar;

	/**
	 * Only this one output column is handed to the audio model controller.
	 */
	@FXML
	private ListView<AudioModelOutput> modelPatternColumn1;

	@FXML
	private Button saveModelPatternButton;

	@FXML
	private Button removeModelPatternButton;

	@FXML
	private Button clearModelPatternsButton;

	@FXML
	public void initialize() {
		// The prompt is shown, and the name field disabled, exactly when
		// the group pane is hidden.
		noCategoryLabel.visibleProperty().bind(groupPane.visibleProperty().not());
		// Because both properties are bound, calling setVisible on the label or setDisable on the
		// field elsewhere throws; change the visibility of groupPane instead.
		nameField.disableProperty().bind(groupPane.visibleProperty().not());
	}

	/** The pane whose visibility selects the synthesizer state. */
	public HBox getGroupPane() { return groupPane; }

	/** The "select a category" prompt shown in place of the synthesizer. */
	public Label getNoCategoryLabel() { return noCategoryLabel; }

	/** The root node of this region. */
	public VBox getRoot() { return synthesizeBox; }

	/** The category name field. */
	public TextField getNameField() { return nameField; }

	/** The channel selection offered by the synthesizer. */
	public ComboBox<String> getChannelSelection() { return channelSelection; }

	/** The list of note audio sources. */
	public ListView<NoteAudioSource> getNoteSourceList() { return noteSourceList; }

	/** The text area of generation conditions supplied to the model. */
	public TextArea getModelConditionsArea() { return modelConditionsArea; }

	/** The model generation button. */
	public Button getModelGenerateButton() { return modelGenerateButton; }

	/**
	 * Initialize the category editor with nodes from the loaded region.
	 *
	 * @param editor The category editor to initialize.
	 */
	public void attach(CategoryController editor) {
		// The source settings controller is fetched once and receives the sample and filter nodes,
		// while the group and choice panes and the category fields go to the editor directly.
		SourceSettingsController sourceSettings = editor.getSourceSettings();

		editor.setGroupPane(groupPane);
		editor.setChoicePane(choicePane);

		sourceSettings.setSamplePane(samplePane);
		sourceSettings.setFilterPane(filterPane);

		editor.setNameField(nameField);
		editor.setChannelSelection(channelSelection);
		editor.setMelodicBox(melodicBox);
		editor.setMinScaleSelection(minScaleSelection);
		editor.setMaxScaleSelection(maxScaleSelection);
		editor.setMaxScaleTraversalDepthSelection(maxScaleTraversalDepthSelection);
		editor.setSeedBox(seedBox);
		editor.setBiasSlider(biasSlider);

		editor.setNoteSourceList(noteSourceList);
		editor.setAddTreeSourceButton(addTreeSourceButton);
		editor.setRemoveNotesButton(removeNotesButton);

		sourceSettings.setFilterOnSelection(filterOnSelection);
		sourceSettings.setFilterTypeSelection(filterTypeSelection);
		sourceSettings.setFilterTextField(filterTextField);
		sourceSettings.setApplyFilterButton(applyFilterButton);

		sourceSettings.setSamplePitchLabel(samplePitchLabel);
		sourceSettings.setSamplePitchSelection(samplePitchSelection);
		sourceSettings.setSampleBpmLabel(sampleBpmLabel);
		sourceSettings.setSampleBpmField(sampleBpmField);
		sourceSettings.setSampleForwardBox(sampleForwardBox);
		sourceSettings.setSampleReverseBox(sampleReverseBox);
		sourceSettings.setSampleSynthBox(sampleSynthBox);
		sourceSettings.setSplitDurationLabel(splitDurationLabel);
		sourceSettings.setSplitDurationSelection(splitDurationSelection);
	}

	/**
	 * Initialize the audio model controller with nodes from the loaded region.
	 *
	 * @param controller The audio model controller to initialize.
	 */
	public void attach(AudioModelController controller) {
		// Each setter receives the injected node as is; nothing here adds listeners or values, so
		// the controller's own setup decides the behavior.
		controller.setModelConditionsArea(modelConditionsArea);
		controller.setModelConditionsListPane(modelConditionsListPane);
		controller.setModelConditionsList(modelConditionsList);
		controller.setAddModelConditionButton(addModelConditionButton);
		controller.setRemoveModelConditionButton(removeModelConditionButton);

		controller.setModelSampleChoice(modelSampleChoice);
		controller.setModelPatternChoice(modelPatternChoice);
		controller.setLowCreativityChoice(lowCreativityChoice);
		controller.setMediumCreativityChoice(mediumCreativityChoice);
		controller.setHighCreativityChoice(highCreativityChoice);
		controller.setModelDurationSlider(modelDurationSlider);
		controller.setModelDurationLabel(modelDurationLabel);
		controller.setModelGenerateCountSlider(modelGenerateCountSlider);
		controller.setModelGenerateButton(modelGenerateButton);
		controller.setModelGenerationProgressBar(modelGenerationProgressBar);
		controller.setModelGenerationStepProgressBar(modelGenerationStepProgressBar);

		controller.setModelPatternColumn1(modelPatternColumn1);
		controller.setSaveModelPatternButton(saveModelPatternButton);
		controller.setRemoveModelPatternButton(removeModelPatternButton);
		controller.setClearModelPatternsButton(clearModelPatternsButton);
	}
}
