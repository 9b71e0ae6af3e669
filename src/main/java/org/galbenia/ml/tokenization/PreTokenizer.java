package org.galbenia.ml.tokenization;

import java.util.Collections;
import java.util.List;

/**
 * Splits raw text into coarse segments before BPE merging is applied.
 *
 * <p>Swapping the pre-tokenizer changes splitting behavior without touching
 * the BPE merge logic.</p>
 */
public interface PreTokenizer {

	/**
	 * Passes the entire input as a single segment with no splitting.
	 */
	PreTokenizer WHOLE_TEXT = new PreTokenizer() {
		@Override
		public List<String> preTokenize(String text) {
			// The list holds exactly one element, the input itself, so even an empty string yields
			// one segment rather than an empty list.
			return Collections.singletonList(text);
		}

		@Override
		public String getDescription() {
			return "whole text, unsplit";
		}
	};

	/**
	 * Splits raw text into segments for BPE processing.
	 *
	 * @param text raw input text
	 * @return ordered list of text segments
	 */
	List<String> preTokenize(String text);

	/**
	 * Returns a short human-readable description of this pre-tokenizer.
	 *
	 * @return description string
	 */
	String getDescription();
}
