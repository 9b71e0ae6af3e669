/*
 * One timed MIDI event as the pattern code uses it: a note (pitch, velocity and length in ticks),
 * a program (patch) change, a control change, a tempo, a time signature or a key signature, each
 * at a tick of a track. Made by the static factories; the fields a type lacks read as 0. Events
 * sort by tick, then track, then kind (tempo, signatures, patches and controls before notes at the
 * same tick), then channel and pitch.
 */
package org.galbenia.music.midi;

import java.util.Objects;

/**
 * A MIDI event at a tick of a track.
 */
public final class MidiNoteEvent implements Comparable<MidiNoteEvent> {
	/** The kinds of event. */
	public enum EventType {
		/** A note with a length. */
		NOTE,
		/** A program change. */
		PATCH_CHANGE,
		/** A control change. */
		CONTROL_CHANGE,
		/** A tempo change. */
		SET_TEMPO,
		/** A time signature. */
		TIME_SIGNATURE,
		/** A key signature. */
		KEY_SIGNATURE
	}

	private final EventType eventType;
	private final long tick;
	private final int track;
	private final int channel;
	private final int pitch, velocity;
	private final long durationTicks;
	private final int patch, controller, ccValue;
	private final double bpm;
	private final int nn, dd, sf, mi;

	private MidiNoteEvent(EventType type, long tick, int track, int channel, int pitch, int velocity,
						  long durationTicks, int patch, int controller, int ccValue, double bpm,
						  int nn, int dd, int sf, int mi) {
		this.eventType = type;
		this.tick = tick;
		this.track = track;
		this.channel = channel;
		this.pitch = pitch;
		this.velocity = velocity;
		this.durationTicks = durationTicks;
		this.patch = patch;
		this.controller = controller;
		this.ccValue = ccValue;
		this.bpm = bpm;
		this.nn = nn;
		this.dd = dd;
		this.sf = sf;
		this.mi = mi;
	}

	/** A note of a pitch (0-127) and velocity (0-127) lasting a number of ticks. */
	public static MidiNoteEvent note(long tick, int track, int channel, int pitch, int velocity, long durationTicks) {
		return new MidiNoteEvent(EventType.NOTE, tick, track, channel, pitch, velocity, durationTicks,
				0, 0, 0, 0, 0, 0, 0, 0);
	}

	/** A program change to a patch (0-127). */
	public static MidiNoteEvent patchChange(long tick, int track, int channel, int patch) {
		return new MidiNoteEvent(EventType.PATCH_CHANGE, tick, track, channel, 0, 0, 0,
				patch, 0, 0, 0, 0, 0, 0, 0);
	}

	/** A control change of a controller to a value. */
	public static MidiNoteEvent controlChange(long tick, int track, int channel, int controller, int value) {
		return new MidiNoteEvent(EventType.CONTROL_CHANGE, tick, track, channel, 0, 0, 0,
				0, controller, value, 0, 0, 0, 0, 0);
	}

	/** A tempo, in beats per minute. */
	public static MidiNoteEvent setTempo(long tick, int track, double bpm) {
		return new MidiNoteEvent(EventType.SET_TEMPO, tick, track, 0, 0, 0, 0, 0, 0, 0, bpm, 0, 0, 0, 0);
	}

	/** A time signature of nn beats of 1/2^dd notes. */
	public static MidiNoteEvent timeSignature(long tick, int track, int nn, int dd) {
		return new MidiNoteEvent(EventType.TIME_SIGNATURE, tick, track, 0, 0, 0, 0, 0, 0, 0, 0, nn, dd, 0, 0);
	}

	/** A key signature of sf sharps (negative: flats), minor when mi is 1. */
	public static MidiNoteEvent keySignature(long tick, int track, int sf, int mi) {
		return new MidiNoteEvent(EventType.KEY_SIGNATURE, tick, track, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, sf, mi);
	}

	/** The kind of event. */
	public EventType getEventType() { return eventType; }
	/** The tick of the event. */
	public long getTick() { return tick; }
	/** The tick of the event (same as {@link #getTick()}). */
	public long getOnset() { return tick; }
	/** The track. */
	public int getTrack() { return track; }
	/** The MIDI channel (0-15). */
	public int getChannel() { return channel; }
	/** The pitch of a note. */
	public int getPitch() { return pitch; }
	/** The velocity of a note. */
	public int getVelocity() { return velocity; }
	/** The length of a note in ticks. */
	public long getDurationTicks() { return durationTicks; }
	/** The length of a note in ticks (same as {@link #getDurationTicks()}). */
	public long getDuration() { return durationTicks; }
	/** The patch of a program change. */
	public int getPatch() { return patch; }
	/** The controller of a control change. */
	public int getController() { return controller; }
	/** The value of a control change. */
	public int getCcValue() { return ccValue; }
	/** The tempo, in beats per minute. */
	public double getBpm() { return bpm; }
	/** Beats per measure of a time signature. */
	public int getNn() { return nn; }
	/** The power of two of the beat unit of a time signature. */
	public int getDd() { return dd; }
	/** Sharps (positive) or flats (negative) of a key signature. */
	public int getSf() { return sf; }
	/** 1 for a minor key signature, 0 for major. */
	public int getMi() { return mi; }

	@Override
	public int compareTo(MidiNoteEvent o) {
		int c = Long.compare(tick, o.tick);
		if (c == 0) c = Integer.compare(track, o.track);
		if (c == 0) c = Integer.compare(order(eventType), order(o.eventType));
		if (c == 0) c = Integer.compare(channel, o.channel);
		if (c == 0) c = Integer.compare(pitch, o.pitch);
		return c;
	}

	/** Settings (tempo, signatures, patches, controls) come before notes at the same tick. */
	private static int order(EventType type) {
		switch (type) {
			case SET_TEMPO: return 0;
			case TIME_SIGNATURE: return 1;
			case KEY_SIGNATURE: return 2;
			case PATCH_CHANGE: return 3;
			case CONTROL_CHANGE: return 4;
			default: return 5;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MidiNoteEvent)) return false;
		MidiNoteEvent e = (MidiNoteEvent) o;
		return eventType == e.eventType && tick == e.tick && track == e.track && channel == e.channel
				&& pitch == e.pitch && velocity == e.velocity && durationTicks == e.durationTicks
				&& patch == e.patch && controller == e.controller && ccValue == e.ccValue
				&& Double.compare(bpm, e.bpm) == 0 && nn == e.nn && dd == e.dd && sf == e.sf && mi == e.mi;
	}

	@Override
	public int hashCode() {
		return Objects.hash(eventType, tick, track, channel, pitch, velocity, durationTicks, patch, controller, ccValue);
	}

	@Override
	public String toString() {
		return eventType + "@" + tick + " track " + track + " ch " + channel
				+ (eventType == EventType.NOTE ? " pitch " + pitch + " vel " + velocity + " len " + durationTicks : "");
	}
}
