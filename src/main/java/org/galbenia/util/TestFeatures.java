/*
 * What test suites share: logging through the console, and the rule that decides which tests run
 * at the depth of this run.
 */
package org.galbenia.util;

import org.galbenia.io.ConsoleFeatures;

/**
 * Features of test suites.
 */
public interface TestFeatures extends ConsoleFeatures {
	/** The rule that skips tests deeper than this run. */
	default TestDepthRule testDepthRule() {
		return new TestDepthRule();
	}
}
