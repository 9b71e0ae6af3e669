/*
 * The limits shared by the systems that generate audio under conditions (a text prompt,
 * reference clips, a drawing on the spatial canvas). The generation model makes at most
 * MAX_DURATION seconds in one run, so the drawing canvas and generation requests are sized to it.
 */
package org.galbenia.studio.ml;

/**
 * A system that generates audio from conditions.
 */
public interface ConditionalAudioSystem {
	/** The longest clip, in seconds, that one generation makes. */
	double MAX_DURATION = 11.0;
}
