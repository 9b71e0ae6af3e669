/*
 * A JUnit rule that skips a test marked with a TestDepth above the depth this run asks for. The
 * depth comes from the setting AR_TEST_DEPTH (default 0), so deep tests run only on request.
 */
package org.galbenia.util;

import org.galbenia.io.SystemUtils;
import org.junit.Assume;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Runs a test only when its {@link TestDepth} is within the depth of the run.
 */
public class TestDepthRule implements TestRule {
	private final int depth;

	/** A rule for the depth given by {@code AR_TEST_DEPTH}, 0 when unset. */
	public TestDepthRule() {
		this(SystemUtils.getInt("AR_TEST_DEPTH").orElse(0));
	}

	/** A rule for the given depth. */
	public TestDepthRule(int depth) {
		this.depth = depth;
	}

	@Override
	public Statement apply(Statement base, Description description) {
		TestDepth marked = description.getAnnotation(TestDepth.class);
		if (marked == null || marked.value() <= depth) return base;

		return new Statement() {
			@Override
			public void evaluate() {
				Assume.assumeTrue(description.getMethodName() + " needs test depth " + marked.value()
						+ ", the run has " + depth, false);
			}
		};
	}
}
