/*
 * Backs a JavaFX view that monitors performance and holds audio, driver and MIDI settings. FXML
 * injects the controls; initialize builds two charts and wires selection listeners that write each
 * change to PersistentProperties. start then installs a timing profile, restores the saved sample
 * rate, driver, output devices and MIDI input, and schedules a refresh every 60 seconds. The
 * refresh copies static HardwareOperator counters and profile metrics into labels and charts on
 * the FX thread. start must follow initialize and can succeed only once per process, since it
 * refuses to run when a timing listener is already installed.
 */
package com.galbenia.ui.optimize;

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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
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
	 * LinkedHashMap keeps insertion order, so the base-note combo lists C1 to C4 in ascending
	 * order; the note numbers are 12 apart, one octave each.
	 */
	private static final Map<String, Integer> BASE_NOTE_MAP = new LinkedHashMap<>();

	static {
		BASE_NOTE_MAP.put("C1", 24);
		BASE_NOTE_MAP.put("C2", 36);
		BASE_NOTE_MAP.put("C3", 48);
		BASE_NOTE_MAP.put("C4", 60);
	}

	/**
	 * This static single-thread scheduler is shared by every instance; update runs on it and
	 * passes all UI work to Platform.runLater.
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
	private ComboBox<String> midiInputSelection;

	@FXML
	private ComboBox<String> midiBaseNoteSelection;

	@FXML
	private Button resetAudioOutputButton;

	@FXML
	private Button applyDeviceSettingsButton;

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

	private Chart timingChart, memoryChart;

	private DecimalFormat format;

	private OperationProfile profile;

	private MidiDeviceManager midiDeviceManager;
	private MidiInputConnection midiConnection;
	private MidiInputListener midiListener;
	private IntConsumer baseNoteChangeListener;
	private Consumer<String> noteActivityListener;
	/**
	 * Maps each de-duplicated combo label back to its MidiDevice.Info; initMidi rebuilds it and
	 * connectMidiDevice reads it.
	 */
	private Map<String, MidiDevice.Info> deviceDisplayMap;

	public Button getResetAudioOutputButton() { return resetAudioOutputButton; }

	public Button getApplyDeviceSettingsButton() { return applyDeviceSettingsButton; }

	public PerformanceMonitorController() {
		// The pattern gives at least one integer digit and up to three fraction digits, e.g. 0.5
		// becomes "0.5" and 1.23456 becomes "1.235".
		this.format = new DecimalFormat("##0.0##");
		this.deviceDisplayMap = new HashMap<>();
	}

	@Override
	public Pane getTop() {
		return top;
	}

	@FXML
	public void initialize() {
		timingChart = new Chart("Average Duration Over Time",
				"Interval (10-minute blocks)",
				"Average Duration (seconds)");
		memoryChart = new Chart("Memory Reservations Over Time",
				"Interval (10-minute blocks)",
				"Megabytes");

		graphPane.getChildren().add(timingChart.getChart());
		memoryGraphPane.getChildren().add(memoryChart.getChart());

		sampleRateSelection.getItems().addAll(8000, 11025, 16000,
											22050, 32000, 44100, 48000, 88200,
											96000, 176400, 192000, 352800, 384000);
		// Every selection is persisted at once, so the select call in start also rewrites the
		// stored sample rate.
		sampleRateSelection.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) ->
					PersistentProperties.setProperty(AudioProperties.AR_AUDIO_SAMPLE_RATE, newValue.toString()));

		// Checked stores "*" and unchecked stores "native"; start compares the stored value
		// against "native", so any other value shows as checked.
		gpuCheckBox.selectedProperty()
				.addListener((observable, oldValue, newValue) ->
					PersistentProperties.setProperty(HardwareProperties.AR_HARDWARE_DRIVER, newValue ? "*" : "native"));

		// The box is set before the listener is attached, so restoring the current state does not
		// call setEnabled.
		experimentalFeaturesCheckBox.setSelected(ExperimentalFeatures.isEnabled());
		experimentalFeaturesCheckBox.selectedProperty()
				.addListener((observable, oldValue, newValue) -> ExperimentalFeatures.setEnabled(newValue));

		midiBaseNoteSelection.getItems().addAll(BASE_NOTE_MAP.keySet());

		midiInputSelection.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					// Clearing the items in initMidi can report a null selection, which is ignored
					// here; a real choice is persisted and reconnected, and choosing None just
					// closes the current connection.
					if (newValue == null) return;
					PersistentProperties.setProperty(
							MidiProperties.AR_MIDI_INPUT_DEVICE, newValue);
					connectMidiDevice(newValue);
				});

		midiBaseNoteSelection.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					if (newValue == null) return;
					PersistentProperties.setProperty(
							MidiProperties.AR_MIDI_BASE_NOTE, newValue);
					// A listener is notified only when one has been set; choosing "C3", for
					// example, passes 48.
					if (baseNoteChangeListener != null) {
						Integer noteNumber = BASE_NOTE_MAP.get(newValue);
						if (noteNumber != null) {
							baseNoteChangeListener.accept(noteNumber);
						}
					}
				});
	}

	public void start() {
		// timingListener is a static field on HardwareOperator, so a second start, or any listener
		// already installed, throws instead of replacing it.
		if (HardwareOperator.timingListener != null) {
			throw new IllegalArgumentException();
		}

		profile = new OperationProfile();
		HardwareOperator.timingListener = profile.getTimingListener();

		// Uses the system property if present, otherwise OutputLine.sampleRate.
		sampleRateSelection.getSelectionModel().select(
				SystemUtils.getInt(AudioProperties.AR_AUDIO_SAMPLE_RATE.name()).orElse(OutputLine.sampleRate));

		gpuCheckBox.setSelected(!PersistentProperties.getProperty(HardwareProperties.AR_HARDWARE_DRIVER)
				.equals("native"));
		initOutputDevices();
		initMidi();

		// The first refresh comes after 60 seconds, so the labels and charts stay empty until
		// then.
		executor.scheduleAtFixedRate(this::update, 60, 60, TimeUnit.SECONDS);
		// Console text can arrive off the FX thread, so each append is queued with runLater.
		HealthCallable.console.addListener(text -> Platform.runLater(() -> logText.appendText(text)));
	}

	private void initOutputDevices() {
		List<AudioDeviceInfo> devices = AudioDeviceManager.getOutputDevices();
		List<String> displayItems = buildDeviceDisplayItems(devices);

		// allBoxes holds the default box first, then the eight channel boxes; all of them get the
		// same item list.
		ComboBox<String>[] channelBoxes = getChannelDeviceBoxes();
		@SuppressWarnings("unchecked")
		ComboBox<String>[] allBoxes = new ComboBox[1 + channelBoxes.length];
		allBoxes[0] = defaultDeviceSelection;
		System.arraycopy(channelBoxes, 0, allBoxes, 1, channelBoxes.length);

		for (ComboBox<String> box : allBoxes) {
			// Clearing first keeps repeated calls from duplicating entries.
			box.getItems().clear();
			box.getItems().addAll(displayItems);
		}

		String savedDefault = PersistentProperties.getProperty(OutputDeviceProperties.AR_OUTPUT_DEVICE);
		// Selections are restored before the listeners below are attached, so restoring does not
		// write back to the properties.
		selectDeviceOrDefault(defaultDeviceSelection, persistedValueToDisplay(savedDefault));

		// Box index i is channel i + 1, so the bound of 8 matches the array built by
		// getChannelDeviceBoxes.
		for (int i = 0; i < 8; i++) {
			String saved = PersistentProperties.getProperty(
					OutputDeviceProperties.forChannel(i + 1));
			selectDeviceOrDefault(channelBoxes[i], persistedValueToDisplay(saved));
		}

		defaultDeviceSelection.getSelectionModel().selectedItemProperty()
				.addListener((obs, oldVal, newVal) -> {
					if (newVal == null) return;
					PersistentProperties.setProperty(
							OutputDeviceProperties.AR_OUTPUT_DEVICE,
							displayToPersistValue(newVal));
				});

		for (int i = 0; i < 8; i++) {
			// channel is copied into a local so each listener lambda captures its own channel
			// number.
			int channel = i + 1;
			channelBoxes[i].getSelectionModel().selectedItemProperty()
					.addListener((obs, oldVal, newVal) -> {
						if (newVal == null) return;
						PersistentProperties.setProperty(
								OutputDeviceProperties.forChannel(channel),
								displayToPersistValue(newVal));
					});
		}
	}

	/**
	 * Lists System Default first, then one entry per plain device, or one entry per output pair
	 * for a multi-channel device, with pairs numbered from 1; a device with three pairs adds three
	 * labels.
	 */
	private List<String> buildDeviceDisplayItems(List<AudioDeviceInfo> devices) {
		List<String> items = new ArrayList<>();
		items.add(SYSTEM_DEFAULT);
		for (AudioDeviceInfo device : devices) {
			if (device.isMultiChannel()) {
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
	 * For a label of the form name / L-R, the left channel gives the pair index (L + 1) / 2, so "X
	 * / 3-4" gives pair 2. System Default or null becomes "", and a label without that form is
	 * stored unchanged. A non-numeric L makes parseInt throw NumberFormatException.
	 */
	private String displayToPersistValue(String display) {
		if (display == null || SYSTEM_DEFAULT.equals(display)) return "";

		int slashIdx = display.indexOf(" / ");
		if (slashIdx > 0) {
			String deviceName = display.substring(0, slashIdx);
			String pairLabel = display.substring(slashIdx + 3);
			int dashIdx = pairLabel.indexOf('-');
			if (dashIdx > 0) {
				int leftCh = Integer.parseInt(pairLabel.substring(0, dashIdx));
				int pairIndex = (leftCh + 1) / 2;
				return OutputDeviceProperties.formatValue(deviceName, pairIndex);
			}
		}

		return display;
	}

	/**
	 * Null, empty or unparsable values map to System Default. A device found now as multi-channel
	 * gets its pair label rebuilt; otherwise the bare name is returned, and selectDeviceOrDefault
	 * falls back to System Default when that name is not in the list.
	 */
	private String persistedValueToDisplay(String persisted) {
		if (persisted == null || persisted.isEmpty()) return SYSTEM_DEFAULT;

		String deviceName = OutputDeviceProperties.parseDeviceName(persisted);
		int pair = OutputDeviceProperties.parseOutputPair(persisted);

		if (deviceName == null) return SYSTEM_DEFAULT;

		AudioDeviceInfo device = AudioDeviceManager.findByName(deviceName);
		if (device != null && device.isMultiChannel()) {
			return OutputDeviceProperties.formatPairLabel(deviceName, pair);
		}

		return deviceName;
	}

	@SuppressWarnings("unchecked")
	private ComboBox<String>[] getChannelDeviceBoxes() {
		return new ComboBox[]{
			ch1DeviceSelection, ch2DeviceSelection, ch3DeviceSelection, ch4DeviceSelection,
			ch5DeviceSelection, ch6DeviceSelection, ch7DeviceSelection, ch8DeviceSelection
		};
	}

	/**
	 * Null, empty and unlisted names all select System Default, so every box ends up with a
	 * selection.
	 */
	private void selectDeviceOrDefault(ComboBox<String> box, String deviceName) {
		if (deviceName != null && !deviceName.isEmpty() && box.getItems().contains(deviceName)) {
			box.getSelectionModel().select(deviceName);
		} else {
			box.getSelectionModel().select(SYSTEM_DEFAULT);
		}
	}

	/**
	 * Rebuilds the device list on each call, with None always first.
	 */
	private void initMidi() {
		midiDeviceManager = new MidiDeviceManager();
		List<MidiDevice.Info> inputs = midiDeviceManager.getAvailableInputDevices();
		deviceDisplayMap.clear();
		midiInputSelection.getItems().clear();
		midiInputSelection.getItems().add(NONE);

		for (MidiDevice.Info info : inputs) {
			String displayName = buildDisplayName(info);
			// Duplicate labels get numbered suffixes: the second "Foo" becomes "Foo #2" and the
			// third becomes "Foo #3".
			if (deviceDisplayMap.containsKey(displayName)) {
				int suffix = 2;
				while (deviceDisplayMap.containsKey(displayName + " #" + suffix)) {
					suffix++;
				}
				displayName = displayName + " #" + suffix;
			}
			deviceDisplayMap.put(displayName, info);
			midiInputSelection.getItems().add(displayName);
		}

		// The listener from initialize is already attached, so this selection persists the device
		// and opens its connection.
		String savedDevice = PersistentProperties.getProperty(MidiProperties.AR_MIDI_INPUT_DEVICE);
		if (savedDevice != null && midiInputSelection.getItems().contains(savedDevice)) {
			midiInputSelection.getSelectionModel().select(savedDevice);
		} else {
			midiInputSelection.getSelectionModel().select(NONE);
		}

		String savedBaseNote = PersistentProperties.getProperty(MidiProperties.AR_MIDI_BASE_NOTE);
		if (savedBaseNote != null && BASE_NOTE_MAP.containsKey(savedBaseNote)) {
			midiBaseNoteSelection.getSelectionModel().select(savedBaseNote);
		} else {
			// C2 (36) is the default, the same value getMidiBaseNote returns as its fallback.
			midiBaseNoteSelection.getSelectionModel().select("C2");
		}
	}

	private static String buildDisplayName(MidiDevice.Info info) {
		String name = info.getName();
		String vendor = info.getVendor();
		// The vendor is appended in parentheses unless it is null, empty or "Unknown vendor".
		if (vendor != null && !vendor.isEmpty() && !vendor.equals("Unknown vendor")) {
			return name + " (" + vendor + ")";
		}
		return name;
	}

	/**
	 * Detaches midiListener and closes any previous connection first, so at most one connection is
	 * open. None or an unknown label leaves no connection. Failures go to warn instead of being
	 * thrown, so the combo keeps its choice even when no device opened.
	 */
	private void connectMidiDevice(String displayName) {
		if (midiConnection != null) {
			if (midiListener != null) {
				midiConnection.removeListener(midiListener);
			}
			midiConnection.close();
			midiConnection = null;
		}

		if (NONE.equals(displayName)) return;

		try {
			MidiDevice.Info info = deviceDisplayMap.get(displayName);
			if (info == null) return;

			midiConnection = midiDeviceManager.openInput(info);
			if (midiListener != null) {
				midiConnection.addListener(midiListener);
			}
			midiConnection.addListener(noteActivityBridge);
		} catch (Exception e) {
			warn("Failed to connect MIDI device '" + displayName + "'", e);
		}
	}

	/**
	 * Attached to every opened connection; it reads noteActivityListener on each note-on, so
	 * setNoteActivityListener takes effect without reconnecting.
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
	 * Swaps the listener on a live connection; with no connection open the listener is only
	 * stored, and connectMidiDevice attaches it later. Passing null detaches the current listener.
	 */
	public void setMidiListener(MidiInputListener listener) {
		if (midiConnection != null && midiListener != null) {
			midiConnection.removeListener(midiListener);
		}
		this.midiListener = listener;
		if (midiConnection != null && listener != null) {
			midiConnection.addListener(listener);
		}
	}

	/**
	 * Called only on later selection changes, not with the current value; getMidiBaseNote returns
	 * the current value.
	 */
	public void setBaseNoteChangeListener(IntConsumer listener) {
		this.baseNoteChangeListener = listener;
	}

	public void setNoteActivityListener(Consumer<String> listener) {
		this.noteActivityListener = listener;
	}

	public int getMidiBaseNote() {
		String selected = midiBaseNoteSelection.getSelectionModel().getSelectedItem();
		if (selected != null && BASE_NOTE_MAP.containsKey(selected)) {
			return BASE_NOTE_MAP.get(selected);
		}
		return 36;
	}

	/**
	 * Runs on the scheduler thread; all counter reads and control updates happen inside runLater,
	 * so the controls are touched only on the FX thread. The totals are sums of the CPU and GPU
	 * counts.
	 */
	protected void update() {
		Platform.runLater(() -> {
			totalCompileLabel.setText(String.valueOf(HardwareOperator.cpuCompileCount + HardwareOperator.gpuCompileCount));
			cpuCompileLabel.setText(String.valueOf(HardwareOperator.cpuCompileCount));
			gpuCompileLabel.setText(String.valueOf(HardwareOperator.gpuCompileCount));

			totalOpsLabel.setText(String.valueOf(HardwareOperator.cpuOpCount + HardwareOperator.gpuOpCount));
			cpuOpsLabel.setText(String.valueOf(HardwareOperator.cpuOpCount));
			gpuOpsLabel.setText(String.valueOf(HardwareOperator.gpuOpCount));

			generationRateLabel.setText(format.format(StableDurationHealthComputation.getGenerationTimePerSecond()));

			monitorText.setText(profile.summary());

			updateTable();
		});
	}

	/**
	 * Wraps static timing and size metrics in series; the timing chart shows all operations,
	 * native IO and Metal IO, and the memory chart shows native and MTL allocations and
	 * deallocations.
	 */
	protected void updateTable() {
		DistributionMetricSeries allOperations =
				DistributionMetricSeries.of("All Operations",
						profile.getMetric());

		DistributionMetricSeries nativeIO =
				DistributionMetricSeries.of("Native IO",
						NativeMemoryProvider.ioTime);

		DistributionMetricSeries metalIO =
				DistributionMetricSeries.of("Metal IO",
						MTLBuffer.ioTime);

		DistributionMetricSeries.of("CL IO",
				CLMemoryProvider.ioTime);

		DistributionMetricSeries nativeAllocations =
				DistributionMetricSeries.of("Native Allocations",
						NativeMemoryProvider.allocationSizes);

		DistributionMetricSeries nativeDeallocations =
				DistributionMetricSeries.of("Native Deallocations",
						NativeMemoryProvider.deallocationSizes);

		DistributionMetricSeries mtlAllocations =
				DistributionMetricSeries.of("MTL Allocations",
						MetalMemoryProvider.allocationSizes);

		DistributionMetricSeries mtlDeallocations =
				DistributionMetricSeries.of("MTL Deallocations",
						MetalMemoryProvider.deallocationSizes);

		DistributionMetricSeries.of("CL Allocations",
				CLMemoryProvider.allocationSizes);

		DistributionMetricSeries.of("CL Deallocations",
				CLMemoryProvider.deallocationSizes);

		// Each chart is cleared before its series are added, so a refresh replaces the series
		// instead of stacking them; adjustAxes comes last so the axes fit the new data.
		timingChart.clear();
		timingChart.add(allOperations);
		timingChart.add(nativeIO);
		timingChart.add(metalIO);
		timingChart.adjustAxes();

		memoryChart.clear();
		memoryChart.add(nativeAllocations);
		memoryChart.add(nativeDeallocations);
		memoryChart.add(mtlAllocations);
		memoryChart.add(mtlDeallocations);
		memoryChart.adjustAxes();
	}
}
