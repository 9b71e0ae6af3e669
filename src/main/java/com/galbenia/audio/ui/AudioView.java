/*
 * Connects the playback controls of an audio screen (DAW/direct toggle, record button, loop-length
 * radios, eight channel buttons) to a PlayerSettingsManager and to a StreamingAudioPlayer that is
 * created only when first needed. Sound hub events come in through the SoundDataListener methods:
 * a selection loads into player slot 0, and a publish at hub index i loads into slot i+1, which
 * channel button i+1 shows. initPlayer builds the stream once, choosing a multi-device stream when
 * the per-channel output device settings need more than one line or a non-first output pair, and a
 * single-device stream otherwise. The setters must run before init(), which installs the handlers
 * and reads the record button, loop radios and both panes without null checks. After the output
 * devices change, reinitializeWithDeviceSettings destroys the stream and builds it again.
 */
package com.galbenia.audio.ui;

import com.galbenia.audio.pattern.live.PlayerLivePlaybackHandle;
import com.galbenia.audio.AudioRecordingManager;
import com.galbenia.audio.PlayerSettingsManager;
import com.galbenia.config.OutputDeviceProperties;
import com.galbenia.config.PersistentProperties;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.FXController;
import com.galbenia.ui.FXFeatures;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.media.MediaException;

import org.galbenia.audio.line.AudioDeviceInfo;
import org.galbenia.audio.line.AudioDeviceManager;
import org.galbenia.audio.line.BufferDefaults;
import org.galbenia.audio.line.LineUtilities;
import org.galbenia.audio.line.MultiChannelOutputLine;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.audio.line.SourceDataOutputLine;
import org.galbenia.io.Console;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SoundDataListener;
import org.galbenia.spatial.SpatialData;
import org.galbenia.spatial.SpatialDataHub;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.StreamingAudioPlayer;
import org.galbenia.studio.stream.AudioStreamManager;

/**
 * log, warn and createTooltip are not defined here and are inherited; console() below supplies
 * FXFeatures with the controller's shared console.
 */
public class AudioView implements SoundDataListener, FXFeatures {
	/**
	 * Applied to the record button in direct mode, where the record handler refuses to start
	 * recording.
	 */
	public static String DISABLED_STYLE = "-fx-opacity: 0.5;";
	public static String RECORDING_STYLE = "-fx-background-color: red; -fx-text-fill: white;";

	private AudioStreamManager manager;
	private AudioRecordingManager recording;
	private Supplier<AudioLibraryUI> library;
	private Predicate<String> librarySelectInTree;

	/**
	 * Stream name passed to the manager each time initPlayer creates a stream.
	 */
	private String stream;

	private AudioPlayerUI playerDisplay;
	private PlayerSettingsManager settings;
	/**
	 * Stays null until initPlayer runs, and is set back to null by reinitializeWithDeviceSettings;
	 * most public accessors return neutral values while it is null.
	 */
	private StreamingAudioPlayer audioStream;
	/**
	 * Recomputed on every real stream creation in initPlayer and reported after reinitialization.
	 */
	private boolean multiDevice;

	private CheckBox dawCheckBox;
	private ToggleButton recordButton;
	private Tooltip recordingTooltip;

	/**
	 * Receives MediaExceptions raised while loading audio; may stay null, in which case they are
	 * only printed.
	 */
	private Consumer<MediaException> errorHandler;
	/**
	 * Run after a channel's output device is changed from its context menu; the change is only
	 * stored, and this view does not rebuild the stream on its own.
	 */
	private Runnable deviceSettingsChangedCallback;

	/**
	 * Each radio sets one loop length on player slot 0, and loopOff clears it.
	 */
	private RadioButton loop0125;
	private RadioButton loop0250;
	private RadioButton loop0500;
	private RadioButton loop1000;
	private RadioButton loop2000;
	private RadioButton loop4000;
	private RadioButton loop8000;
	private RadioButton loop16000;
	private RadioButton loop32000;
	private RadioButton loopOff;
	private HBox loopPane;

	/**
	 * Button n stands for settings slot n and for hub index n-1; any of them may be null.
	 */
	private ToggleButton channelButton1;
	private ToggleButton channelButton2;
	private ToggleButton channelButton3;
	private ToggleButton channelButton4;
	private ToggleButton channelButton5;
	private ToggleButton channelButton6;
	private ToggleButton channelButton7;
	private ToggleButton channelButton8;
	private HBox channelPane;

	/**
	 * Only builds the settings model and the display; no audio line is opened until initPlayer.
	 */
	public AudioView(AudioScene<?> scene,
					 AudioStreamManager manager, AudioRecordingManager recording,
					 String stream, int playerCount) {
		this.manager = manager;
		this.recording = recording;

		this.stream = stream;
		this.settings = new PlayerSettingsManager(scene, playerCount, true);
		this.playerDisplay = new AudioPlayerUI();
	}

	/**
	 * Handlers are installed before the first updatePlayerDisplay, so the record button's style
	 * and tooltip match the checkbox state from the start.
	 */
	public void init() {
		setupEventHandlers();
		setupLoopButtons();
		setupChannelButtons();

		getPlayerDisplay().init();

		updatePlayerDisplay();
	}

	private void setupEventHandlers() {
		if (dawCheckBox != null) {
			dawCheckBox.setOnAction(e -> {
				// Refreshes the display before switching mode; both switch methods call
				// initPlayer, so toggling the checkbox can create the stream.
				updatePlayerDisplay();

				if (dawCheckBox.isSelected()) {
					switchToDawMode();
				} else {
					switchToDirectMode();
				}
			});
		}

		// Kept in a field because updatePlayerDisplay attaches it in direct mode and removes it in
		// DAW mode.
		recordingTooltip = createTooltip("Switch to DAW mode to record audio");

		recordButton.setOnAction(event -> {
			if (recordButton.isSelected()) {
				// A refused press is undone here; setSelected does not fire the action again, so
				// stopRecording is not called for a recording that never started.
				if (AppStatus.isBusy() || isDirect()) {
					recordButton.setSelected(false);
				} else {
					if (dawCheckBox != null) {
						// The DAW checkbox stays disabled while recording, so the output mode
						// cannot change until the button is released.
						dawCheckBox.setDisable(true);
					}

					recording.startRecording();
				}
			} else {
				if (dawCheckBox != null) {
					dawCheckBox.setDisable(false);
				}

				recording.stopRecording();
			}

			// Runs on every branch, including the refused one, so the style always matches the
			// final toggle state.
			recordButton.setStyle(getRecordingButtonStyle());
		});
	}

	public AudioPlayerUI getPlayerDisplay() { return playerDisplay; }

	/**
	 * Each call builds a new handle that shares the settings and can create the stream through
	 * initPlayer.
	 */
	public PlayerLivePlaybackHandle getLivePlaybackHandle() { return new PlayerLivePlaybackHandle(settings, this::initPlayer); }

	public void preparePlayer() { initPlayer(); }

	public Consumer<MediaException> getErrorHandler() { return errorHandler; }

	public void setErrorHandler(Consumer<MediaException> errorHandler) { this.errorHandler = errorHandler; }

	public void setLibrary(Supplier<AudioLibraryUI> library) {
		this.library = library;
	}

	public void setLibrarySelectInTree(Predicate<String> librarySelectInTree) {
		this.librarySelectInTree = librarySelectInTree;
	}

	/**
	 * With no checkbox wired, the view is always in direct mode, so the record button never starts
	 * a recording.
	 */
	public boolean isDirect() { return dawCheckBox == null || !dawCheckBox.isSelected(); }

	public boolean isRecording() { return recordButton.isSelected(); }

	/**
	 * Direct mode wins over recording state; in DAW mode an idle button gets no extra style.
	 */
	protected String getRecordingButtonStyle() {
		if (isDirect()) {
			return DISABLED_STYLE;
		} else if (isRecording()) {
			return RECORDING_STYLE;
		} else {
			return "";
		}
	}

	/**
	 * The shared group makes the ten radios mutually exclusive; only player slot 0's loop is ever
	 * set.
	 */
	protected void setupLoopButtons() {
		ToggleGroup loopGroup = new ToggleGroup();
		loop0125.setToggleGroup(loopGroup);
		loop0250.setToggleGroup(loopGroup);
		loop0500.setToggleGroup(loopGroup);
		loop1000.setToggleGroup(loopGroup);
		loop2000.setToggleGroup(loopGroup);
		loop4000.setToggleGroup(loopGroup);
		loop8000.setToggleGroup(loopGroup);
		loop16000.setToggleGroup(loopGroup);
		loop32000.setToggleGroup(loopGroup);
		loopOff.setToggleGroup(loopGroup);

		// For example, choosing loop0500 stores 0.5 for slot 0, and updateLoopSelection later
		// re-selects this radio by comparing with 0.5 exactly.
		loop0125.setOnAction(e -> settings.setLoop(0, 0.125));
		loop0250.setOnAction(e -> settings.setLoop(0, 0.25));
		loop0500.setOnAction(e -> settings.setLoop(0, 0.5));
		loop1000.setOnAction(e -> settings.setLoop(0, 1.0));
		loop2000.setOnAction(e -> settings.setLoop(0, 2.0));
		loop4000.setOnAction(e -> settings.setLoop(0, 4.0));
		loop8000.setOnAction(e -> settings.setLoop(0, 8.0));
		loop16000.setOnAction(e -> settings.setLoop(0, 16.0));
		loop32000.setOnAction(e -> settings.setLoop(0, 32.0));
		loopOff.setOnAction(e -> settings.clearLoop(0));
	}

	/**
	 * Missing buttons are skipped, so fewer than eight channels can be wired.
	 */
	protected void setupChannelButtons() {
		for (int i = 1; i <= 8; i++) {
			ToggleButton button = getChannelButton(i);
			if (button != null) {
				// Copy of the loop counter so each lambda captures its own channel number.
				int index = i;
				button.setOnMouseClicked(e -> {
					// Only primary clicks count; a right-click opens the device context menu
					// instead.
					if (e.getButton() != MouseButton.PRIMARY) return;
					onChannelButtonClicked(index, e);
				});
				// SPACE and ENTER are caught on release and consumed in the filter, so the
				// button's own key handling does not also toggle it; keyboard activation never
				// clears a channel.
				button.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
					if (e.getCode() == KeyCode.SPACE || e.getCode() == KeyCode.ENTER) {
						onChannelButtonKeyboardActivated(index);
						e.consume();
					}
				});
				button.setTooltip(createTooltip(channelButtonTooltipText()));
				setupDeviceContextMenu(button, index);
			}
		}
	}

	private static String channelButtonTooltipText() {
		return "Click: select what's playing here\n" +
				"Shift+click: replace with current selection\n" +
				"Option/Alt+click: clear this channel";
	}

	public void setDeviceSettingsChangedCallback(Runnable callback) {
		this.deviceSettingsChangedCallback = callback;
	}

	/**
	 * The menu is rebuilt on each request, so the device list and the bold current entry reflect
	 * the settings at that moment.
	 */
	private void setupDeviceContextMenu(ToggleButton button, int channel) {
		if (button == null) return;

		button.setOnContextMenuRequested(event -> {
			ContextMenu menu = new ContextMenu();

			MenuItem useDefault = new MenuItem("Use Default");
			useDefault.setOnAction(e -> {
				// An empty value makes buildDeviceGroups fall back to the default device for this
				// channel.
				PersistentProperties.setProperty(OutputDeviceProperties.forChannel(channel), "");
				button.setTooltip(createTooltip(channelButtonTooltipText()));
				if (deviceSettingsChangedCallback != null) {
					deviceSettingsChangedCallback.run();
				}
			});
			menu.getItems().add(useDefault);
			menu.getItems().add(new SeparatorMenuItem());

			// Read once per menu so the matching item can be shown in bold.
			String currentValue = PersistentProperties.getProperty(OutputDeviceProperties.forChannel(channel));

			for (AudioDeviceInfo device : AudioDeviceManager.getOutputDevices()) {
				if (device.isMultiChannel()) {
					// Multi-channel devices offer one item per stereo output pair, numbered from
					// 1, each stored as a combined device/pair value.
					for (int p = 0; p < device.getOutputPairCount(); p++) {
						int pair = p + 1;
						String label = OutputDeviceProperties.formatPairLabel(device.name(), pair);
						String value = OutputDeviceProperties.formatValue(device.name(), pair);

						MenuItem item = new MenuItem(label);
						if (value.equals(currentValue)) item.setStyle("-fx-font-weight: bold;");

						item.setOnAction(e -> {
							PersistentProperties.setProperty(OutputDeviceProperties.forChannel(channel), value);
							button.setTooltip(createTooltip(label));
							if (deviceSettingsChangedCallback != null) {
								deviceSettingsChangedCallback.run();
							}
						});

						menu.getItems().add(item);
					}
				} else {
					// Single-channel devices are stored by plain name, with no pair.
					MenuItem item = new MenuItem(device.name());
					if (device.name().equals(currentValue)) item.setStyle("-fx-font-weight: bold;");

					item.setOnAction(e -> {
						PersistentProperties.setProperty(OutputDeviceProperties.forChannel(channel), device.name());
						button.setTooltip(createTooltip("Device: " + device.name()));
						if (deviceSettingsChangedCallback != null) {
							deviceSettingsChangedCallback.run();
						}
					});

					menu.getItems().add(item);
				}
			}

			menu.show(button, event.getScreenX(), event.getScreenY());
		});

		// Sets the starting tooltip from the saved value; the pair label is shown only for pairs
		// above 1, otherwise just the device name.
		String savedDevice = PersistentProperties.getProperty(OutputDeviceProperties.forChannel(channel));
		if (savedDevice != null && !savedDevice.isEmpty()) {
			String deviceName = OutputDeviceProperties.parseDeviceName(savedDevice);
			int pairIndex = OutputDeviceProperties.parseOutputPair(savedDevice);
			String displayLabel = pairIndex > 1
					? OutputDeviceProperties.formatPairLabel(deviceName, pairIndex)
					: deviceName;
			button.setTooltip(createTooltip("Device: " + displayLabel));
		}
	}

	/**
	 * Synchronized and idempotent: callers such as mode switches, loadAudio and the live handle
	 * may all call it, and only the first creates a stream.
	 */
	protected synchronized void initPlayer() {
		if (audioStream != null) {
			return;
		}

		// The output mode is taken from the checkbox when the stream is created; later switches go
		// through setDirectMode or setDawMode.
		StreamingAudioPlayer.OutputMode initialMode = isDirect()
				? StreamingAudioPlayer.OutputMode.DIRECT
				: StreamingAudioPlayer.OutputMode.SHARED;

		// Build device groups from per-channel settings; null means single-device path
		Map<String, AudioStreamManager.DeviceGroup> deviceGroups =
				buildDeviceGroups(settings.getPlayerCount());

		multiDevice = deviceGroups != null && !deviceGroups.isEmpty();
		if (deviceGroups != null && !deviceGroups.isEmpty()) {
			log("Initializing multi-channel/multi-device playback with " + deviceGroups.size() + " device group(s): " + deviceGroups.keySet());
			audioStream = manager.createMultiDeviceStream(stream, settings.getPlayerCount(),
					recording.getRecordingLine(), initialMode, deviceGroups);
		} else {
			log("Initializing single-device playback");
			audioStream = manager.createStream(stream, settings.getPlayerCount(),
					recording.getRecordingLine(), initialMode);
			// The AR_OUTPUT_DEVICE override applies only on the single-device path; in the
			// multi-device path the default device is already group 0's line.
			applyDefaultDeviceOverride();
		}

		// The new player is given to the settings, the timeline listener and the display before
		// any mode is applied.
		settings.setAudioPlayer(audioStream.getPlayer());
		audioStream.getPlayer().addTimeListener(updateTimeline());
		playerDisplay.setPlayer(audioStream.getPlayer());

		// Posted to the FX thread because initPlayer may run on other threads, for example through
		// loadAudio or the live handle.
		Platform.runLater(this::updatePlayerDisplay);

		if (initialMode == StreamingAudioPlayer.OutputMode.DIRECT) {
			audioStream.setDirectMode();
		} else {
			audioStream.setDawMode();
		}
	}

	/**
	 * Builds a map from device-group key (deviceName:outputPair) to the
	 * pipelines assigned to that group, based on per-channel device settings.
	 * Returns null if fewer than two groups are needed (single-device path).
	 */
	private Map<String, AudioStreamManager.DeviceGroup> buildDeviceGroups(int playerCount) {
		// Channel 0 is always placed in the default device's group, so at least one group always
		// exists.
		String defaultDevice = PersistentProperties.getProperty(OutputDeviceProperties.AR_OUTPUT_DEVICE);
		log("buildDeviceGroups: defaultDevice='" + defaultDevice + "'");

		// Step 1: Collect per-channel assignments into group keys
		Map<String, List<Integer>> groupToChannels = new LinkedHashMap<>();

		String defaultDeviceName = OutputDeviceProperties.parseDeviceName(defaultDevice == null ? "" : defaultDevice);
		int defaultPair = OutputDeviceProperties.parseOutputPair(defaultDevice == null ? "" : defaultDevice);
		String defaultGroupKey = (defaultDeviceName != null ? defaultDeviceName : "") + ":" + defaultPair;
		groupToChannels.computeIfAbsent(defaultGroupKey, k -> new ArrayList<>()).add(0);

		// Covers channels 1 to 8 but never reaches playerCount; for example, a playerCount of 3
		// reads only channels 1 and 2.
		for (int ch = 1; ch <= 8 && ch < playerCount; ch++) {
			String chValue = PersistentProperties.getProperty(OutputDeviceProperties.forChannel(ch));
			// An unset or empty channel uses the default device value.
			String effectiveValue = (chValue != null && !chValue.isEmpty()) ? chValue : defaultDevice;
			if (effectiveValue == null) effectiveValue = "";

			String deviceName = OutputDeviceProperties.parseDeviceName(effectiveValue);
			int pair = OutputDeviceProperties.parseOutputPair(effectiveValue);
			// Channels sharing a device and pair share a key; for example, with default "Speakers"
			// pair 1 and channel 2 set to "Interface" pair 2, the map becomes Speakers:1 → [0, 1]
			// and Interface:2 → [2].
			String groupKey = (deviceName != null ? deviceName : "") + ":" + pair;

			groupToChannels.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(ch);
		}

		log("buildDeviceGroups: " + groupToChannels.size() + " distinct group(s): " + groupToChannels.keySet());

		// Step 2: If only one group, no multi-device routing needed
		if (groupToChannels.isEmpty()) return null;
		// A single group is still routed through a multi-device stream if it targets a pair above
		// 1, since the single-device path has no way to choose a pair.
		if (groupToChannels.size() == 1) {
			String singleKey = groupToChannels.keySet().iterator().next();
			int colonIdx = singleKey.lastIndexOf(':');
			// The pair is read back from the text after the last colon in the key.
			int singlePair = (colonIdx >= 0) ? Integer.parseInt(singleKey.substring(colonIdx + 1)) : 1;
			if (singlePair <= 1) {
				// Single group on the first stereo pair — no multi-device needed
				return null;
			}
		}

		// Step 3: Open lines for each distinct group
		Map<String, MultiChannelOutputLine> multiChannelLines = new LinkedHashMap<>();
		Map<String, AudioStreamManager.DeviceGroup> groups = new LinkedHashMap<>();

		for (Map.Entry<String, List<Integer>> entry : groupToChannels.entrySet()) {
			String groupKey = entry.getKey();
			List<Integer> channels = entry.getValue();
			// Channel numbers in the order they were added, with 0 first in the default group.
			int[] indices = channels.stream().mapToInt(Integer::intValue).toArray();

			int colonIdx = groupKey.lastIndexOf(':');
			// The last colon is used, so device names that contain colons keep them; a key
			// starting with a colon gives an empty name and the system default line.
			String deviceName = (colonIdx > 0) ? groupKey.substring(0, colonIdx) : "";
			int pairIndex = Integer.parseInt(groupKey.substring(colonIdx + 1));

			// The map is shared across groups, so a multi-channel device is opened once and each
			// of its pairs becomes a view of that line.
			OutputLine line = openLineForGroup(deviceName, pairIndex, multiChannelLines);
			// A group whose line cannot be opened is dropped, and its channels are left out of
			// every group.
			if (line != null) {
				groups.put(groupKey, new AudioStreamManager.DeviceGroup(line, indices));
			}
		}

		// Step 4: Return null if only a single group was opened, unless that single group was the only one requested
		return groups.size() > 1 || (groups.size() == 1 && groupToChannels.size() == 1) ? groups : null;
	}

	/**
	 * Returns null only when a multi-channel device's line cannot be opened; every other failure
	 * falls back to a default line.
	 */
	private OutputLine openLineForGroup(String deviceName, int pairIndex,
										Map<String, MultiChannelOutputLine> multiChannelLines) {
		if (deviceName == null || deviceName.isEmpty()) {
			return LineUtilities.getLine();
		}

		AudioDeviceInfo deviceInfo = AudioDeviceManager.findByName(deviceName);
		if (deviceInfo == null) {
			log("Device '" + deviceName + "' not found, using system default");
			return LineUtilities.getLine();
		}

		if (deviceInfo.isMultiChannel()) {
			// computeIfAbsent records nothing when the factory returns null, so a later group on
			// the same device tries to open it again.
			MultiChannelOutputLine mcLine = multiChannelLines.computeIfAbsent(deviceName, k -> {
				log("Opening multi-channel line on '" + deviceName + "' (" + deviceInfo.maxOutputChannels() + " channels)");
				return AudioDeviceManager.getMultiChannelLine(deviceInfo, BufferDefaults.defaultBufferSize);
			});
			if (mcLine != null) {
				int maxPairs = deviceInfo.getOutputPairCount();
				// Out-of-range pairs are clamped into 1..maxPairs; for example, pair 5 on a 2-pair
				// device uses pair 2, and pair 0 uses pair 1.
				int clampedPairIndex = Math.max(1, Math.min(pairIndex, maxPairs));
				if (clampedPairIndex != pairIndex) {
					warn("Pair index " + pairIndex + " out of range for '" + deviceName
							+ "' (max " + maxPairs + " pairs), using pair " + clampedPairIndex);
				}
				// Views are zero-based: pair 2 is view 1, which covers device channels 3–4.
				int viewIndex = clampedPairIndex - 1;
				log("Using output pair " + clampedPairIndex
						+ " (channels " + (viewIndex * 2 + 1) + "-" + (viewIndex * 2 + 2) + ") on " + deviceName);
				return mcLine.getView(viewIndex);
			}
			return null;
		} else {
			// A single-channel device gets a plain line, and the pair index is ignored.
			return AudioDeviceManager.getLine(deviceInfo);
		}
	}

	/**
	 * Applies the AR_OUTPUT_DEVICE setting as the direct output
	 * for single-device mode.
	 */
	private void applyDefaultDeviceOverride() {
		// Leaves the manager's default direct output unless the saved device is found and gives a
		// SourceDataOutputLine.
		if (audioStream == null) return;

		String rawValue = PersistentProperties.getProperty(OutputDeviceProperties.AR_OUTPUT_DEVICE);
		if (rawValue == null || rawValue.isEmpty()) return;

		String deviceName = OutputDeviceProperties.parseDeviceName(rawValue);
		if (deviceName == null) return;

		AudioDeviceInfo device = AudioDeviceManager.findByName(deviceName);
		if (device == null) {
			log("Default device '" + deviceName + "' not found, using system default");
			return;
		}

		OutputLine line = AudioDeviceManager.getLine(device);
		if (line instanceof SourceDataOutputLine sdl) {
			log("Using device '" + deviceName + "' for direct output");
			audioStream.setDirectOutput(sdl);
		} else {
			warn("Could not open line on device '" + deviceName + "'");
		}
	}

	/**
	 * initPlayer guarantees a stream exists (unless it throws) before the mode call.
	 */
	protected void switchToDirectMode() {
		initPlayer();
		audioStream.setDirectMode();
	}

	protected void switchToDawMode() {
		initPlayer();
		audioStream.setDawMode();
	}

	/**
	 * Touches JavaFX controls, so it must run on the FX thread; initPlayer posts it with runLater.
	 */
	protected void updatePlayerDisplay() {
		if (isDirect()) {
			recordButton.setStyle(getRecordingButtonStyle());
			recordButton.setTooltip(recordingTooltip);
		} else {
			recordButton.setStyle(getRecordingButtonStyle());
			recordButton.setTooltip(null);
		}

		// Both panes are made visible in either output mode.
		loopPane.setVisible(true);
		channelPane.setVisible(true);

		updateLoopSelection();
		updateChannelSelection();

		if (playerDisplay != null) {
			playerDisplay.update(isDirect());
		}
	}

	/**
	 * Lighter refresh for a new slot-0 selection: the loop radios and the stem exports only.
	 */
	protected void updateSelectionDisplay() {
		updateLoopSelection();

		if (playerDisplay != null) {
			playerDisplay.updateStemExports();
		}
	}

	protected void updateLoopSelection() {
		PlayerSettings player = settings.getSettings(0);
		Double loop = player == null ? null : player.getLoopLength();

		// A stored length not in this list, such as 3.0, leaves every radio unselected, including
		// loopOff.
		loop0125.setSelected(loop != null && loop == 0.125);
		loop0250.setSelected(loop != null && loop == 0.25);
		loop0500.setSelected(loop != null && loop == 0.5);
		loop1000.setSelected(loop != null && loop == 1.0);
		loop2000.setSelected(loop != null && loop == 2.0);
		loop4000.setSelected(loop != null && loop == 4.0);
		loop8000.setSelected(loop != null && loop == 8.0);
		loop16000.setSelected(loop != null && loop == 16.0);
		loop32000.setSelected(loop != null && loop == 32.0);
		loopOff.setSelected(loop == null);
	}

	/**
	 * Called from hub callbacks and library callbacks that may be off the FX thread.
	 */
	protected void refreshChannelButtonsFromState() {
		if (Platform.isFxApplicationThread()) {
			updateChannelSelection();
		} else {
			Platform.runLater(this::updateChannelSelection);
		}
	}

	protected void updateChannelSelection() {
		for (int i = 1; i <= 8; i++) {
			updateChannelButtonStyle(getChannelButton(i), i);
		}
	}

	private void updateChannelButtonStyle(ToggleButton button, int channelIndex) {
		if (button == null) return;

		// An empty slot shows an unstyled, unselected button.
		String channelKey = getSettingsKey(channelIndex);
		if (channelKey == null) {
			button.setStyle("");
			button.setSelected(false);
			return;
		}

		// A channel is selected and gets the first style when it holds the same key as slot 0, the
		// current selection; other loaded channels get the second style.
		boolean isCurrent = channelKey.equals(getSettingsKey(0));
		button.setSelected(isCurrent);
		button.setStyle(isCurrent
				? "-fx-background-color: #4488cc; -fx-text-fill: white;"
				: "-fx-background-color: #44aa44; -fx-text-fill: white;");
	}

	/**
	 * Alt takes precedence over Shift; Alt on an empty channel does nothing, while Shift or an
	 * empty channel copies the current selection into it.
	 */
	private void onChannelButtonClicked(int index, MouseEvent e) {
		boolean clear = e.isAltDown();
		boolean replace = e.isShiftDown();
		boolean hasAudio = settings.getSettings(index) != null;

		if (clear) {
			if (hasAudio) {
				unpublish(index);
			}
		} else if (replace || !hasAudio) {
			replaceChannel(index);
		} else {
			selectFromChannel(index);
		}

		// Refreshes at once; replaceChannel finishes asynchronously and refreshes again in its
		// callback.
		refreshChannelButtonsFromState();
	}

	private void onChannelButtonKeyboardActivated(int index) {
		boolean hasAudio = settings.getSettings(index) != null;

		if (hasAudio) {
			selectFromChannel(index);
		} else {
			replaceChannel(index);
		}

		refreshChannelButtonsFromState();
	}

	/**
	 * Fills the channel indirectly: the hub is given index-1, and when it calls published(), the
	 * listener adds one back and loads the sound into this slot.
	 */
	protected void replaceChannel(int index) {
		if (index <= 0 || library == null) return;

		PlayerSettings current = settings.getSettings(0);
		// Does nothing when no sound is selected in slot 0.
		if (current == null) return;

		library.get().getDetails(current.getSoundData(), timeseries -> {
			// Without a timeseries, the plain sound data is published on the sound hub. With one,
			// it goes to the spatial hub. Either hub gets the 0-based index, one less than the
			// channel index.
			if (timeseries == null) {
				warn("No SpatialTimeseries found for " + current.getKey());
				SoundDataHub.getCurrent().published(index - 1, current.getSoundData());
			} else {
				SpatialDataHub.getCurrent().publish(new SpatialData<>(index - 1, timeseries));
			}

			refreshChannelButtonsFromState();
		});
	}

	/**
	 * Tries in order: selecting the file in the library tree, then library selection by file or
	 * key, and falls back to a hub selection when there is no library or no identifier.
	 */
	protected void selectFromChannel(int index) {
		PlayerSettings ps = settings.getSettings(index);
		if (ps == null || ps.getSoundData() == null) return;

		SoundData sd = ps.getSoundData();

		// A true result from the tree selection is final; a false result moves on to the library.
		if (sd.getFile() != null && librarySelectInTree != null && librarySelectInTree.test(sd.getFile())) {
			return;
		}

		AudioLibraryUI lib = library == null ? null : library.get();
		if (lib == null) {
			SoundDataHub.getCurrent().selected(sd);
			return;
		}

		if (sd.getFile() != null) {
			lib.select(sd.getFile());
		} else if (sd.getKey() != null) {
			lib.select(sd.getKey());
		} else {
			SoundDataHub.getCurrent().selected(sd);
		}
	}

	protected void unpublish(int index) {
		// Slot 0 is the current selection and is never cleared here.
		if (index <= 0) return;

		settings.clearSettings(index);
		// The spatial hub is indexed from 0, so channel 1 is hub index 0.
		SpatialDataHub.getCurrent().unpublish(index - 1);
		refreshChannelButtonsFromState();
	}

	public void clearAllChannels() {
		// Channels 1–8 correspond to SpatialData player indices 0–7; playing audio (player 0) is untouched
		for (int i = 1; i <= 8; i++) {
			unpublish(i);
		}
	}

	/**
	 * Any index outside 1–8 gives null, which every caller checks.
	 */
	private ToggleButton getChannelButton(int index) {
		return switch (index) {
			case 1 -> channelButton1;
			case 2 -> channelButton2;
			case 3 -> channelButton3;
			case 4 -> channelButton4;
			case 5 -> channelButton5;
			case 6 -> channelButton6;
			case 7 -> channelButton7;
			case 8 -> channelButton8;
			default -> null;
		};
	}

	/**
	 * Null when the slot holds no settings.
	 */
	private String getSettingsKey(int index) {
		return Optional.ofNullable(settings.getSettings(index))
				.map(PlayerSettings::getKey)
				.orElse(null);
	}

	/**
	 * Registered as the player's time listener in initPlayer; updates are dropped while there is
	 * no display.
	 */
	protected DoubleConsumer updateTimeline() {
		return t -> {
			if (playerDisplay == null) return;
			playerDisplay.updatesValues(t);
		};
	}

	protected void loadAudio(int index, SoundData sound) {
		try {
			// The stream is created first so the settings have a player before the sound is set.
			initPlayer();
			settings.setSettings(index, sound);

			refreshChannelButtonsFromState();

			// Only slot 0 drives the loop radios and stem exports; other slots only change the
			// channel buttons.
			if (index == 0) {
				if (Platform.isFxApplicationThread()) {
					updateSelectionDisplay();
				} else {
					Platform.runLater(this::updateSelectionDisplay);
				}
			}
		} catch (MediaException e) {
			// Media errors go to the handler as well as being printed; any other failure is logged
			// with the sound's file.
			if (errorHandler != null) errorHandler.accept(e);
			e.printStackTrace();
		} catch (Exception e) {
			if (sound == null) {
				e.printStackTrace();
			} else {
				warn("Could not load audio from " + sound.getFile(), e);
			}
		}
	}

	/**
	 * A null sound is passed on to loadAudio; a file-backed sound loads only if the file exists;
	 * in-memory data loads directly; a sound with neither is ignored.
	 */
	protected void load(int index, SoundData d) {
		if (d == null) {
			loadAudio(index, null);
		} else if (d.getFile() != null) {
			File f = new File(d.getFile());
			if (f.exists()) {
				loadAudio(index, d);
			} else {
				log("File not found - " + d.getFile());
			}
		} else if (d.getData() != null) {
			loadAudio(index, d);
		}
	}

	@Override
	public void selected(SoundData d) { load(0, d); }

	@Override
	public void published(int index, SoundData d) {
		// Hub index 0 maps to slot 1, keeping slot 0 for the current selection.
		load(index + 1, d);
	}

	@Override
	public void setPlayMode(PlayMode mode) {
		settings.setPlayMode(mode);
	}

	@Override
	public void updatedChannels(List<String> channels) { }

	@Override
	public void play() { if (playerDisplay != null) playerDisplay.play(); }

	@Override
	public void pause() { if (playerDisplay != null) playerDisplay.stop(); }

	@Override
	public void seek(double time) { if (playerDisplay != null) playerDisplay.seek(time); }

	/**
	 * Does nothing before a display exists; otherwise flips between play and stop based on the
	 * display's own state.
	 */
	@Override
	public void togglePlay() {
		if (playerDisplay != null) {
			if (playerDisplay.isPlaying()) {
				playerDisplay.stop();
			} else {
				playerDisplay.play();
			}
		}
	}

	// ===== Buffer Health Monitoring =====

	/**
	 * Returns the current buffer gap of the audio stream, or 0 if there is no stream.
	 */
	public int getBufferGap() {
		return audioStream != null ? audioStream.getBufferGap() : 0;
	}

	/**
	 * Returns the current buffer gap as a percentage, or 0 if there is no stream.
	 */
	public double getBufferGapPercent() {
		return audioStream != null ? audioStream.getBufferGapPercent() : 0;
	}

	/**
	 * Returns true if the audio stream reports degraded mode.
	 */
	public boolean isDegradedMode() {
		return audioStream != null && audioStream.isDegradedMode();
	}

	/**
	 * Attempts to reset the output line of the audio stream.
	 *
	 * @return true if reset succeeded
	 */
	public boolean resetOutputLine() {
		if (audioStream == null) {
			return false;
		}
		return audioStream.resetOutputLine();
	}

	/**
	 * Reinitialize the audio stream with current device settings.
	 * Tears down the existing stream and creates a new one
	 * with the updated configuration.
	 *
	 * @return true if reinitialization succeeded
	 */
	public boolean reinitializeWithDeviceSettings() {
		log("Reinitializing audio with device settings");

		if (audioStream != null) {
			try {
				// A failed destroy is logged only, and the field is still cleared below.
				audioStream.destroy();
			} catch (Exception e) {
				warn("Error destroying audio stream during reinit", e);
			}

			// Needed because initPlayer returns early while a stream exists; without this no new
			// stream would be built.
			audioStream = null;
		}

		try {
			// A failure returns false; if no stream was assigned, any later initPlayer caller
			// tries again.
			initPlayer();
			log("Audio reinitialized successfully" +
					(audioStream != null ? " (multi-device: " + hasMultiDeviceConfig() + ")" : ""));
			return true;
		} catch (Exception e) {
			warn("Failed to reinitialize audio", e);
			return false;
		}
	}

	/**
	 * Reports whether the live stream was built on the multi-device path by the last initPlayer.
	 */
	private boolean hasMultiDeviceConfig() {
		return multiDevice;
	}

	/**
	 * This and the setters below must be called before init(); the checkbox and the channel
	 * buttons may be left unset.
	 */
	public void setDawCheckBox(CheckBox dawCheckBox) { this.dawCheckBox = dawCheckBox; }

	public void setRecordButton(ToggleButton recordButton) { this.recordButton = recordButton; }

	public void setLoopButtons(RadioButton loop0125, RadioButton loop0250,
							   RadioButton loop0500, RadioButton loop1000, RadioButton loop2000,
							   RadioButton loop4000, RadioButton loop8000, RadioButton loop16000,
							   RadioButton loop32000, RadioButton loopOff) {
		this.loop0125 = loop0125; this.loop0250 = loop0250;
		this.loop0500 = loop0500; this.loop1000 = loop1000; this.loop2000 = loop2000;
		this.loop4000 = loop4000; this.loop8000 = loop8000; this.loop16000 = loop16000;
		this.loop32000 = loop32000; this.loopOff = loopOff;
	}

	public void setLoopPane(HBox loopPane) { this.loopPane = loopPane; }

	public void setChannelButtons(ToggleButton channelButton1, ToggleButton channelButton2,
								  ToggleButton channelButton3, ToggleButton channelButton4,
								  ToggleButton channelButton5, ToggleButton channelButton6,
								  ToggleButton channelButton7, ToggleButton channelButton8) {
		this.channelButton1 = channelButton1; this.channelButton2 = channelButton2;
		this.channelButton3 = channelButton3; this.channelButton4 = channelButton4;
		this.channelButton5 = channelButton5; this.channelButton6 = channelButton6;
		this.channelButton7 = channelButton7; this.channelButton8 = channelButton8;
	}

	public void setChannelPane(HBox channelPane) { this.channelPane = channelPane; }

	@Override
	public Console console() { return FXController.console; }
}
