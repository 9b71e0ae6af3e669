/*
 * The sizes of a decoder-only transformer, read from the header of a checkpoint: seven
 * little-endian 32-bit integers - model width, feed-forward width, layer count, head count,
 * key/value head count, vocabulary size and maximum sequence length. A negative vocabulary size
 * marks a checkpoint whose output classifier is stored apart from the token embedding.
 */
package org.galbenia.ml;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Transformer dimensions.
 */
public class TransformerConfig {
	/** The bytes of the header. */
	public static final int HEADER_BYTES = 7 * Integer.BYTES;

	/** The model width. */
	public final int dim;
	/** The feed-forward inner width. */
	public final int hiddenDim;
	/** The number of transformer layers. */
	public final int layerCount;
	/** The number of query heads. */
	public final int headCount;
	/** The number of key/value heads. */
	public final int kvHeadCount;
	/** The number of tokens. */
	public final int vocabSize;
	/** The longest sequence the model handles. */
	public final int seqLen;
	/** Whether the classifier shares the token embedding's weights. */
	public final boolean sharedWeights;
	/** The width of one head. */
	public final int headSize;

	/**
	 * Reads the header from the buffer's position, which moves past it; the buffer is left in
	 * little-endian order.
	 *
	 * @throws IllegalArgumentException if fewer than {@link #HEADER_BYTES} remain or a size is
	 *                                  out of range
	 */
	public TransformerConfig(ByteBuffer buffer) {
		this(read(buffer));
	}

	private TransformerConfig(int[] v) {
		this(v[0], v[1], v[2], v[3], v[4], Math.abs(v[5]), v[6], v[5] > 0);
	}

	private static int[] read(ByteBuffer buffer) {
		if (buffer.remaining() < HEADER_BYTES) {
			throw new IllegalArgumentException("A transformer header needs " + HEADER_BYTES
					+ " bytes, only " + buffer.remaining() + " remain");
		}

		buffer.order(ByteOrder.LITTLE_ENDIAN);
		int[] v = new int[7];
		for (int i = 0; i < v.length; i++) v[i] = buffer.getInt();
		return v;
	}

	/**
	 * Dimensions given directly.
	 *
	 * @throws IllegalArgumentException if a size is not positive, the width does not divide into
	 *                                  the heads, or the heads do not divide into key/value groups
	 */
	public TransformerConfig(int dim, int hiddenDim, int layerCount, int headCount, int kvHeadCount,
							 int vocabSize, int seqLen, boolean sharedWeights) {
		int[] sizes = { dim, hiddenDim, layerCount, headCount, kvHeadCount, vocabSize, seqLen };
		String[] names = { "dim", "hiddenDim", "layerCount", "headCount", "kvHeadCount", "vocabSize", "seqLen" };
		for (int i = 0; i < sizes.length; i++) {
			if (sizes[i] <= 0) throw new IllegalArgumentException(names[i] + " must be positive, not " + sizes[i]);
		}

		if (dim % headCount != 0) throw new IllegalArgumentException(dim + " does not divide into " + headCount + " heads");
		if (headCount % kvHeadCount != 0) {
			throw new IllegalArgumentException(headCount + " heads do not divide into " + kvHeadCount + " key/value heads");
		}

		this.dim = dim;
		this.hiddenDim = hiddenDim;
		this.layerCount = layerCount;
		this.headCount = headCount;
		this.kvHeadCount = kvHeadCount;
		this.vocabSize = vocabSize;
		this.seqLen = seqLen;
		this.sharedWeights = sharedWeights;
		this.headSize = dim / headCount;
	}
}
