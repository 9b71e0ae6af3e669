/*
 * The window of the realtime scene tester. It builds a scene from the WAV files named on the
 * command line (one note choice and one channel per file, a note on every beat of each measure)
 * and plays it in real time through the scene's realtime runner into the default output line,
 * showing the playing time with a play/stop button. Options: --bpm=N (120), --measures=N (2),
 * --seconds=N (stop and close after N seconds of play; 0, the default, plays until closed). On
 * closing it prints how many blocks and seconds it played.
 */
package com.galbenia.audio.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import com.galbenia.audio.pattern.ChannelPatternLayers;

import org.galbenia.audio.line.LineUtilities;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.audio.tone.WesternScales;
import org.galbenia.music.notes.FileNoteSource;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.PatternNote;
import org.galbenia.music.notes.PatternNoteAudioChoice;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.AudioSceneRealtimeRunner;
import org.galbenia.studio.RealtimeRunnerOptions;
import org.galbenia.studio.health.MultiChannelAudioOutput;

/**
 * The JavaFX application of {@link RealtimeSceneTester}.
 */
public class RealtimeSceneTesterJavaFX extends Application {
	/** The frames of each block played. */
	public static final int BUFFER_FRAMES = 1024;

	/** Opens the output line; the default line unless a caller sets another. */
	public static Supplier<OutputLine> lines = LineUtilities::getLine;

	private AudioScene<?> scene;
	private AudioSceneRealtimeRunner runner;
	private Thread pump;
	private volatile boolean playing;
	private volatile long blocksPlayed;
	private Label timeLabel;

	/**
	 * A scene of the given samples: one channel and note choice per file, each playing the file
	 * at C4 on every beat (4 to a measure) of every measure, looping over the measures.
	 *
	 * @param files      the samples, recorded at C4
	 * @param bpm        the tempo
	 * @param measures   the measures of the scene
	 * @param sampleRate frames per second
	 */
	public static AudioScene<?> scene(List<File> files, double bpm, int measures, int sampleRate) {
		AudioScene<?> scene = new AudioScene<>(null, bpm, Math.max(1, files.size()), 0, sampleRate);
		scene.setTotalMeasures(measures);
		scene.getChordProgression().setKey(WesternScales.major(WesternChromatic.C4, 1));
		scene.getChordProgression().setSize(1);
		scene.getChordProgression().setDuration(measures);

		for (int ch = 0; ch < files.size(); ch++) {
			NoteAudioChoice choice = new NoteAudioChoice(files.get(ch).getName());
			choice.getChannels().add(ch);
			choice.getSources().add(new FileNoteSource(files.get(ch).getPath(), WesternChromatic.C4));
			scene.getPatternManager().getChoices().add(choice);

			List<PatternElement> beats = new ArrayList<>();
			for (int b = 0; b < measures * 4; b++) {
				PatternElement e = new PatternElement(new PatternNote(List.of(new PatternNoteAudioChoice(0.0))), null, b / 4.0);
				e.setScalePosition(List.of(0.0));
				beats.add(e);
			}

			new ChannelPatternLayers(scene, ch).install(beats, choice, true, measures);
		}

		return scene;
	}

	@Override
	public void start(Stage stage) {
		Map<String, String> named = getParameters().getNamed();
		double bpm = Double.parseDouble(named.getOrDefault("bpm", "120"));
		int measures = Integer.parseInt(named.getOrDefault("measures", "2"));
		double seconds = Double.parseDouble(named.getOrDefault("seconds", "0"));
		List<File> files = getParameters().getUnnamed().stream().map(File::new).toList();

		OutputLine line = lines.get();
		scene = scene(files, bpm, measures, line.getSampleRate());
		runner = scene.runnerRealTime(new MultiChannelAudioOutput(line),
				IntStream.range(0, files.size()).boxed().toList(), BUFFER_FRAMES,
				new RealtimeRunnerOptions().loopFrames(scene.getTotalSamples()));
		runner.setup().get().run();

		timeLabel = new Label();
		Button play = new Button("Stop");
		play.setOnAction(e -> {
			playing = !playing;
			play.setText(playing ? "Stop" : "Play");
		});

		VBox root = new VBox(8, new Label(files.size() + " channel(s), " + bpm + " BPM, " + measures + " measure(s)"),
				timeLabel, play);
		root.setPadding(new Insets(12));
		stage.setTitle("Realtime Scene Tester");
		stage.setScene(new Scene(root, 320, 120));
		stage.setOnHidden(e -> stop());
		stage.show();

		playing = !files.isEmpty();
		play.setText(playing ? "Stop" : "Play");
		pump = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				if (!playing) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException ex) {
						return;
					}
					continue;
				}

				runner.tick().get().run();
				long played = ++blocksPlayed;
				double time = played * BUFFER_FRAMES / (double) line.getSampleRate();
				Platform.runLater(() -> timeLabel.setText(String.format("%.2f s", time)));
				if (seconds > 0 && time >= seconds) {
					playing = false;
					Platform.runLater(stage::close);
				}
			}
		}, "RealtimeSceneTester");
		pump.setDaemon(true);
		pump.start();
	}

	/** The blocks played so far. */
	public long getBlocksPlayed() { return blocksPlayed; }

	@Override
	public void stop() {
		playing = false;
		if (pump != null && pump.isAlive()) {
			pump.interrupt();
			System.out.println("Played " + blocksPlayed + " blocks of " + BUFFER_FRAMES + " frames");
		}
	}
}
