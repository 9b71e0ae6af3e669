/*
 * Tests of the mixer as the program joins it: AudioMixerView.fxml is loaded with its controller,
 * prepared with a scene and a stream manager, given the transport controls the arrangement gives
 * it, started with a library controller and put on the sound hub. A selected sample and a
 * published channel play together into the device line in direct mode and into the shared line once the DAW box is ticked; the loop
 * buttons set the loop of the playing sample and the timeline seeks; pressing the timeline's
 * sliders (with the system robot) seeks and sets the volume of what plays; a mix with stems shows one
 * export label per stem; the record button records only in DAW mode, split at silence into the
 * recordings destination; a scene rendered to a mix and stems is exported as a user does it, the mix
 * through the save dialog (typed into with the system robot) and each stem by dragging its label,
 * and the files have the scene's length and energy.
 */
package com.galbenia.audio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galbenia.audio.pattern.ui.LibraryController;
import com.galbenia.ui.FxTestSupport;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.collect.PackedCollection;
import org.galbenia.heredity.ProjectedGenome;
import org.galbenia.spatial.ArrangementGenerationProcess;
import org.galbenia.spatial.GenomicNetwork;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.series.RecordedTimeseries;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.StreamingAudioPlayer;
import org.galbenia.studio.health.AudioHealthScore;
import org.galbenia.studio.health.StableDurationHealthComputationTest;
import org.galbenia.studio.stream.AudioStreamManager;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioMixerControllerTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/** A device line that keeps the left side of every block written to it. */
	static class Device implements OutputLine {
		final List<double[]> blocks = new ArrayList<>();

		@Override
		public int getBufferSize() { return 4096; }

		@Override
		public void write(PackedCollection sample) {
			blocks.add(sample.toArray(0, sample.getShape().length(1)));
		}
	}

	private String previousLocal;
	private AudioMixerController mixer;
	private AudioStreamManager manager;
	private CheckBox daw;
	private ToggleButton record;
	private RadioButton[] loops;
	private List<Label> stems;
	private Label mixLabel;
	private Slider timeSlider;
	private Slider volumeSlider;
	private ToggleButton[] channels;

	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	@Before
	public void setUp() throws Exception {
		previousLocal = System.getProperty("AR_LOCAL_DESTINATION");
		System.setProperty("AR_LOCAL_DESTINATION", folder.newFolder("local").getPath());

		// As FXApp.loadPane loads it, then RingsJavaFX prepares it: 120 BPM, a measure is 2 s.
		mixer = FxTestSupport.onFx(() -> {
			FXMLLoader loader = new FXMLLoader();
			loader.setClassLoader(getClass().getClassLoader());
			loader.load(getClass().getClassLoader().getResource("AudioMixerView.fxml").openStream());
			return loader.getController();
		});
		assertNotNull(mixer.getTop());
		manager = new AudioStreamManager(0, 1000);
		mixer.prepare(new AudioScene<>(null, 120.0, 2, 0, 1000), manager, "mix", 9);
		SoundDataHub.getCurrent().addListener(mixer.getAudioView());

		// The controls ArrangementController.prepareAudioView hands the view, then start.
		FxTestSupport.onFx(() -> {
			AudioView view = mixer.getAudioView();
			daw = new CheckBox();
			view.setDawCheckBox(daw);
			record = new ToggleButton();
			view.setRecordButton(record);
			loops = new RadioButton[10];
			for (int i = 0; i < loops.length; i++) loops[i] = new RadioButton();
			view.setLoopButtons(loops[0], loops[1], loops[2], loops[3], loops[4],
					loops[5], loops[6], loops[7], loops[8], loops[9]);
			view.setLoopPane(new HBox());
			channels = new ToggleButton[8];
			for (int i = 0; i < channels.length; i++) channels[i] = new ToggleButton();
			view.setChannelButtons(channels[0], channels[1], channels[2], channels[3],
					channels[4], channels[5], channels[6], channels[7]);
			view.setChannelPane(new HBox());
			AudioPlayerUI ui = view.getPlayerDisplay();
			stems = new ArrayList<>();
			for (int i = 0; i < 6; i++) stems.add(new Label());
			ui.setDragExportChannel0(stems.get(0));
			ui.setDragExportChannel1(stems.get(1));
			ui.setDragExportChannel2(stems.get(2));
			ui.setDragExportChannel3(stems.get(3));
			ui.setDragExportChannel4(stems.get(4));
			ui.setDragExportChannel5(stems.get(5));
			mixLabel = new Label();
			ui.setDragExport(mixLabel);
			ui.setTimelinePlayButton(new Button());
			timeSlider = new Slider();
			ui.setTimelineTimeSlider(timeSlider);
			ui.setTimelineVolumeLabel(new Label());
			volumeSlider = new Slider(0, 100, 100);
			ui.setTimelineVolumeSlider(volumeSlider);
			mixer.start(new LibraryController());
			return null;
		});
	}

	@After
	public void tearDown() {
		SoundDataHub.getCurrent().removeListener(mixer.getAudioView());
		if (manager.getStream("mix") != null) manager.getStream("mix").destroy();
		if (previousLocal == null) System.clearProperty("AR_LOCAL_DESTINATION");
		else System.setProperty("AR_LOCAL_DESTINATION", previousLocal);
	}

	private static WaveData ramp(int frames) {
		PackedCollection data = new PackedCollection(1, frames);
		for (int i = 0; i < frames; i++) data.setMem(i, i / (double) frames);
		return new WaveData(data, 1000);
	}

	@Test
	public void playsInDirectThenDawModeWithLoopAndSeek() throws Exception {
		StreamingAudioPlayer stream = manager.getStream("mix");
		assertEquals(StreamingAudioPlayer.OutputMode.DIRECT, stream.getMode());
		Device device = new Device();
		stream.setDirectOutput(device);

		// A 2000-frame ramp is 2 s: auto-looped to one measure. The hub's channel 0 is player 1,
		// shown on the first channel button.
		SoundDataHub.getCurrent().selected(new SoundData("ramp", ramp(2000)));
		PackedCollection quarter = new PackedCollection(1, 1000);
		quarter.fill(0.25);
		File quarterFile = folder.newFile("quarter.wav");
		assertTrue(new WaveData(quarter, 1000).save(quarterFile));
		SoundDataHub.getCurrent().published(0, new SoundData(quarterFile.getPath()));
		assertEquals(2.0, stream.getPlayer().getTotalDuration(), 0.0);
		assertTrue(FxTestSupport.onFx(() -> channels[0].getStyle().contains("#44aa44") && !channels[1].isSelected()));
		SoundDataHub.getCurrent().play();
		assertTrue(stream.pump());
		assertEquals(100 / 2000.0 + 0.25, device.blocks.get(0)[100], 1e-12);

		// Half a measure is 1 s; the loop buttons are 1/8 ... 32 then off.
		FxTestSupport.onFx(() -> { loops[2].fire(); return null; });
		assertEquals(1.0, stream.getPlayer().getTotalDuration(), 0.0);
		FxTestSupport.onFx(() -> { loops[9].fire(); return null; });
		assertEquals(2.0, stream.getPlayer().getTotalDuration(), 0.0);

		SoundDataHub.getCurrent().seek(1.5);
		assertEquals(1.5, stream.getPlayer().getCurrentTime(), 1e-12);

		// DAW mode sends the blocks to the shared line; the device hears no more.
		long shared = manager.getLine("mix").getFramesWritten();
		FxTestSupport.onFx(() -> { daw.fire(); return null; });
		assertFalse(mixer.getAudioView().isDirect());
		assertEquals(StreamingAudioPlayer.OutputMode.SHARED, stream.getMode());
		stream.pump();
		assertEquals(1, device.blocks.size());
		assertEquals(shared + 1024, manager.getLine("mix").getFramesWritten());

		FxTestSupport.onFx(() -> { daw.fire(); return null; });
		assertEquals(StreamingAudioPlayer.OutputMode.DIRECT, stream.getMode());
		SoundDataHub.getCurrent().pause();
		assertFalse(stream.pump());
	}

	@Test
	public void timelineSlidersSeekAndSetTheVolume() throws Exception {
		StreamingAudioPlayer stream = manager.getStream("mix");
		Device device = new Device();
		stream.setDirectOutput(device);
		SoundDataHub.getCurrent().selected(new SoundData("ramp", ramp(2000)));

		Stage stage = FxTestSupport.onFx(() -> {
			Stage s = new Stage();
			s.setScene(new Scene(new HBox(10, timeSlider, volumeSlider), 300, 40));
			s.setX(100);
			s.setY(100);
			s.show();
			return s;
		});
		Robot robot = new Robot();
		robot.setAutoDelay(50);
		try {
			for (Slider slider : List.of(timeSlider, volumeSlider)) {
				Point p = centre(slider);
				robot.mouseMove(p.x, p.y);
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			}
			for (int i = 0; i < 50 && FxTestSupport.onFx(() -> volumeSlider.getValue()) == 100; i++) Thread.sleep(100);
			double time = FxTestSupport.onFx(() -> timeSlider.getValue()) / 100;
			double volume = FxTestSupport.onFx(() -> volumeSlider.getValue()) / 100;
			assertTrue(time > 0.3 && time < 0.7 && volume > 0.3 && volume < 0.7);

			// The 2 s ramp is sought to that share of it, and plays at that volume.
			assertEquals(2.0 * time, stream.getPlayer().getCurrentTime(), 1e-3);
			int from = (int) Math.round(2000 * time);
			SoundDataHub.getCurrent().play();
			stream.pump();
			assertEquals(volume * (from + 10) / 2000.0, device.blocks.get(0)[10], 1e-9);
		} finally {
			FxTestSupport.onFx(() -> { stage.close(); return null; });
		}
	}

	@Test
	public void aMixWithStemsOffersOneExportPerStem() throws Exception {
		File mix = folder.newFile("mix.wav");
		File stem0 = folder.newFile("stem0.wav");
		File stem1 = folder.newFile("stem1.wav");
		ramp(4000).save(stem0);
		ramp(4000).save(stem1);
		ramp(4000).save(mix);

		SoundDataHub.getCurrent().selected(new SoundData(mix.getPath(), List.of(stem0.getPath(), stem1.getPath())));
		List<Boolean> visible = FxTestSupport.onFx(() -> stems.stream().map(Label::isVisible).toList());
		assertEquals(List.of(true, true, false, false, false, false), visible);
		assertEquals("Drag to export stem 2", FxTestSupport.onFx(() -> stems.get(1).getTooltip().getText()));
		assertNull(FxTestSupport.onFx(() -> stems.get(2).getTooltip()));
	}

	@Test
	public void recordsInDawModeOnlySplitAtSilence() throws Exception {
		StreamingAudioPlayer stream = manager.getStream("mix");
		stream.setDirectOutput(new Device());

		// Two blocks of sound, twelve of silence (past the quarter second, counted at the recording
		// line's rate, that splits), then two of sound.
		PackedCollection data = new PackedCollection(1, 16 * 1024);
		for (int i = 0; i < 16 * 1024; i++) data.setMem(i, i < 2048 || i >= 14 * 1024 ? 0.5 : 0.0);
		SoundDataHub.getCurrent().selected(new SoundData("take", new WaveData(data, 1000)));
		SoundDataHub.getCurrent().play();

		// Direct mode refuses to record.
		FxTestSupport.onFx(() -> { record.fire(); return null; });
		assertFalse(FxTestSupport.onFx(() -> record.isSelected()));
		assertFalse(mixer.getRecordingManager().isRecording());

		FxTestSupport.onFx(() -> { daw.fire(); record.fire(); return null; });
		assertTrue(mixer.getRecordingManager().isRecording());
		assertTrue(FxTestSupport.onFx(() -> daw.isDisabled()));
		for (int i = 0; i < 16; i++) stream.pump();
		FxTestSupport.onFx(() -> { record.fire(); return null; });
		assertFalse(mixer.getRecordingManager().isRecording());

		List<RecordedTimeseries> recordings = mixer.getRecordingManager().getRecordings();
		assertEquals(1, recordings.size());
		assertEquals(2, recordings.get(0).getChildren().size());
		assertTrue(new File(System.getProperty("AR_LOCAL_DESTINATION"), "recordings").list().length > 0);
	}

	@Test
	public void exportsASceneMixThroughTheSaveDialogAndItsStemsByDrag() throws Exception {
		// A two-channel scene rendered as the Arrange mode renders it, a stem per channel and their
		// sum as the mix, then selected as PopulationControlsController selects it.
		AudioScene<?> scene = StableDurationHealthComputationTest.rampScene(2);
		ArrangementGenerationProcess process = new ArrangementGenerationProcess(
				new File(folder.newFolder("population"), "networks.xml").getPath());
		process.setNetworks(List.of(new GenomicNetwork(0, new ProjectedGenome(8))));
		process.iterate(scene, 1);
		AudioHealthScore score = process.getNetworks().get(0).getHealthScore();
		SoundDataHub.getCurrent().selected(new SoundData(score.getOutput(), score.getStems()));

		int frames = scene.getTotalSamples();
		double[] left = scene.renderChannel(0, frames).toArray();
		double[] right = scene.renderChannel(1, frames).toArray();
		double[] sum = new double[left.length];
		// The two ramps sum past full scale halfway up, where the 16-bit mix file saturates.
		for (int i = 0; i < sum.length; i++) sum[i] = Math.max(-1.0, Math.min(1.0, left[i] + right[i]));
		assertTrue(energy(left) > 0);

		// A click on the mix label opens the save dialog; the path is typed into its name field. (The
		// click is fired at the label: a window of the test's own holding the keyboard focus would
		// keep the typing from the dialog, which no window manager focuses here.)
		Robot robot = new Robot();
		robot.setAutoDelay(10);
		File dest = new File(folder.newFolder("export"), "mix.wav");
		Platform.runLater(() -> Event.fireEvent(mixLabel, new MouseEvent(MouseEvent.MOUSE_CLICKED,
				0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
				true, false, false, true, false, true, null)));
		saveAs(robot, dest);
		FxTestSupport.onFx(() -> null); // the copy is done once the click handler has returned
		WaveData exported = WaveData.load(dest);
		assertEquals(frames, exported.getFrameCount());
		assertEquals(energy(sum), energy(exported), energy(sum) * 1e-3);

		Stage stage = FxTestSupport.onFx(() -> {
			Stage s = new Stage();
			s.setScene(new Scene(new HBox(10, mixLabel, stems.get(0), stems.get(1)), 300, 60));
			for (Label l : List.of(mixLabel, stems.get(0), stems.get(1))) l.setMinSize(60, 40);
			s.setX(900);
			s.setY(900);
			s.show();
			return s;
		});

		try {
			// Each stem label drags out its channel's file.
			List<File> dragged = new CopyOnWriteArrayList<>();
			DragSupport.setExternalDragListener(dragged::add);
			for (int c = 0; c < 2; c++) {
				Point p = centre(stems.get(c));
				robot.mouseMove(p.x, p.y);
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				for (int d = 1; d <= 40 && dragged.size() <= c; d++) {
					robot.mouseMove(p.x + d, p.y + d / 2);
					Thread.sleep(50);
				}
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				assertEquals(c + 1, dragged.size());
				WaveData stem = WaveData.load(dragged.get(c));
				assertEquals(frames, stem.getFrameCount());
				assertEquals(energy(c == 0 ? left : right), energy(stem), energy(left) * 1e-3);
			}
		} finally {
			DragSupport.setExternalDragListener(null);
			FxTestSupport.onFx(() -> { stage.close(); return null; });
		}
	}

	private static double energy(double[] values) {
		double e = 0;
		for (double v : values) e += v * v;
		return e;
	}

	private static double energy(WaveData wave) {
		double e = 0;
		for (int c = 0; c < wave.getChannelCount(); c++) e += energy(wave.getChannelArray(c));
		return e;
	}

	private static Point centre(Node node) throws Exception {
		return FxTestSupport.onFx(() -> {
			Bounds b = node.localToScreen(node.getBoundsInLocal());
			return new Point((int) b.getCenterX(), (int) b.getCenterY());
		});
	}

	/**
	 * Types a path into the open save dialog's name field and presses Enter, again until the file
	 * is there: under Xvfb the dialog opens at the top left with its name field focused.
	 */
	private static void saveAs(Robot robot, File dest) throws Exception {
		// The screen is black where nothing is shown, until the dialog covers its top left.
		for (int i = 0; i < 100 && robot.getPixelColor(5, 5).getRed() < 100; i++) Thread.sleep(100);
		for (int attempt = 0; attempt < 10 && !dest.exists(); attempt++) {
			Thread.sleep(500);
			robot.mouseMove(400, 300);
			robot.keyPress(KeyEvent.VK_CONTROL);
			robot.keyPress(KeyEvent.VK_A);
			robot.keyRelease(KeyEvent.VK_A);
			robot.keyRelease(KeyEvent.VK_CONTROL);
			for (char c : dest.getPath().toCharArray()) {
				boolean shift = Character.isUpperCase(c) || c == '_';
				int code = switch (c) {
					case '/' -> KeyEvent.VK_SLASH;
					case '.' -> KeyEvent.VK_PERIOD;
					case '-', '_' -> KeyEvent.VK_MINUS;
					default -> KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(c));
				};
				if (shift) robot.keyPress(KeyEvent.VK_SHIFT);
				robot.keyPress(code);
				robot.keyRelease(code);
				if (shift) robot.keyRelease(KeyEvent.VK_SHIFT);
			}
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
			for (int i = 0; i < 30 && !dest.exists(); i++) Thread.sleep(100);
		}
	}
}
