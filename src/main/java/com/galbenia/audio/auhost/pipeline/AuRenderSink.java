package com.galbenia.audio.auhost.pipeline;

import java.io.IOException;

/**
 * Receives a rendered AudioUnit phrase one block at a time. The render driver streams blocks into
 * a sink rather than buffering the whole phrase itself; what happens to the rendered audio is up
 * to the sink implementation.
 *
 * <p>The driver treats the sink as a plain receiver: it sees a single-threaded block sequence
 * between {@link #begin} and {@link #end}.</p>
 */
public interface AuRenderSink {

	/**
	 * Called once before the first block, carrying the phrase's sample rate and channel count.
	 *
	 * @param format the rendered phrase's format.
	 */
	void begin(AuRenderFormat format);

	/**
	 * Called for each rendered block in order. The block is shaped {@code pcm[C][T]} (channels
	 * first); {@code frameCount} bounds the valid frames, so consumers should read only the phrase
	 * range from {@code startFrame} to {@code startFrame + frameCount}.
	 *
	 * @param pcm        the block, shaped {@code [channels][T]}.
	 * @param startFrame the block's first frame index within the phrase.
	 * @param frameCount the number of valid frames in this block (positive, {@code <= T}).
	 */
	void onBlock(float[][] pcm, long startFrame, int frameCount);

	/**
	 * Called once after the last block.
	 *
	 * @throws IOException if finalizing the sink fails (e.g. file writing).
	 */
	void end() throws IOException;
}
