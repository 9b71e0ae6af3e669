package com.galbenia.audio.auhost.pipeline;

import com.galbenia.audio.auhost.AuStreamMidiEvent;

import java.util.List;

/**
 * A per-window MIDI event source the Audition-side render driver pulls from a phrase timeline.
 * The driver advances the phrase in fixed-length windows, asking the source for the events that
 * fall inside each window, so no whole-phrase event representation needs to be handed to the
 * plugin up front.
 *
 * <p><b>Contract:</b> the driver issues forward-moving, contiguous windows
 * ([{@code startFrame}, {@code startFrame + frameCount})) and schedules the returned events before
 * rendering that window. Implementations need not support random access or overlapping windows.
 * Event frames are absolute within the phrase timeline; events must carry their NOTE_OFF as well
 * as NOTE_ON ({@link ScheduledNoteMidiSource} derives both from the note range).</p>
 */
public interface AuditionMidiSource {

	/**
	 * Returns the MIDI events that fall inside the window
	 * [{@code startFrame}, {@code startFrame + frameCount}), with frames absolute within the phrase
	 * timeline. Called with forward-moving, contiguous windows.
	 *
	 * @param startFrame the window's first frame.
	 * @param frameCount the window length in frames (positive).
	 * @return the in-window events; never {@code null} (empty when nothing sounds).
	 */
	List<AuStreamMidiEvent> events(long startFrame, int frameCount);

	/**
	 * Returns the phrase timeline's length in frames. An unbounded (e.g. looping) source reports
	 * {@link Long#MAX_VALUE}; such a timeline cannot be rendered whole.
	 */
	long totalFrames();

	/**
	 * Resets the source to its timeline start so the same phrase can be rendered again.
	 */
	void reset();

	/**
	 * Returns {@code true} once the windows served so far cover the whole timeline — the render
	 * driver stops requesting windows once this is true.
	 */
	boolean isExhausted();
}
