package com.galbenia.audio.ml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.galbenia.music.midi.MidiFileReader;
import org.galbenia.music.midi.MidiNoteEvent;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.studio.midi.SkyTntMidi;

/**
 * Standalone evaluation harness for {@link SkyTntAccompanimentGenerator}.
 *
 * <ol>
 *   <li><strong>Prompt</strong> &mdash; a deterministic 4-bar kick + snare +
 *       chord-pad pattern built directly as {@link MidiNoteEvent}s on the
 *       Kick, Drums and Harmony tracks.</li>
 *   <li><strong>ML accompaniment</strong> &mdash; the generator continues the
 *       prompt by up to {@link #MAX_NEW_EVENTS} events on the Lead track. If
 *       no usable SkyTNT weights are found, a no-op substrate returning no
 *       events is used instead.</li>
 *   <li><strong>Pattern conversion</strong> &mdash; the ML-generated events are
 *       translated via {@link MidiToPatternConverter} and the element count
 *       is reported.</li>
 *   <li><strong>MIDI write</strong> &mdash; prompt and accompaniment are merged
 *       and written as a single MIDI file via {@link MidiFileReader#write},
 *       followed by one file per track.</li>
 * </ol>
 *
 * <p>By default the merged MIDI lands at
 * {@code <user.dir>/target/skytnt-accompaniment-evaluation.mid}; the path can be
 * overridden via the {@code skytnt.output} system property.</p>
 */
public final class AccompanimentEvaluation {

	private static final Logger LOG = Logger.getLogger(AccompanimentEvaluation.class.getName());

	public static final String WEIGHTS_PROPERTY = "skytnt.weights";
	public static final String OUTPUT_PROPERTY = "skytnt.output";

	public static final int DEFAULT_BPM = 120;
	public static final int TICKS_PER_BEAT = 480;
	public static final int PROMPT_MEASURES = 4;
	public static final int BEATS_PER_MEASURE = 4;

	public static final int MAX_NEW_EVENTS = 128;

	public static final String DEFAULT_OUTPUT_NAME = "skytnt-accompaniment-evaluation.mid";

	// GM percussion channel is 9 (0-based).
	private static final int DRUM_MIDI_CHANNEL = 9;

	// Demo percussion notes (GM):
	private static final int KICK_PITCH = 36;      // C1, kick
	private static final int SNARE_PITCH = 38;     // D1, backbeat snare on 2 & 4

	// C major triad used for the harmony pad.
	private static final int[] HARMONY_PITCHES = { 60, 64, 67 };

	private AccompanimentEvaluation() {
	}

	/**
	 * Run the end-to-end accompaniment evaluation. Throws if loading the
	 * prompt or a MIDI write fails.
	 */
	public static void main(String[] args) throws Exception {
		// The default path is computed even when the property is set, because it is evaluated as
		// the argument.
		String weightsPath = System.getProperty(WEIGHTS_PROPERTY, resolveDefaultWeightsPath());
		File outputFile = resolveOutputFile();

		System.out.println("[SkyTNT Iteration 3 evaluation]");
		System.out.println("  weights path: " + weightsPath);
		System.out.println("  output path : " + outputFile.getAbsolutePath());

		// 1. Build the prompt: a quarter-note kick on every beat, a snare
		//    backbeat on 2 and 4, and a sustained C-major triad per measure.
		ChannelTrackMapping mapping = ChannelTrackMapping.defaultMapping();
		List<MidiNoteEvent> algorithmicPrompt = buildAlgorithmicPrompt(mapping);
		System.out.println("  prompt events: " + algorithmicPrompt.size());

		// 2. Load the substrate, falling back to a no-op one without weights.
		MidiContinuationModel substrate = loadSubstrate(weightsPath);

		// 3. Generate Lead accompaniment.
		SkyTntAccompanimentGenerator generator =
				new SkyTntAccompanimentGenerator(substrate, mapping);
		// 480 * 4 * 4 = 7680 ticks, the length of the prompt being continued.
		int promptDurationTicks = TICKS_PER_BEAT * BEATS_PER_MEASURE * PROMPT_MEASURES;
		List<MidiNoteEvent> accompaniment = generator.generateAccompaniment(
				algorithmicPrompt,
				ChannelTrackMapping.ROLE_LEAD,
				promptDurationTicks,
				MAX_NEW_EVENTS,
				1.0, 0.98, 20,
				TICKS_PER_BEAT);

		System.out.println("  ML accompaniment events (after slide-back): " + accompaniment.size());

		// 4. Convert the ML events into PatternElements and report the count.
		MidiToPatternConverter converter = new MidiToPatternConverter();
		NoteAudioChoice leadChoice = new NoteAudioChoice(ChannelTrackMapping.ROLE_LEAD);
		// With measuresTotal = 4, the converter keeps only events that start before tick 7680.
		List<PatternElement> elements = converter.convert(
				accompaniment, leadChoice,
				/* melodic */ true,
				(double) PROMPT_MEASURES,
				TICKS_PER_BEAT,
				BEATS_PER_MEASURE);

		// The converter drops non-NOTE events, pitches outside 21..108 and events outside the
		// 4-measure window; this difference counts them all.
		int skipped = accompaniment.size() - elements.size();
		System.out.println("  PatternElements produced by converter: "
				+ elements.size() + " (" + skipped + " events skipped)");

		// 5. Merge prompt + ML events and write the combined MIDI.
		List<MidiNoteEvent> merged = new ArrayList<>(algorithmicPrompt.size()
				+ accompaniment.size());
		merged.addAll(algorithmicPrompt);
		merged.addAll(accompaniment);
		// Uses MidiNoteEvent's natural ordering, so prompt and accompaniment events are
		// interleaved rather than appended.
		java.util.Collections.sort(merged);
		new MidiFileReader().write(merged, outputFile, TICKS_PER_BEAT);

		System.out.println("[done] wrote " + merged.size() + " events to "
				+ outputFile.getAbsolutePath());

		// 6. Write each track as a separate .mid file.
		writePerChannelFiles(merged, mapping, outputFile, TICKS_PER_BEAT);
	}

	/**
	 * Write each MIDI channel (track id) from {@code events} as its own {@code .mid}
	 * file under the directory of {@code combinedFile}. The filename pattern is
	 * {@code skytnt-accompaniment-evaluation-ch<NN>-<role>.mid} where {@code NN} is the
	 * two-digit track id and {@code role} is the lowercase role name from
	 * {@link ChannelTrackMapping#roleForTrack(int)} (or {@code "unknown"} when no
	 * role is bound). Tracks without any NOTE events are skipped.
	 *
	 * @param events all events to split by channel
	 * @param mapping the role-by-track-id mapping used to pick filenames
	 * @param combinedFile the combined output file (its parent directory is
	 *                     used for the per-channel files)
	 * @param ticksPerBeat the tick density of the source events
	 * @return the number of channel files actually written
	 * @throws Exception if any file write fails
	 */
	static int writePerChannelFiles(List<MidiNoteEvent> events,
									ChannelTrackMapping mapping,
									File combinedFile,
									int ticksPerBeat) throws Exception {
		// LinkedHashMap keeps tracks in order of first appearance in the sorted events, and files
		// are written in that order.
		Map<Integer, List<MidiNoteEvent>> byTrack = new LinkedHashMap<>();
		for (MidiNoteEvent e : events) {
			byTrack.computeIfAbsent(e.getTrack(), k -> new ArrayList<>()).add(e);
		}

		File dir = combinedFile.getParentFile();
		// A bare file name has no parent, so the per-track files go to the working directory.
		if (dir == null) {
			dir = new File(".");
		}

		int written = 0;
		for (Map.Entry<Integer, List<MidiNoteEvent>> entry : byTrack.entrySet()) {
			int trackId = entry.getKey();
			List<MidiNoteEvent> trackEvents = entry.getValue();
			// Tracks holding only non-NOTE events get no file and are not counted.
			boolean hasNote = trackEvents.stream()
					.anyMatch(e -> e.getEventType() == MidiNoteEvent.EventType.NOTE);
			if (!hasNote) {
				// Skip tracks without any note events.
				continue;
			}
			String role = roleForTrack(mapping, trackId);
			// %02d pads the id, so the default Lead track 4 becomes "...-ch04-lead.mid".
			String filename = String.format("skytnt-accompaniment-evaluation-ch%02d-%s.mid", trackId, role);
			File outFile = new File(dir, filename);
			new MidiFileReader().write(trackEvents, outFile, ticksPerBeat);
			LOG.info(String.format("Wrote channel %d (%s): %d events → %s",
					trackId, role, trackEvents.size(), outFile.getAbsolutePath()));
			written++;
		}

		LOG.info(String.format("Generated %d per-channel .mid files at %s", written,
				dir.getAbsolutePath()));
		return written;
	}

	/** Resolve the role for {@code trackId}, lowercased, or {@code "unknown"}. */
	static String roleForTrack(ChannelTrackMapping mapping, int trackId) {
		return mapping.roleForTrack(trackId)
				.map(String::toLowerCase)
				.orElse("unknown");
	}

	/** Resolve the default SkyTNT weights directory via {@link SkyTntWeights#defaultPath()}. */
	static String resolveDefaultWeightsPath() {
		return SkyTntWeights.defaultPath();
	}

	/** Resolve the output path; honours {@link #OUTPUT_PROPERTY}. Creates the parent directory if missing. */
	static File resolveOutputFile() {
		String override = System.getProperty(OUTPUT_PROPERTY);
		File file;
		if (override != null) {
			file = new File(override);
		} else {
			file = new File(new File(System.getProperty("user.dir"), "target"),
					DEFAULT_OUTPUT_NAME);
		}
		File parent = file.getParentFile();
		// The result of mkdirs is ignored; if it fails, the later MIDI write fails.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return file;
	}

	/**
	 * Build a deterministic 4-bar prompt on the Kick, Drums and Harmony tracks.
	 *
	 * <ul>
	 *   <li>Kick (GM percussion): one quarter-note kick every beat.</li>
	 *   <li>Drums (GM percussion): snare on beats 2 and 4.</li>
	 *   <li>Harmony (MIDI channel 0): a C-major triad (60, 64, 67) held for
	 *       each whole measure.</li>
	 * </ul>
	 */
	static List<MidiNoteEvent> buildAlgorithmicPrompt(ChannelTrackMapping mapping) {
		// With the defaults this yields 4 measures * (4 kicks + 2 snares + 3 pad notes) = 36
		// events.
		List<MidiNoteEvent> events = new ArrayList<>();
		int kickTrack = mapping.trackId(ChannelTrackMapping.ROLE_KICK);
		int drumsTrack = mapping.trackId(ChannelTrackMapping.ROLE_DRUMS);
		int harmonyTrack = mapping.trackId(ChannelTrackMapping.ROLE_HARMONY);

		int beatTicks = TICKS_PER_BEAT;
		int measureTicks = beatTicks * BEATS_PER_MEASURE;
		long quarterDuration = beatTicks;
		long wholeDuration = measureTicks;

		for (int m = 0; m < PROMPT_MEASURES; m++) {
			// The long cast keeps the tick arithmetic from overflowing int if the measure count is
			// raised.
			long measureStart = (long) m * measureTicks;
			for (int b = 0; b < BEATS_PER_MEASURE; b++) {
				long tick = measureStart + (long) b * beatTicks;
				// Kick on every beat.
				events.add(MidiNoteEvent.note(tick, kickTrack, DRUM_MIDI_CHANNEL,
						KICK_PITCH, 100, quarterDuration));
				// Snare on beats 2 and 4.
				if (b == 1 || b == 3) {
					events.add(MidiNoteEvent.note(tick, drumsTrack, DRUM_MIDI_CHANNEL,
							SNARE_PITCH, 96, quarterDuration));
				}
			}
			// Sustained C-major triad pad for the whole measure.
			for (int pitch : HARMONY_PITCHES) {
				// The pad uses MIDI channel 0, while kick and snare share channel 9 on separate
				// tracks.
				events.add(MidiNoteEvent.note(measureStart, harmonyTrack, 0,
						pitch, 70, wholeDuration));
			}
		}

		// Sort so the events are in tick order.
		java.util.Collections.sort(events);
		return events;
	}

	/**
	 * Load the {@link MidiContinuationModel} backend from {@code weightsPath}.
	 *
	 * <p>If {@code weightsPath} is a directory, a {@link SkyTntMidi} model is
	 * loaded from it and wrapped in a {@link SkyTntMidiContinuationAdapter}.
	 * If the directory is absent or loading fails with an {@link IOException},
	 * a no-op model that always returns an empty list is returned instead,
	 * and a message says which case occurred.</p>
	 */
	static MidiContinuationModel loadSubstrate(String weightsPath) {
		File weightsDir = new File(weightsPath);
		// A missing path and a path that is a plain file both take this fallback.
		if (!weightsDir.isDirectory()) {
			System.out.println("  weights not found at " + weightsPath
					+ "; falling back to no-op substrate");
			// The fallback ignores every argument, so the accompaniment is empty and the converter
			// returns no elements.
			return (prompt, maxNew, temperature, topP, topK, ticksPerBeat, allowed) -> Collections.emptyList();
		}
		try {
			SkyTntMidi model = new SkyTntMidi(weightsPath);
			return new SkyTntMidiContinuationAdapter(model);
		} catch (IOException e) {
			System.out.println("  unable to load weights from " + weightsPath
					+ " (" + e.getMessage() + "); falling back to no-op substrate");
			return (prompt, maxNew, temperature, topP, topK, ticksPerBeat, allowed) -> Collections.emptyList();
		}
	}

}
