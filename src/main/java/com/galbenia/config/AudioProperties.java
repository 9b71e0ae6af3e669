/*
 * Enumerates the audio sample rate setting key for PersistentProperties.
 */
package com.galbenia.config;

public enum AudioProperties implements PersistentProperties.Property {
	AR_AUDIO_SAMPLE_RATE
}
