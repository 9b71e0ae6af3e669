/*
 * One group of attention heads that shares a rotary position embedding: how many heads it holds,
 * the rotary frequency table it rotates by, and the position it rotates to.
 */
package org.galbenia.ml.midi;

import io.galbenia.relation.Producer;

import org.galbenia.collect.PackedCollection;

/**
 * A group of heads with its own rotary frequencies and position, for multi-resolution rotary
 * embeddings.
 */
public class HeadGroupConfig {
	/** The number of heads in the group. */
	public final int headCount;

	/** The rotary table, {@code [positions, headSize / 2, 2]} of cosines and sines. */
	public final Producer<PackedCollection> freqCis;

	/** The position the group's heads are rotated to, {@code [1]}. */
	public final Producer<PackedCollection> position;

	/**
	 * @param headCount the number of heads in the group
	 * @param freqCis   the group's rotary table
	 * @param position  the group's position
	 */
	public HeadGroupConfig(int headCount, Producer<PackedCollection> freqCis, Producer<PackedCollection> position) {
		if (headCount <= 0) throw new IllegalArgumentException("A head group needs heads, not " + headCount);
		this.headCount = headCount;
		this.freqCis = freqCis;
		this.position = position;
	}
}
