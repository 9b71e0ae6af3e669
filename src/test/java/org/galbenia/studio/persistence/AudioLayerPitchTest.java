/*
 * Checks the captured pitch of audio layers: MIDI notes map to keys of the piano keyboard only,
 * a stored key reads back as the same key and note name, and a layer without a readable pitch
 * gives none.
 */
package org.galbenia.studio.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.tone.WesternChromatic;
import org.junit.Test;

public class AudioLayerPitchTest {
	@Test
	public void aCapturedNoteReadsBackAsItsKeyAndName() {
		assertSame(WesternChromatic.C4, AudioLayerPitch.midiToKeyPosition(60));
		Audio.AudioLayer layer = Audio.AudioLayer.newBuilder()
				.setCapturedPitch(AudioLayerPitch.toKeyPositionData(AudioLayerPitch.midiToKeyPosition(66))).build();
		assertEquals("WesternChromatic", layer.getCapturedPitch().getType());
		assertEquals(45, layer.getCapturedPitch().getPosition());
		assertSame(WesternChromatic.FS4, AudioLayerPitch.capturedKeyPosition(layer));
		assertEquals("F#4", AudioLayerPitch.capturedNoteName(layer).orElseThrow());
	}

	@Test
	public void onlyThePianoKeysHaveAPitch() {
		assertSame(WesternChromatic.A0, AudioLayerPitch.midiToKeyPosition(21));
		assertSame(WesternChromatic.C8, AudioLayerPitch.midiToKeyPosition(108));
		assertNull(AudioLayerPitch.midiToKeyPosition(20));
		assertNull(AudioLayerPitch.midiToKeyPosition(109));

		assertTrue(AudioLayerPitch.capturedNoteName(Audio.AudioLayer.getDefaultInstance()).isEmpty());
		assertNull(AudioLayerPitch.capturedKeyPosition(layer("Scale", 3)));
		assertNull(AudioLayerPitch.capturedKeyPosition(layer("WesternChromatic", 88)));
	}

	private static Audio.AudioLayer layer(String type, int position) {
		return Audio.AudioLayer.newBuilder().setCapturedPitch(
				Audio.KeyPositionData.newBuilder().setType(type).setPosition(position)).build();
	}
}
