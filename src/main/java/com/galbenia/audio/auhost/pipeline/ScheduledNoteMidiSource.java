package com.galbenia.audio.auhost.pipeline;

import com.galbenia.audio.auhost.AuStreamMidiEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An {@link AuditionMidiSource} built from a <b>finite list of scheduled notes</b> on an
 * absolute timeline. Each note contributes a NOTE_ON at its onset frame and a NOTE_OFF at its
 * end frame; the events of the notes starting in a window are served to the render driver
 * frame-ordered, one window at a time.
 *
 * <p>This base works in frames and knows nothing of musical time; subclasses convert their
 * notes to frames and hand this base the flat {@link Note} list via {@link #setNotes}.</p>
 *
 * <p>The timeline is bounded: {@code totalFrames()} is the latest note end plus a release tail.
 * {@link #isExhausted()} becomes true once a served window has reached or passed it.</p>
 */
public abstract class ScheduledNoteMidiSource implements AuditionMidiSource {

	/**
	 * Default trailing silence in frames (0.5 s at 44100 Hz), so the plugin's release after the
	 * last note-off is captured.
	 */
	public static final long DEFAULT_RELEASE_TAIL_FRAMES = 22_050L;

	/**
	 * One scheduled note on the phrase timeline.
	 */
	public static final class Note {

		private final long onsetFrame;
		private final long durationFrames;
		private final int channel;
		private final int pitch;
		private final int velocity;

		public Note(long onsetFrame, long durationFrames, int channel, int pitch, int velocity) {
			if (onsetFrame < 0) throw new IllegalArgumentException("onsetFrame must be >= 0");
			if (durationFrames < 1) throw new IllegalArgumentException("durationFrames must be >= 1");
			this.onsetFrame = onsetFrame;
			this.durationFrames = durationFrames;
			this.channel = channel;
			this.pitch = pitch;
			this.velocity = velocity;
		}

		/** Returns the frame this note turns on. */
		public long getOnsetFrame() { return onsetFrame; }

		/** Returns the note's sustained duration in frames. */
		public long getDurationFrames() { return durationFrames; }

		/** Returns the frame this note turns off ({@code onset + duration}). */
		public long getEndFrame() { return onsetFrame + durationFrames; }

		/** Returns the MIDI channel. */
		public int getChannel() { return channel; }

		/** Returns the MIDI pitch. */
		public int getPitch() { return pitch; }

		/** Returns the MIDI velocity. */
		public int getVelocity() { return velocity; }
	}

	/** The scheduled notes; ordered (by onset) at {@link #setNotes}. */
	private final List<Note> notes = new ArrayList<>();

	/** Trailing silence past the last note end, in frames. */
	private long releaseTailFrames = DEFAULT_RELEASE_TAIL_FRAMES;

	/** Cached timeline length: last note end + release tail. */
	private long totalFrames = DEFAULT_RELEASE_TAIL_FRAMES;

	/** Greatest exclusive window end reached so far (tail-exhaustion tracking). */
	private long queriedEnd = 0L;

	/**
	 * Replaces the scheduled notes and recomputes the timeline length.
	 *
	 * @param scheduled the notes to play (any order; sorted internally).
	 */
	protected void setNotes(List<Note> scheduled) {
		notes.clear();
		notes.addAll(scheduled);
		// List.sort is stable, so notes with equal onsets keep the order they were supplied in.
		notes.sort(Comparator.comparingLong(Note::getOnsetFrame));
		recomputeTotalFrames();
	}

	/**
	 * Sets the trailing release-tail silence (frames past the last note end).
	 *
	 * @param frames the release tail length; must be {@code >= 0}.
	 */
	protected void setReleaseTailFrames(long frames) {
		if (frames < 0) throw new IllegalArgumentException("releaseTailFrames must be >= 0");
		this.releaseTailFrames = frames;
		recomputeTotalFrames();
	}

	private void recomputeTotalFrames() {
		long lastEnd = 0L;
		for (Note n : notes) lastEnd = Math.max(lastEnd, n.getEndFrame());
		// With no notes, the timeline is just the release tail. With a zero tail and no notes it
		// is 0, which the ring render rejects.
		this.totalFrames = lastEnd + releaseTailFrames;
	}

	/** Returns an immutable copy of the scheduled notes (onset-ordered). */
	public List<Note> getNotes() {
		return List.copyOf(notes);
	}

	/** {@inheritDoc} */
	@Override
	public List<AuStreamMidiEvent> events(long startFrame, int frameCount) {
		if (frameCount <= 0) throw new IllegalArgumentException("frameCount must be positive");
		long windowEnd = startFrame + frameCount;
		// Exhaustion follows the furthest window end requested, not the note events. Any events
		// call, including the scan for the first note-on, can advance it until reset is called.
		queriedEnd = Math.max(queriedEnd, windowEnd);
		List<AuStreamMidiEvent> out = new ArrayList<>();
		for (Note n : notes) {
			long onset = n.getOnsetFrame();
			// A note is served only in the window holding its onset. Its note-off goes out in that
			// same window even when the end frame lies beyond it.
			if (onset >= startFrame && onset < windowEnd) {
				out.add(AuStreamMidiEvent.noteOn(onset, n.getChannel(), n.getPitch(), n.getVelocity()));
				// The note-off frame can be later than the window end; it relies on the plugin
				// keeping scheduled events until their sample time is reached.
				out.add(AuStreamMidiEvent.noteOff(n.getEndFrame(), n.getChannel(), n.getPitch()));
			}
		}
		// Stable sort by sample time: events on the same frame keep their emitted order.
		out.sort(Comparator.comparingLong(AuStreamMidiEvent::getSampleTime));
		return out;
	}

	/** {@inheritDoc} */
	@Override
	public long totalFrames() {
		return totalFrames;
	}

	/** {@inheritDoc} */
	@Override
	public void reset() {
		queriedEnd = 0L;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isExhausted() {
		// The source counts as exhausted once a requested window reaches the timeline end, even if
		// that window overshoots it.
		return queriedEnd >= totalFrames();
	}
}
