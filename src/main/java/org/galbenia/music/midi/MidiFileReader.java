/*
 * Reads and writes standard MIDI files through javax.sound.midi. Reading pairs each note-on with
 * the next note-off (or note-on of velocity 0) of the same channel and pitch, giving note events
 * with lengths, and keeps program changes, control changes, tempos, time and key signatures.
 * Writing puts each event's track number into a track of its own.
 */
package org.galbenia.music.midi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Standard MIDI file input and output for {@link MidiNoteEvent}s.
 */
public class MidiFileReader {
	private static final int META_TEMPO = 0x51;
	private static final int META_TIME_SIGNATURE = 0x58;
	private static final int META_KEY_SIGNATURE = 0x59;
	private static final int META_END_OF_TRACK = 0x2F;

	private int ticksPerBeat;

	/** A reader; {@link #getTicksPerBeat()} is 0 until a file is read. */
	public MidiFileReader() { }

	/** The ticks per quarter note of the last file read. */
	public int getTicksPerBeat() { return ticksPerBeat; }

	/**
	 * Reads the events of a MIDI file, in their natural order (by tick, track, kind, channel and
	 * pitch).
	 *
	 * @param file the file
	 * @return the events
	 * @throws IOException if the file cannot be read or is not a PPQ MIDI file
	 */
	public List<MidiNoteEvent> read(File file) throws IOException {
		Sequence sequence;
		try {
			sequence = MidiSystem.getSequence(file);
		} catch (InvalidMidiDataException e) {
			throw new IOException("Not a MIDI file: " + file, e);
		}

		if (sequence.getDivisionType() != Sequence.PPQ) {
			throw new IOException("Only PPQ timing is supported: " + file);
		}
		ticksPerBeat = sequence.getResolution();

		List<MidiNoteEvent> events = new ArrayList<>();
		Track[] tracks = sequence.getTracks();
		for (int t = 0; t < tracks.length; t++) {
			Map<Integer, Deque<long[]>> open = new HashMap<>();
			for (int i = 0; i < tracks[t].size(); i++) {
				MidiEvent event = tracks[t].get(i);
				readEvent(t, event.getTick(), event.getMessage(), open, events);
			}
		}

		Collections.sort(events);
		return events;
	}

	private static void readEvent(int track, long tick, MidiMessage message,
								  Map<Integer, Deque<long[]>> open, List<MidiNoteEvent> events) {
		if (message instanceof ShortMessage) {
			ShortMessage m = (ShortMessage) message;
			int key = m.getChannel() * 128 + m.getData1();
			switch (m.getCommand()) {
				case ShortMessage.NOTE_ON:
					if (m.getData2() > 0) {
						open.computeIfAbsent(key, k -> new ArrayDeque<>()).addLast(new long[] { tick, m.getData2() });
						return;
					}
					// A note-on of velocity 0 ends a note.
				case ShortMessage.NOTE_OFF:
					Deque<long[]> started = open.get(key);
					if (started != null && !started.isEmpty()) {
						long[] on = started.removeFirst();
						events.add(MidiNoteEvent.note(on[0], track, m.getChannel(), m.getData1(),
								(int) on[1], tick - on[0]));
					}
					return;
				case ShortMessage.PROGRAM_CHANGE:
					events.add(MidiNoteEvent.patchChange(tick, track, m.getChannel(), m.getData1()));
					return;
				case ShortMessage.CONTROL_CHANGE:
					events.add(MidiNoteEvent.controlChange(tick, track, m.getChannel(), m.getData1(), m.getData2()));
					return;
				default:
					return;
			}
		} else if (message instanceof MetaMessage) {
			MetaMessage m = (MetaMessage) message;
			byte[] d = m.getData();
			if (m.getType() == META_TEMPO && d.length == 3) {
				int micros = ((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
				events.add(MidiNoteEvent.setTempo(tick, track, 60_000_000.0 / micros));
			} else if (m.getType() == META_TIME_SIGNATURE && d.length >= 2) {
				events.add(MidiNoteEvent.timeSignature(tick, track, d[0] & 0xFF, d[1] & 0xFF));
			} else if (m.getType() == META_KEY_SIGNATURE && d.length >= 2) {
				events.add(MidiNoteEvent.keySignature(tick, track, d[0], d[1] & 0xFF));
			}
		}
	}

	/**
	 * Writes events to a type 1 MIDI file, one MIDI track per event track number.
	 *
	 * @param events       the events
	 * @param file         the file to write
	 * @param ticksPerBeat ticks per quarter note
	 * @throws IOException if the file cannot be written or an event is not valid MIDI
	 */
	public void write(List<MidiNoteEvent> events, File file, int ticksPerBeat) throws IOException {
		try {
			Sequence sequence = new Sequence(Sequence.PPQ, ticksPerBeat);
			Map<Integer, Track> tracks = new TreeMap<>();
			events.stream().map(MidiNoteEvent::getTrack).sorted().distinct()
					.forEach(t -> tracks.put(t, sequence.createTrack()));
			if (tracks.isEmpty()) sequence.createTrack();

			for (MidiNoteEvent e : events) {
				Track track = tracks.get(e.getTrack());
				for (MidiEvent m : toMidi(e)) track.add(m);
			}

			MidiSystem.write(sequence, 1, file);
		} catch (InvalidMidiDataException e) {
			throw new IOException("Cannot write MIDI to " + file + ": " + e.getMessage(), e);
		}
	}

	private static List<MidiEvent> toMidi(MidiNoteEvent e) throws InvalidMidiDataException {
		List<MidiEvent> out = new ArrayList<>();
		switch (e.getEventType()) {
			case NOTE:
				out.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, e.getChannel(), e.getPitch(), e.getVelocity()), e.getTick()));
				out.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, e.getChannel(), e.getPitch(), 0),
						e.getTick() + Math.max(0, e.getDurationTicks())));
				break;
			case PATCH_CHANGE:
				out.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, e.getChannel(), e.getPatch(), 0), e.getTick()));
				break;
			case CONTROL_CHANGE:
				out.add(new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, e.getChannel(), e.getController(), e.getCcValue()), e.getTick()));
				break;
			case SET_TEMPO:
				int micros = (int) Math.round(60_000_000.0 / e.getBpm());
				out.add(new MidiEvent(new MetaMessage(META_TEMPO,
						new byte[] { (byte) (micros >> 16), (byte) (micros >> 8), (byte) micros }, 3), e.getTick()));
				break;
			case TIME_SIGNATURE:
				out.add(new MidiEvent(new MetaMessage(META_TIME_SIGNATURE,
						new byte[] { (byte) e.getNn(), (byte) e.getDd(), 24, 8 }, 4), e.getTick()));
				break;
			case KEY_SIGNATURE:
				out.add(new MidiEvent(new MetaMessage(META_KEY_SIGNATURE,
						new byte[] { (byte) e.getSf(), (byte) e.getMi() }, 2), e.getTick()));
				break;
			default:
				throw new InvalidMidiDataException("Unknown event type " + e.getEventType());
		}
		return out;
	}
}
