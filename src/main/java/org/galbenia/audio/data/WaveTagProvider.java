/*
 * Defines the contract for per-file taggers: each reports a tag version and a minimum analysis
 * window, and adds tags to WaveDetails. The two-argument tag falls back to the metadata-only form,
 * so a provider that needs decoded audio must override it.
 */
package org.galbenia.audio.data;

/**
 * Decides tags for a single audio file, given its {@link WaveDetails} and,
 * optionally, its decoded {@link WaveData}.
 */
public interface WaveTagProvider {

	/** The {@link TagModelVersion} of this provider. */
	TagModelVersion getTagVersion();

	/**
	 * The minimum number of audio sample frames this provider needs to tag a file.
	 *
	 * @param sampleRate the audio sample rate in Hz
	 * @return the minimum analysis window, in audio sample frames
	 */
	default int getMinimumAnalysisFrames(int sampleRate) {
		// Asks for a single frame at any sample rate, so the sampleRate argument has no effect
		// here.
		return 1;
	}

	/**
	 * Inspects the given file details and contributes tag entries to them.
	 *
	 * @param details the file details to inspect
	 * @return {@code true} if tags were modified
	 */
	boolean tag(WaveDetails details);

	/**
	 * Tags using both the file's metadata and its decoded audio. The default
	 * delegates to {@link #tag(WaveDetails)}.
	 *
	 * @param details the file details to inspect
	 * @param audio   the file's decoded audio
	 * @return {@code true} if tags were modified
	 */
	default boolean tag(WaveDetails details, WaveData audio) {
		// The decoded audio is ignored, so providers that only use metadata do not have to
		// override this method.
		return tag(details);
	}
}
