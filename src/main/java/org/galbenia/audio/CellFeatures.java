/*
 * Helpers for building audio cells: sources that give frames of sound one block after another.
 * w(channel, wave) makes a cell list that plays one channel of a WaveData from its first frame;
 * the list can then be turned into a line operation that an output scheduler pulls blocks from.
 */
package org.galbenia.audio;

import org.galbenia.CodeFeatures;
import org.galbenia.audio.data.WaveData;

/**
 * Features for making cells that play audio.
 */
public interface CellFeatures extends CodeFeatures {
	/**
	 * A cell list of one cell playing a channel of the audio from its start.
	 *
	 * @param channel the channel played
	 * @param wave    the audio
	 * @return the cells
	 * @throws IllegalArgumentException when the audio has no such channel
	 */
	default CellList w(int channel, WaveData wave) {
		if (channel < 0 || channel >= wave.getChannelCount()) {
			throw new IllegalArgumentException("No channel " + channel + " in audio of "
					+ wave.getChannelCount() + " channels");
		}

		CellList cells = new CellList();
		cells.add(new CellList.Cell(wave.getChannelArray(channel)));
		return cells;
	}
}
