/*
 * The least a source of audio offers: an identifier that stays the same for the same sound, by
 * which the library indexes it.
 */
package org.galbenia.audio.data;

/**
 * A source of audio known by an identifier.
 */
public interface AudioDataProvider {
	/**
	 * The identifier of the audio, equal for sources of the same sound; null when it cannot be
	 * determined (for example, an unreadable file).
	 */
	String getIdentifier();
}
