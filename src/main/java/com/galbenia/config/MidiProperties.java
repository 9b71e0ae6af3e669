package com.galbenia.config;

/**
 * System properties for MIDI device configuration.
 */
public enum MidiProperties implements PersistentProperties.Property {
	/**
	 * Keys for MIDI input settings.
	 */
	AR_MIDI_INPUT_DEVICE,  // Name of the MIDI input device to use
	AR_MIDI_BASE_NOTE      // Base MIDI note number
}
