package com.galbenia.audio.auhost.pipeline;

import io.galbenia.code.MemoryProvider;
import io.galbenia.collect.TraversalPolicy;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.galbenia.collect.PackedCollection;
import org.galbenia.hardware.Hardware;
import org.galbenia.hardware.mem.Bytes;
import org.galbenia.hardware.mem.DirectMemory;
import org.galbenia.hardware.mem.RAM;

/**
 * Assembles streamed render blocks into a channel-major {@code [C,T]} {@link PackedCollection}:
 * blocks are appended as they arrive — in practice by an {@link AuRenderSink}, but equally well
 * from decoded file audio — then {@link #toCollection()} produces the single buffer holding the
 * whole phrase.
 *
 * <p>Every added block must supply exactly {@code channelCount} channels; each block is copied on
 * {@link #add} so callers may reuse their buffers. {@link #toCollection()} allocates through the
 * local {@link Hardware}'s native buffer memory provider.</p>
 */
public final class AuRenderBlockBuffer {

	/** The fixed channel count every block must supply. */
	private final int channelCount;

	/** The added blocks in arrival order; each entry is a copied {@code [C][frames]} array. */
	private final List<float[][]> blocks = new ArrayList<>();

	/** Total frame count accumulated across all blocks so far. */
	private int frameCount;

	/**
	 * Builds a buffer accepting blocks with {@code channelCount} channels.
	 *
	 * @param channelCount the number of channels every added block must supply (positive).
	 */
	public AuRenderBlockBuffer(int channelCount) {
		if (channelCount <= 0) {
			throw new IllegalArgumentException("channelCount must be positive, was " + channelCount);
		}
		this.channelCount = channelCount;
	}

	/**
	 * Appends a render block, copying its first {@code frameCount} frames of each channel. Blocks
	 * are usually {@code pcm[C][T]} with {@code frameCount == T}, but trailing frames may be
	 * excluded by passing a smaller {@code frameCount}.
	 *
	 * @param pcm        the block, shaped {@code [channelCount][T >= frameCount]}.
	 * @param frameCount the number of valid frames to keep (positive).
	 */
	@SuppressWarnings("resource")
	public void add(float[][] pcm, int frameCount) {
		// A null block and a block with the wrong channel count are rejected the same way; the
		// channel count is fixed for the life of the buffer.
		if (pcm == null || pcm.length != channelCount) {
			throw new IllegalArgumentException(
					"block must have exactly " + channelCount + " channels");
		}
		if (frameCount <= 0) {
			throw new IllegalArgumentException("frameCount must be positive");
		}
		float[][] copy = new float[channelCount][frameCount];
		for (int c = 0; c < channelCount; c++) {
			// Channels longer than frameCount are allowed; only the first frameCount frames are
			// kept.
			if (pcm[c] == null || pcm[c].length < frameCount) {
				throw new IllegalArgumentException(
						"channel " + c + " is shorter than frameCount (" + frameCount + ")");
			}
			System.arraycopy(pcm[c], 0, copy[c], 0, frameCount);
		}
		blocks.add(copy);
		// addExact throws instead of overflowing the int total, which also sizes the arrays in
		// toChannels and toCollection.
		this.frameCount = Math.addExact(this.frameCount, frameCount);
	}

	/** Returns the fixed channel count. */
	public int channelCount() {
		return channelCount;
	}

	/** Returns the total frame count accumulated across all blocks. */
	public int frameCount() {
		return frameCount;
	}

	/**
	 * Returns the assembled audio as a fresh host-resident channel-major {@code [channelCount][T]}
	 * array.
	 *
	 * @return the assembled {@code [channelCount][frameCount]} copy.
	 */
	@SuppressWarnings("resource")
	public float[][] toChannels() {
		float[][] assembled = new float[channelCount][frameCount];
		int offset = 0;
		for (float[][] block : blocks) {
			// Every stored copy has exactly frameCount columns per channel, so the length of
			// channel 0 is the frame count of the whole block.
			int n = block[0].length;
			for (int c = 0; c < channelCount; c++) {
				System.arraycopy(block[c], 0, assembled[c], offset, n);
			}
			offset += n;
		}
		return assembled;
	}

	/**
	 * Assembles all blocks into one {@code [channelCount, frameCount]} collection, channel-major,
	 * written in the native number size of the memory provider.
	 *
	 * @return the assembled channel-major collection.
	 * @throws IllegalStateException if no blocks were added.
	 */
	@SuppressWarnings("resource")
	public PackedCollection toCollection() {
		// frameCount is zero only when nothing has been added, because add rejects frameCount
		// values that are not positive.
		if (frameCount <= 0) {
			throw new IllegalStateException("no blocks have been added");
		}
		// This product is a plain int multiply and is not range-checked, unlike the frame total.
		int n = channelCount * frameCount;
		MemoryProvider<? extends RAM> provider =
				Hardware.getLocalHardware().getNativeBufferMemoryProvider();
		RAM mem = provider.allocate(n);
		ByteBuffer raw = ((DirectMemory) mem).asByteBuffer();
		// Writes go through a view that matches the provider's element width. Writing floats into
		// double-sized memory would misplace every value.
		if (provider.getNumberSize() == Float.BYTES) {
			write(raw.asFloatBuffer());
		} else {
			write(raw.asDoubleBuffer());
		}
		TraversalPolicy shape = new TraversalPolicy(channelCount, frameCount);
		// The collection wraps the newly allocated memory rather than copying it.
		return new PackedCollection(shape, shape.getTraversalAxis(), Bytes.of(mem, n), 0);
	}

	/** Writes all blocks channel-major into a {@code float} view of the staging memory. */
	private void write(FloatBuffer out) {
		int offset = 0;
		for (float[][] block : blocks) {
			int n = block[0].length;
			for (int c = 0; c < channelCount; c++) {
				// Channel-major layout: channel c starts at c * frameCount, and each block lands
				// at the running time offset within that row.
				out.position(c * frameCount + offset).put(block[c], 0, n);
			}
			offset += n;
		}
	}

	/** Writes all blocks channel-major into a {@code double} view of the staging memory. */
	private void write(DoubleBuffer out) {
		int offset = 0;
		for (float[][] block : blocks) {
			int n = block[0].length;
			for (int c = 0; c < channelCount; c++) {
				for (int t = 0; t < n; t++) {
					// Absolute put is used, so the buffer position stays unchanged across channels
					// and blocks.
					out.put(c * frameCount + offset + t, block[c][t]);
				}
			}
			offset += n;
		}
	}
}
