/*
 * Backs a JavaFX panel that shows hardware compile and operation counts, a generation rate, a
 * profile summary, and timing and memory charts refreshed every minute. It also holds settings for
 * sample rate, hardware driver, experimental features, the default and eight per-channel output
 * devices, the MIDI input and base note, and an optional Composer server. FXML calls initialize
 * first, which builds the charts and attaches the listeners that persist selections. start must
 * come next: it installs the profiling timing listener, restores saved selections, opens MIDI and
 * schedules update. Output device choices pass between combo box labels and the persisted form
 * through displayToPersistValue and persistedValueToDisplay. MIDI events reach an external
 * listener and a note-name bridge through a single open connection.
 */
package com.galbenia.ui.optimize;

import com.galbenia.audio.mcp.ComposerServerManager;
import com.galbenia.audio.mcp.ComposerServerPort;
import com.galbenia.config.AudioProperties;
import com.galbenia.config.ExperimentalFeatures;
import com.galbenia.config.HardwareProperties;
import com.galbenia.config.MidiProperties;
import com.galbenia.config.OutputDeviceProperties;
import com.galbenia.config.PersistentProperties;
import com.galbenia.ui.Chart;
import com.galbenia.ui.DistributionMetricSeries;
import com.galbenia.ui.FXController;

import io.galbenia.profile.OperationProfile;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;

import javax.sound.midi.MidiDevice;

import org.galbenia.audio.line.AudioDeviceInfo;
import org.galbenia.audio.line.AudioDeviceManager;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.audio.midi.MidiDeviceManager;
import org.galbenia.audio.midi.MidiInputConnection;
import org.galbenia.audio.midi.MidiInputListener;
import org.galbenia.audio.midi.MidiNotes;
import org.galbenia.hardware.HardwareOperator;
import org.galbenia.hardware.cl.CLMemoryProvider;
import org.galbenia.hardware.metal.MTLBuffer;
import org.galbenia.hardware.metal.MetalMemoryProvider;
import org.galbenia.io.SystemUtils;
import org.galbenia.nio.NativeMemoryProvider;
import org.galbenia.optimize.HealthCallable;
import org.galbenia.studio.health.StableDurationHealthComputation;

public class PerformanceMonitorController implements FXController {
	private static final String NONE = "None";
	private static final String SYSTEM_DEFAULT = "System Default";
	/**
	 * A LinkedHashMap keeps insertion order, so the combo box lists C1 to C4 in ascending order;
	 * values are MIDI note numbers 12 apart per octave, and C2 (36) is the fallback used
	 * elsewhere.
	 */
	private static final Map<String, Integer> BASE_NOTE_MAP = new LinkedHashMap<>();
	static {
		BASE_NOTE_MAP.put("C1", 24);
		BASE_NOTE_MAP.put("C2", 36);
		BASE_NOTE_MAP.put("C3", 48);
		BASE_NOTE_MAP.put("C4", 60);
	}
	/**
	 * Static, so one single-thread pool is shared by every instance; it only drives update, which
	 * hands its UI work to the FX thread.
	 */
	private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	@FXML
	private AnchorPane top;

	@FXML
	private FlowPane graphPane;

	@FXML
	private FlowPane memoryGraphPane;

	@FXML
	private Label totalCompileLabel;

	@FXML
	private Label gpuCompileLabel;

	@FXML
	private Label cpuCompileLabel;

	@FXML
	private Label totalOpsLabel;

	@FXML
	private Label gpuOpsLabel;

	@FXML
	private Label cpuOpsLabel;

	@FXML
	private Label generationRateLabel;

	@FXML
	private TextArea logText;

	@FXML
	private TextArea monitorText;

	@FXML
	private ComboBox<Integer> sampleRateSelection;

	@FXML
	private CheckBox gpuCheckBox;

	@FXML
	private CheckBox experimentalFeaturesCheckBox;

	@FXML
	private Accordion settingsAccordion;

	@FXML
	private TitledPane composerServerPane;

	@FXML
	private CheckBox composerServerCheckBox;

	@FXML
	private TextField composerServerPortField;

	@FXML
	private TextField composerServerEndpointField;

	@FXML
	private Button copyComposerServerEndpointButton;

	@FXML
	private Label composerServerStatusLabel;

	@FXML
	private ComboBox<String> midiInputSelection;

	@FXML
	private ComboBox<String> midiBaseNoteSelection;

	@FXML
	private Button resetAudioOutputButton;

	public Button getResetAudioOutputButton() { return resetAudioOutputButton; }

	@FXML
	private Button applyDeviceSettingsButton;

	public Button getApplyDeviceSettingsButton() { return applyDeviceSettingsButton; }

	@FXML
	private ComboBox<String> defaultDeviceSelection;

	@FXML
	private ComboBox<String> ch1DeviceSelection;

	@FXML
	private ComboBox<String> ch2DeviceSelection;

	@FXML
	private ComboBox<String> ch3DeviceSelection;

	@FXML
	private ComboBox<String> ch4DeviceSelection;

	@FXML
	private ComboBox<String> ch5DeviceSelection;

	@FXML
	private ComboBox<String> ch6DeviceSelection;

	@FXML
	private ComboBox<String> ch7DeviceSelection;

	@FXML
	private ComboBox<String> ch8DeviceSelection;

	private Chart timingChart;
	private Chart memoryChart;

	/**
	 * Pattern "##0.0##" always shows at least one integer digit and one fraction digit, and at
	 * most three fraction digits, e.g. 0.5 gives "0.5" and 12.34567 gives "12.346".
	 */
	private DecimalFormat format;
	/**
	 * Created in start; update and updateTable read it, so start must run before the first
	 * scheduled update.
	 */
	private OperationProfile profile;
	private MidiDeviceManager midiDeviceManager;
	/**
	 * At most one input is open at a time; connectMidiDevice closes the previous one before
	 * opening another.
	 */
	private MidiInputConnection midiConnection;
	/**
	 * External listener kept across reconnects so that a newly opened connection can re-attach it.
	 */
	private MidiInputListener midiListener;
	private java.util.function.IntConsumer baseNoteChangeListener;
	private java.util.function.Consumer<String> noteActivityListener;
	/**
	 * Filled by initMidi with unique display names and read by connectMidiDevice to find the
	 * device for a chosen name.
	 */
	private Map<String, MidiDevice.Info> deviceDisplayMap;
	private ComposerServerManager composerServer;
	/**
	 * True only while showComposerState writes to the controls, so the checkbox listener can tell
	 * those writes from user clicks.
	 */
	private boolean syncingComposerControls;

	public PerformanceMonitorController() {
		this.format = new DecimalFormat("##0.0##");
		this.deviceDisplayMap = new HashMap<>();
	}

	@Override
	public Pane getTop() {
		return top;
	}

	@FXML
	public void initialize() {
		this.timingChart = new Chart("Average Duration Over Time", "Interval (10-minute blocks)", "Average Duration (seconds)");
		this.memoryChart = new Chart("Memory Reservations Over Time", "Interval (10-minute blocks)", "Megabytes");

		graphPane.getChildren().add(this.timingChart.getChart());
		memoryGraphPane.getChildren().add(this.memoryChart.getChart());

		sampleRateSelection.getItems().addAll(8000, 11025, 16000, 22050, 32000, 44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000);
		// Every selection is persisted right away, including the programmatic select made in
		// start.
		sampleRateSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
				PersistentProperties.setProperty(AudioProperties.AR_AUDIO_SAMPLE_RATE, newValue.toString()));

		// A checked box stores "*" and an unchecked one "native"; start reads this back, treating
		// any value other than "native" as checked.
		gpuCheckBox.selectedProperty().addListener((observable, oldValue, newValue) ->
			PersistentProperties.setProperty(HardwareProperties.AR_HARDWARE_DRIVER, newValue ? "*" : "native"));

		// The box is set before its listener is added, so this initial sync does not call
		// setEnabled again.
		experimentalFeaturesCheckBox.setSelected(ExperimentalFeatures.isEnabled());
		experimentalFeaturesCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> ExperimentalFeatures.setEnabled(newValue));

		// Stays disabled until setComposerServer receives a server that is offered.
		composerServerPane.setDisable(true);

		midiBaseNoteSelection.getItems().addAll(BASE_NOTE_MAP.keySet());

		// Selections can become null when items are cleared, and those changes are ignored. A real
		// choice is persisted and then connected, so the restore step in initMidi also opens the
		// saved device.
		midiInputSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null) return;
			PersistentProperties.setProperty(MidiProperties.AR_MIDI_INPUT_DEVICE, newValue);
			connectMidiDevice(newValue);
		});

		// The name is persisted and then turned into a note number for the listener, e.g. "C3"
		// sends 48; names not in the map are persisted but not sent.
		midiBaseNoteSelection.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null) return;
			PersistentProperties.setProperty(MidiProperties.AR_MIDI_BASE_NOTE, newValue);
			if (baseNoteChangeListener != null) {
				Integer noteNumber = BASE_NOTE_MAP.get(newValue);
				if (noteNumber != null) {
					baseNoteChangeListener.accept(noteNumber);
				}
			}
		});
	}

	/**
	 * Wires the Composer server controls to the given manager. When no server
	 * is given, or it is not offered, the pane is removed from the accordion.
	 */
	public void setComposerServer(ComposerServerManager server) {
		if (server == null || !server.isOffered()) {
			settingsAccordion.getPanes().remove(composerServerPane);
			return;
		}

		// Must be assigned before showComposerState, which reads this field.
		this.composerServer = server;
		composerServerPane.setDisable(false);
		composerServerPortField.setText(server.getPort().toString());
		showComposerState();

		// Synchronising the display with the state of the server must not itself
		// start or stop the server, which is what syncingComposerControls guards against.
		composerServerCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (syncingComposerControls) return;

			// Checking enables the server with the parsed port; an invalid port leaves it stopped
			// and the sync that follows unchecks the box again.
			if (newValue) {
				applyComposerPort(composerServer::enable);
			} else {
				composerServer.disable();
				showComposerState();
			}
		});

		// Pressing Enter and leaving the field both only change the port through setPort; neither
		// starts the server.
		composerServerPortField.setOnAction(event ->
				applyComposerPort(composerServer::setPort));
		composerServerPortField.focusedProperty().addListener((observable, wasFocused, focused) -> {
			if (!focused) applyComposerPort(composerServer::setPort);
		});

		// Copies the endpoint text exactly as shown, which showComposerState keeps matched to the
		// server.
		copyComposerServerEndpointButton.setOnAction(event -> {
			ClipboardContent content = new ClipboardContent();
			content.putString(composerServerEndpointField.getText());
			Clipboard.getSystemClipboard().setContent(content);
		});
	}

	/**
	 * Parses the port field and applies the action only if the port is valid.
	 * The controls are then synchronised with the server, and an invalid value
	 * is reported in the status label.
	 */
	private void applyComposerPort(Consumer<ComposerServerPort> action) {
		// An empty Optional marks a value that did not parse, and in that case the action is
		// skipped.
		Optional<ComposerServerPort> port = ComposerServerPort.parse(composerServerPortField.getText());
		port.ifPresent(action);

		// The sync runs before the error is written, because it sets the status label to the
		// server's own status and would otherwise overwrite the message.
		showComposerState();
		if (port.isEmpty()) {
			composerServerStatusLabel.setText("The port must be a number from 1 to 65535.");
		}
	}

	/** Synchronises every control in the pane with the state of the server. */
	private void showComposerState() {
		// The finally block clears the flag even if a server call throws, so later user clicks
		// still reach the listener.
		syncingComposerControls = true;
		try {
			composerServerCheckBox.setSelected(composerServer.isRunning());
			composerServerEndpointField.setText(composerServer.getEndpoint());
			composerServerStatusLabel.setText(composerServer.getStatus());
		} finally {
			syncingComposerControls = false;
		}
	}

	public void start() {
		// The timing listener is a static global, so a second start, from this or another
		// controller, throws instead of replacing the first profile.
		if (HardwareOperator.timingListener != null) throw new IllegalArgumentException();

		this.profile = new OperationProfile();
		HardwareOperator.timingListener = profile.getTimingListener();

		// The sample rate is read through SystemUtils, falling back to OutputLine.sampleRate;
		// selecting it also fires the persisting listener.
		sampleRateSelection.getSelectionModel().select(SystemUtils.getInt(AudioProperties.AR_AUDIO_SAMPLE_RATE.name()).orElse(OutputLine.sampleRate));
		gpuCheckBox.setSelected(!PersistentProperties.getProperty(HardwareProperties.AR_HARDWARE_DRIVER).equals("native"));

		// Devices and MIDI are restored only now, after FXML has injected every control and
		// initialize has attached its listeners.
		initOutputDevices();
		initMidi();
		// The first refresh comes 60 seconds after start and then every 60 seconds on the shared
		// executor.
		executor.scheduleAtFixedRate(this::update,  60l, 60l, TimeUnit.SECONDS);

		// Console text arrives on other threads, so each append is posted to the FX thread.
		HealthCallable.console.addListener(text -> Platform.runLater(() -> logText.appendText(text)));
	}

	private void initOutputDevices() {
		List<AudioDeviceInfo> devices = AudioDeviceManager.getOutputDevices();
		List<String> displayItems = buildDeviceDisplayItems(devices);

		// Populate all combo boxes
		ComboBox<String>[] channelBoxes = getChannelDeviceBoxes();
		// Slot 0 holds the default-device box and slots 1 to 8 hold channels 1 to 8, so one loop
		// fills them all.
		ComboBox<String>[] allBoxes = new ComboBox[channelBoxes.length + 1];
		allBoxes[0] = defaultDeviceSelection;
		System.arraycopy(channelBoxes, 0, allBoxes, 1, channelBoxes.length);

		for (ComboBox<String> box : allBoxes) {
			// Clearing first keeps entries from being duplicated if the list is rebuilt.
			box.getItems().clear();
			box.getItems().addAll(displayItems);
		}

		// Restore saved default device
		String savedDefault = PersistentProperties.getProperty(OutputDeviceProperties.AR_OUTPUT_DEVICE);
		// Saved choices are restored before the save listeners are attached below, so restoring
		// does not write values back.
		selectDeviceOrDefault(defaultDeviceSelection, persistedValueToDisplay(savedDefault));

		// Restore saved per-channel devices
		for (int i = 0; i < 8; i++) {
			String saved = PersistentProperties.getProperty(OutputDeviceProperties.forChannel(i + 1));
			selectDeviceOrDefault(channelBoxes[i], persistedValueToDisplay(saved));
		}

		// Save on change
		defaultDeviceSelection.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
			if (newVal == null) return;
			PersistentProperties.setProperty(OutputDeviceProperties.AR_OUTPUT_DEVICE, displayToPersistValue(newVal));
		});

		for (int i = 0; i < 8; i++) {
			// Copied to a final local so each listener keeps its own channel number.
			final int channel = i + 1;
			channelBoxes[i].getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
				if (newVal == null) return;
				PersistentProperties.setProperty(OutputDeviceProperties.forChannel(channel), displayToPersistValue(newVal));
			});
		}
	}

	/**
	 * Builds display items for all device combo boxes. Multi-channel devices
	 * expand into one entry per output pair. Regular devices use their plain name.
	 */
	private List<String> buildDeviceDisplayItems(List<AudioDeviceInfo> devices) {
		List<String> items = new ArrayList<>();
		// SYSTEM_DEFAULT is always the first entry and is stored as an empty string.
		items.add(SYSTEM_DEFAULT);

		for (AudioDeviceInfo device : devices) {
			if (device.isMultiChannel()) {
				// A multi-channel device with three output pairs gives three entries, numbered 1
				// to 3.
				for (int p = 0; p < device.getOutputPairCount(); p++) {
					items.add(OutputDeviceProperties.formatPairLabel(device.name(), p + 1));
				}
			} else {
				items.add(device.name());
			}
		}

		return items;
	}

	/**
	 * Converts a human-readable display value from a combo box to the
	 * normalized persistence format.
	 */
	private String displayToPersistValue(String display) {
		// Null and SYSTEM_DEFAULT both persist as "", which persistedValueToDisplay turns back
		// into SYSTEM_DEFAULT.
		if (display == null || SYSTEM_DEFAULT.equals(display)) return "";

		// Check if it's a per-pair label: "DeviceName / L-R"
		int slashIdx = display.indexOf(" / ");
		if (slashIdx > 0) {
			String deviceName = display.substring(0, slashIdx);
			String pairLabel = display.substring(slashIdx + 3);
			int dashIdx = pairLabel.indexOf('-');
			if (dashIdx > 0) {
				// The number before the dash is the left channel, e.g. a "3-4" label gives leftCh
				// 3 and pairIndex (3 + 1) / 2 = 2.
				int leftCh = Integer.parseInt(pairLabel.substring(0, dashIdx));
				int pairIndex = (leftCh + 1) / 2; // channel 1-2 → pair 1, channel 3-4 → pair 2
				return OutputDeviceProperties.formatValue(deviceName, pairIndex);
			}
			// A slash with no dash after it is kept unchanged, just as a plain device name is.
			return display;
		}

		// Regular device name
		return display;
	}

	/**
	 * Converts a persisted value to the human-readable display value for combo boxes.
	 */
	private String persistedValueToDisplay(String persisted) {
		// Empty means the system default, matching what displayToPersistValue stores for it.
		if (persisted == null || persisted.isEmpty()) return SYSTEM_DEFAULT;

		String deviceName = OutputDeviceProperties.parseDeviceName(persisted);
		int pair = OutputDeviceProperties.parseOutputPair(persisted);

		if (deviceName == null) return SYSTEM_DEFAULT;

		// Only a device that is present now and multi-channel gets a pair label; otherwise the
		// bare name is returned, and selectDeviceOrDefault falls back if that name is not listed.
		AudioDeviceInfo device = AudioDeviceManager.findByName(deviceName);
		if (device != null && device.isMultiChannel()) {
			return OutputDeviceProperties.formatPairLabel(deviceName, pair);
		}

		// Non-multichannel device: return just the device name
		return deviceName;
	}

	private ComboBox<String>[] getChannelDeviceBoxes() {
		return new ComboBox[] {
			ch1DeviceSelection, ch2DeviceSelection, ch3DeviceSelection, ch4DeviceSelection,
			ch5DeviceSelection, ch6DeviceSelection, ch7DeviceSelection, ch8DeviceSelection
		};
	}

	private void selectDeviceOrDefault(ComboBox<String> box, String deviceName) {
		// A saved device missing from the current list, e.g. one that was unplugged, falls back to
		// SYSTEM_DEFAULT.
		if (deviceName != null && !deviceName.isEmpty() && box.getItems().contains(deviceName)) {
			box.getSelectionModel().select(deviceName);
		} else {
			box.getSelectionModel().select(SYSTEM_DEFAULT);
		}
	}

	private void initMidi() {
		// A new manager is made on each call, and later openInput calls go through it.
		midiDeviceManager = new MidiDeviceManager();
		List<MidiDevice.Info> inputs = midiDeviceManager.getAvailableInputDevices();

		// Map and items are cleared together so the display names and their lookup entries always
		// match.
		deviceDisplayMap.clear();
		midiInputSelection.getItems().clear();
		midiInputSelection.getItems().add(NONE);

		for (MidiDevice.Info info : inputs) {
			String displayName = buildDisplayName(info);
			// Disambiguate duplicates by appending " #N"
			if (deviceDisplayMap.containsKey(displayName)) {
				// Repeated names get the first free suffix, e.g. three inputs named "Keys" become
				// "Keys", "Keys #2" and "Keys #3".
				int suffix = 2;
				while (deviceDisplayMap.containsKey(displayName + " #" + suffix)) {
					suffix++;
				}
				displayName = displayName + " #" + suffix;
			}
			deviceDisplayMap.put(displayName, info);
			midiInputSelection.getItems().add(displayName);
		}

		// Restore saved input device
		String savedDevice = PersistentProperties.getProperty(MidiProperties.AR_MIDI_INPUT_DEVICE);
		// Selecting fires the input listener, which persists the choice and connects; NONE
		// persists as well but opens nothing.
		if (savedDevice != null && midiInputSelection.getItems().contains(savedDevice)) {
			midiInputSelection.getSelectionModel().select(savedDevice);
		} else {
			midiInputSelection.getSelectionModel().select(NONE);
		}

		// Restore saved base note
		String savedBaseNote = PersistentProperties.getProperty(MidiProperties.AR_MIDI_BASE_NOTE);
		if (savedBaseNote != null && BASE_NOTE_MAP.containsKey(savedBaseNote)) {
			midiBaseNoteSelection.getSelectionModel().select(savedBaseNote);
		} else {
			// Without a valid saved note, C2 (36) is selected, and the listener persists it.
			midiBaseNoteSelection.getSelectionModel().select("C2");
		}
	}

	private static String buildDisplayName(MidiDevice.Info info) {
		String name = info.getName();
		String vendor = info.getVendor();
		// The vendor is added only when it is present and not "Unknown vendor", e.g. name "Keys"
		// with vendor "V" gives "Keys (V)".
		if (vendor != null && !vendor.isEmpty() && !vendor.equals("Unknown vendor")) {
			return name + " (" + vendor + ")";
		}
		return name;
	}

	private void connectMidiDevice(String displayName) {
		// Close existing connection
		if (midiConnection != null) {
			// The external listener is detached before closing so it is not left registered on a
			// closed connection.
			if (midiListener != null) {
				midiConnection.removeListener(midiListener);
			}
			midiConnection.close();
			midiConnection = null;
		}

		// NONE leaves no connection open.
		if (NONE.equals(displayName)) return;

		try {
			MidiDevice.Info info = deviceDisplayMap.get(displayName);
			// A name missing from deviceDisplayMap leaves no connection open.
			if (info == null) return;

			// If openInput throws, midiConnection stays null because the assignment never happens.
			midiConnection = midiDeviceManager.openInput(info);

			// The external listener is attached first and the note-name bridge second, on every
			// new connection.
			if (midiListener != null) {
				midiConnection.addListener(midiListener);
			}
			midiConnection.addListener(noteActivityBridge);
		} catch (Exception e) {
			warn("Failed to connect MIDI device '" + displayName + "'", e);
		}
	}

	/**
	 * The bridge reads noteActivityListener on each note-on, so a listener set later takes effect
	 * without reconnecting; it turns note numbers into pitch names with MidiNotes.noteName.
	 */
	private final MidiInputListener noteActivityBridge = new MidiInputListener() {
		@Override
		public void noteOn(int channel, int note, int velocity) {
			if (noteActivityListener != null) {
				noteActivityListener.accept(MidiNotes.noteName(note));
			}
		}
	};

	/**
	 * Registers a listener for MIDI note-on activity.
	 * The listener receives the pitch name of each note.
	 */
	public void setNoteActivityListener(java.util.function.Consumer<String> listener) {
		this.noteActivityListener = listener;
	}

	/**
	 * Replaces the MIDI input listener.
	 */
	public void setMidiListener(MidiInputListener listener) {
		// The old listener is removed from the open connection before the swap. The new one is
		// attached now if a connection is open, and otherwise at the next connectMidiDevice;
		// passing null only removes.
		if (midiConnection != null && midiListener != null) {
			midiConnection.removeListener(midiListener);
		}
		this.midiListener = listener;
		if (midiConnection != null && listener != null) {
			midiConnection.addListener(listener);
		}
	}

	/**
	 * Registers a listener that is called when the base note selection changes.
	 */
	public void setBaseNoteChangeListener(java.util.function.IntConsumer listener) {
		// Only later selection changes call it; read the current value with getMidiBaseNote.
		this.baseNoteChangeListener = listener;
	}

	/**
	 * Returns the currently selected base MIDI note number.
	 */
	public int getMidiBaseNote() {
		String selected = midiBaseNoteSelection.getSelectionModel().getSelectedItem();
		if (selected != null && BASE_NOTE_MAP.containsKey(selected)) {
			return BASE_NOTE_MAP.get(selected);
		}
		// Returns 36, matching the C2 default chosen in initMidi, when nothing valid is selected.
		return 36;
	}

	protected void update() {
		// update runs on the executor thread, so all label and chart work is posted to the FX
		// thread.
		Platform.runLater(() -> {
			// Totals are the sums of the static CPU and GPU counters read at the moment of
			// refresh.
			this.totalCompileLabel.setText(String.valueOf(HardwareOperator.cpuCompileCount + HardwareOperator.gpuCompileCount));
			this.cpuCompileLabel.setText(String.valueOf(HardwareOperator.cpuCompileCount));
			this.gpuCompileLabel.setText(String.valueOf(HardwareOperator.gpuCompileCount));

			this.totalOpsLabel.setText(String.valueOf(HardwareOperator.cpuOpCount + HardwareOperator.gpuOpCount));
			this.cpuOpsLabel.setText(String.valueOf(HardwareOperator.cpuOpCount));
			this.gpuOpsLabel.setText(String.valueOf(HardwareOperator.gpuOpCount));

			this.generationRateLabel.setText(format.format(StableDurationHealthComputation.getGenerationTimePerSecond()));

			// Uses the profile created in start.
			this.monitorText.setText(profile.summary());

			updateTable();
		});
	}

	protected void updateTable() {
		// Series are built fresh from the current metrics on each refresh.
		DistributionMetricSeries allOperations = DistributionMetricSeries.of("All Operations", profile.getMetric());
		DistributionMetricSeries nativeIO = DistributionMetricSeries.of("Native IO", NativeMemoryProvider.ioTime);
		DistributionMetricSeries metalIO = DistributionMetricSeries.of("Metal IO", MTLBuffer.ioTime);
		DistributionMetricSeries.of("CL IO", CLMemoryProvider.ioTime);

		DistributionMetricSeries nativeAllocations = DistributionMetricSeries.of("Native Allocations", NativeMemoryProvider.allocationSizes);
		DistributionMetricSeries nativeDeallocations = DistributionMetricSeries.of("Native Deallocations", NativeMemoryProvider.deallocationSizes);
		DistributionMetricSeries mtlAllocations = DistributionMetricSeries.of("MTL Allocations", MetalMemoryProvider.allocationSizes);
		DistributionMetricSeries mtlDeallocations = DistributionMetricSeries.of("MTL Deallocations", MetalMemoryProvider.deallocationSizes);
		DistributionMetricSeries.of("CL Allocations", CLMemoryProvider.allocationSizes);
		DistributionMetricSeries.of("CL Deallocations", CLMemoryProvider.deallocationSizes);

		// Each chart is cleared and refilled so a refresh replaces its series instead of adding to
		// them, and the axes are adjusted only after all series are added.
		this.timingChart.clear();
		timingChart.add(allOperations);
		timingChart.add(nativeIO);
		timingChart.add(metalIO);
		timingChart.adjustAxes();

		// The memory chart shows native and Metal allocation and deallocation sizes, with its axes
		// rescaled after the four series are added.
		this.memoryChart.clear();
		memoryChart.add(nativeAllocations);
		memoryChart.add(nativeDeallocations);
		memoryChart.add(mtlAllocations);
		memoryChart.add(mtlDeallocations);
		memoryChart.adjustAxes();
	}
}
