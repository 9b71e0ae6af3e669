/*
 * STAND-IN for SkyTNT's MIDI continuation model (a transformer over MIDI event tokens), whose
 * weights cannot be had. It keeps the model's outward form: it is opened from a weights
 * directory and continues a prompt of MIDI events with new notes on the allowed tracks, after
 * the end of the prompt. In place of sampling from the network it follows fixed rules, so the
 * same prompt always gives the same continuation:
 * - the key is the major scale (by tonic) that holds the most pitched prompt notes (drum
 *   channel 9 is left out), ties going to the tonic of the lowest prompt note, else C;
 * - the notes walk the scale by a fixed figure of degrees, one eighth note each, around the
 *   octave above the middle of the prompt's pitched notes (C5 without any);
 * - each note lands on the first allowed track (track 0 when none is given), on the MIDI
 *   channel the prompt's patch change for that track names (0 without one), at velocity 90.
 * The sampling settings (temperature, top-p, top-k) are accepted and not used.
 */
package org.galbenia.studio.midi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.galbenia.music.midi.MidiNoteEvent;

/**
 * Continues MIDI prompts (stand-in; see the file comment).
 */
public class SkyTntMidi {
	/** The MIDI channel of percussion, whose notes carry no pitch. */
	public static final int DRUM_CHANNEL = 9;

	private static final int[] MAJOR = { 0, 2, 4, 5, 7, 9, 11 };
	private static final int[] FIGURE = { 0, 2, 4, 2, 5, 4, 3, 1 };

	private final File weights;

	/**
	 * Opens the model from its weights directory.
	 *
	 * @param weightsPath the directory of the weights
	 * @throws IOException if the directory does not exist
	 */
	public SkyTntMidi(String weightsPath) throws IOException {
		if (weightsPath == null || !new File(weightsPath).isDirectory()) {
			throw new IOException("No SkyTNT weights directory at " + weightsPath);
		}
		this.weights = new File(weightsPath);
	}

	/** The weights directory. */
	public File getWeightsDirectory() { return weights; }

	/**
	 * Continues the prompt.
	 *
	 * @param prompt          the prompt events (may be null or empty)
	 * @param maxNewEvents    the number of new notes
	 * @param temperature     sampling temperature (unused by the stand-in)
	 * @param topP            nucleus cutoff (unused by the stand-in)
	 * @param topK            top-k cutoff (unused by the stand-in)
	 * @param ticksPerBeat    the tick density of prompt and result
	 * @param allowedTrackIds the tracks new notes may go on, or null for track 0
	 * @param newEventsOnly   true to return only the new events, false to return the prompt
	 *                        followed by them
	 * @return the events, in tick order after the prompt
	 */
	public List<MidiNoteEvent> generateFromEvents(List<MidiNoteEvent> prompt, int maxNewEvents,
												  double temperature, double topP, int topK,
												  int ticksPerBeat, int[] allowedTrackIds,
												  boolean newEventsOnly) {
		if (ticksPerBeat <= 0) throw new IllegalArgumentException("ticksPerBeat must be positive");
		List<MidiNoteEvent> events = prompt == null ? List.of() : prompt;
		int track = allowedTrackIds == null || allowedTrackIds.length == 0 ? 0 : allowedTrackIds[0];

		long end = 0;
		int channel = 0;
		int[] counts = new int[12];
		int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
		for (MidiNoteEvent e : events) {
			end = Math.max(end, e.getTick() + e.getDurationTicks());
			if (e.getEventType() == MidiNoteEvent.EventType.PATCH_CHANGE && e.getTrack() == track) {
				channel = e.getChannel();
			} else if (e.getEventType() == MidiNoteEvent.EventType.NOTE && e.getChannel() != DRUM_CHANNEL) {
				counts[e.getPitch() % 12]++;
				low = Math.min(low, e.getPitch());
				high = Math.max(high, e.getPitch());
			}
		}

		int tonic = low == Integer.MAX_VALUE ? 0 : key(counts, low % 12);
		int centre = low == Integer.MAX_VALUE ? 72 : (low + high) / 2 + 12;
		int base = centre - Math.floorMod(centre - tonic, 12);

		List<MidiNoteEvent> result = new ArrayList<>(newEventsOnly ? List.of() : events);
		long step = Math.max(1, ticksPerBeat / 2);
		for (int i = 0; i < maxNewEvents; i++) {
			int degree = FIGURE[i % FIGURE.length];
			int pitch = Math.min(127, base + MAJOR[degree % 7] + 12 * (degree / 7));
			result.add(MidiNoteEvent.note(end + i * step, track, channel, pitch, 90, step));
		}
		return result;
	}

	/** The tonic of the major scale holding the most notes; ties go to the preferred tonic. */
	private static int key(int[] counts, int preferred) {
		int best = preferred, bestCount = inScale(counts, preferred);
		for (int t = 0; t < 12; t++) {
			int c = inScale(counts, t);
			if (c > bestCount) { best = t; bestCount = c; }
		}
		return best;
	}

	private static int inScale(int[] counts, int tonic) {
		int n = 0;
		for (int d : MAJOR) n += counts[(tonic + d) % 12];
		return n;
	}
}
