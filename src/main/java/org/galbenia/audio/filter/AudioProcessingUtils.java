/*
 * Prepares audio processing before the program builds its scene. The output sample rate that
 * every line, render and recording uses (OutputLine.sampleRate) is fixed here, from the setting
 * AR_AUDIO_SAMPLE_RATE that start-up has applied, and checked: a rate that is not positive stops
 * start-up with an error instead of failing later inside a render.
 */
package org.galbenia.audio.filter;

import org.galbenia.audio.line.OutputLine;
import org.galbenia.io.Console;

/**
 * Start-up of audio processing.
 */
public final class AudioProcessingUtils {
	private static boolean initialized;

	private AudioProcessingUtils() { }

	/**
	 * Fixes and checks the output sample rate. Calling it again does nothing more.
	 *
	 * @throws IllegalStateException when the sample rate is not positive
	 */
	public static synchronized void init() {
		if (initialized) return;

		int rate = OutputLine.sampleRate;
		if (rate <= 0) {
			throw new IllegalStateException("AR_AUDIO_SAMPLE_RATE must be positive, not " + rate);
		}

		Console.root().features(AudioProcessingUtils.class).log("Audio processing at " + rate + " Hz");
		initialized = true;
	}
}
