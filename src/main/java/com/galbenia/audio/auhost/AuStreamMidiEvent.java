/*
 * Holds one MIDI channel-voice event together with the absolute sample time it is scheduled at.
 * The event comes either from the public constructor (and its noteOn and noteOff factories) or
 * from the four numeric fields of a decoded host reply. toJson writes it back out under the same
 * four field names. Both constructors mask the bytes into MIDI range, so every getter and test
 * works on in-range values. isNoteOn and isNoteOff look only at the high nibble of the status byte
 * plus the velocity, and getNoteKey lets a note start be matched to its release on the same
 * channel and note.
 */
package com.galbenia.audio.auhost;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A single MIDI channel-voice event scheduled at an absolute sample time.
 *
 * <p>{@code status}, {@code data1} and {@code data2} are the raw MIDI channel-voice
 * bytes for one event: {@code NOTE_ON} with {@code data2 > 0} is a note start,
 * {@code data2 == 0} is the same note behaving as a {@code NOTE_OFF}, and a true
 * {@code NOTE_OFF} is a note end. The low nibble of {@code status} carries the
 * channel; {@code data1} is the note number; {@code data2} is the velocity. This
 * class is a plain value holder.</p>
 */
public final class AuStreamMidiEvent {

	/** Status byte for {@code NOTE_ON} with any channel ({@code 0x90}). */
	private static final int NOTE_ON = 0x90;

	/** Status byte for {@code NOTE_OFF} with any channel ({@code 0x80}). */
	private static final int NOTE_OFF = 0x80;

	/** Mask selecting the channel nibble of a status byte. */
	private static final int CHANNEL_MASK = 0x0F;

	/** JSON field carrying the event's absolute sample time. */
	private static final String SAMPLE_TIME = "sample_time";

	/** JSON field carrying the raw MIDI status byte. */
	private static final String STATUS = "status";

	/** JSON field carrying the first MIDI data byte (note number). */
	private static final String DATA1 = "data1";

	/** JSON field carrying the second MIDI data byte (velocity). */
	private static final String DATA2 = "data2";

	/** Absolute sample time at which this event is scheduled. */
	private final long sampleTime;

	/** Raw MIDI status byte (message type and channel). */
	private final int status;

	/** First MIDI data byte (the note number for note events). */
	private final int data1;

	/** Second MIDI data byte (the velocity for note events). */
	private final int data2;

	/**
	 * Creates a MIDI event from its already-decomposed fields. The status byte is
	 * masked to 8 bits and the data bytes to 7 bits.
	 *
	 * @param sampleTime absolute sample time to schedule the event at
	 * @param status     raw MIDI status byte (channel in the low nibble)
	 * @param data1      first data byte (note number)
	 * @param data2      second data byte (velocity)
	 */
	public AuStreamMidiEvent(long sampleTime, int status, int data1, int data2) {
		this.sampleTime = sampleTime;
		// Masking keeps the stored bytes in MIDI range whatever the caller passes. For example,
		// status 0x190 is stored as 0x90, and a velocity of 200 is stored as 72, because only its
		// low 7 bits survive.
		this.status = status & 0xFF;
		this.data1 = data1 & 0x7F;
		this.data2 = data2 & 0x7F;
	}

	/**
	 * Package-private construction from a decoded host reply.
	 *
	 * @param reply the decoded inline reply object
	 * @throws IOException if a required field is missing or malformed
	 */
	AuStreamMidiEvent(AUHostReply reply) throws IOException {
		// Each requireNumber call throws IOException when its field is missing or malformed, so no
		// partially built event is ever produced. The values then pass through the same masking as
		// the public constructor.
		this(reply.requireNumber(SAMPLE_TIME).longValue(),
				reply.requireNumber(STATUS).intValue(),
				reply.requireNumber(DATA1).intValue(),
				reply.requireNumber(DATA2).intValue());
	}

	/**
	 * Creates a {@code NOTE_ON} event on the given channel at the given sample
	 * time. A velocity of zero makes the event a release (see {@link #isNoteOff}),
	 * so callers wanting a note start should pass velocity at least 1, or use
	 * {@link #noteOff} for a release.
	 *
	 * @param sampleTime absolute sample time to fire the event
	 * @param channel    MIDI channel (0-15)
	 * @param note       MIDI note number (0-127)
	 * @param velocity   note velocity (0-127)
	 * @return the {@code NOTE_ON} event
	 */
	public static AuStreamMidiEvent noteOn(long sampleTime, int channel, int note, int velocity) {
		// Only the low nibble of the channel is used, so channel 2 gives status 0x92 and channel
		// 17 wraps to channel 1. A velocity of 0 produces an event that isNoteOff reports as a
		// release.
		return new AuStreamMidiEvent(sampleTime, NOTE_ON | (channel & CHANNEL_MASK), note, velocity);
	}

	/**
	 * Creates a {@code NOTE_OFF} event on the given channel at the given sample
	 * time, with release velocity zero.
	 *
	 * @param sampleTime absolute sample time to fire the event
	 * @param channel    MIDI channel (0-15)
	 * @param note       MIDI note number (0-127)
	 * @return the {@code NOTE_OFF} event
	 */
	public static AuStreamMidiEvent noteOff(long sampleTime, int channel, int note) {
		// The release always carries velocity 0, and the channel wraps the same way as in noteOn.
		return new AuStreamMidiEvent(sampleTime, NOTE_OFF | (channel & CHANNEL_MASK), note, 0);
	}

	/**
	 * Returns the absolute sample time at which this event is scheduled.
	 *
	 * @return the event's sample time
	 */
	public long getSampleTime() {
		return sampleTime;
	}

	/**
	 * Returns the raw MIDI status byte (message type and channel).
	 *
	 * @return the status byte
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Returns the first MIDI data byte (the note number for note events).
	 *
	 * @return data byte 1
	 */
	public int getData1() {
		return data1;
	}

	/**
	 * Returns the second MIDI data byte (the velocity for note events).
	 *
	 * @return data byte 2
	 */
	public int getData2() {
		return data2;
	}

	/**
	 * Builds the JSON fields for this event.
	 *
	 * @return the event fields
	 */
	Map<String, Object> toJson() {
		// LinkedHashMap keeps insertion order, so the fields always come out as sample_time,
		// status, data1, data2.
		Map<String, Object> json = new LinkedHashMap<>();
		json.put(SAMPLE_TIME, sampleTime);
		json.put(STATUS, status);
		json.put(DATA1, data1);
		json.put(DATA2, data2);
		return json;
	}

	/**
	 * Returns true when this is a note-on with a non-zero velocity (a true note
	 * start rather than a velocity-zero release).
	 *
	 * @return true if this event starts a note
	 */
	public boolean isNoteOn() {
		// Comparing only the high nibble ignores the channel. For example, status 0x93 with
		// velocity 64 is a note start on channel 3.
		return (status & 0xF0) == NOTE_ON && data2 > 0;
	}

	/**
	 * Returns true when this is a note-off or a velocity-zero note-on (a release).
	 *
	 * @return true if this event releases a note
	 */
	public boolean isNoteOff() {
		int kind = status & 0xF0;
		// Any other message kind, such as status 0xB0, is neither a start nor a release, so both
		// tests return false for it.
		return kind == NOTE_OFF || (kind == NOTE_ON && data2 == 0);
	}

	/**
	 * Returns the MIDI channel of this event (0-15, from the low nibble of the
	 * status byte).
	 *
	 * @return the channel
	 */
	public int getChannel() {
		return status & CHANNEL_MASK;
	}

	/**
	 * Returns a key identifying this event's (channel, note) pair for pairing a
	 * start with its release: {@code channel * 128 + note}.
	 *
	 * @return the (channel, note) key
	 */
	public int getNoteKey() {
		// data1 is always below 128 after masking, so keys are unique per pair and range from 0 to
		// 2047. For example, channel 1, note 60 gives key 188.
		return getChannel() * 128 + data1;
	}
}
