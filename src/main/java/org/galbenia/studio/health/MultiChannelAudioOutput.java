/*
 * Where a scene's rendered audio goes: a master output line taking the stereo mix. Runners write
 * blocks of shape [2, frames] to it.
 */
package org.galbenia.studio.health;

import java.util.Objects;

import org.galbenia.audio.line.OutputLine;
import org.galbenia.collect.PackedCollection;

/**
 * The outputs of a scene render.
 */
public class MultiChannelAudioOutput {
	private final OutputLine master;

	/**
	 * @param master the line that takes the stereo mix
	 */
	public MultiChannelAudioOutput(OutputLine master) {
		this.master = Objects.requireNonNull(master, "master");
	}

	/** The line that takes the stereo mix. */
	public OutputLine getMaster() { return master; }

	/**
	 * Writes a block of the stereo mix.
	 *
	 * @param block shape [2, frames]
	 */
	public void write(PackedCollection block) {
		master.write(block);
	}
}
