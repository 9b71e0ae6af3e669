/*
 * Llama 2 configuration whose fields TransformerConfig reads from a ByteBuffer.
 */
package org.galbenia.ml.llama2;

import java.nio.ByteBuffer;

import org.galbenia.ml.TransformerConfig;

public class Llama2Config extends TransformerConfig {
	public Llama2Config(ByteBuffer buffer) {
		super(buffer);
	}
}
