/*
 * The 88 keys of a piano in twelve-tone equal steps, from A0 to C8, named by pitch class and
 * octave (sharps spelled with S, as in CS4). A key's position is its index on the keyboard, so A0
 * is 0, middle C (C4) is 39 and A4 is 48; MIDI note numbers 21 to 108 cover the same keys.
 */
package org.galbenia.audio.tone;

/**
 * The keys of a piano keyboard, lowest first.
 */
public enum WesternChromatic implements KeyPosition<WesternChromatic> {
	A0, AS0, B0,
	C1, CS1, D1, DS1, E1, F1, FS1, G1, GS1, A1, AS1, B1,
	C2, CS2, D2, DS2, E2, F2, FS2, G2, GS2, A2, AS2, B2,
	C3, CS3, D3, DS3, E3, F3, FS3, G3, GS3, A3, AS3, B3,
	C4, CS4, D4, DS4, E4, F4, FS4, G4, GS4, A4, AS4, B4,
	C5, CS5, D5, DS5, E5, F5, FS5, G5, GS5, A5, AS5, B5,
	C6, CS6, D6, DS6, E6, F6, FS6, G6, GS6, A6, AS6, B6,
	C7, CS7, D7, DS7, E7, F7, FS7, G7, GS7, A7, AS7, B7,
	C8;

	/**
	 * The key's index on the keyboard: A0 is 0, C4 is 39, A4 is 48 and C8 is 87.
	 */
	@Override
	public int position() {
		return ordinal();
	}
}
