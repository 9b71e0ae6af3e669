/*
 * Checks TestSuiteBase as a suite uses it: each test starts from the same seed, and a test deeper
 * than the run is skipped.
 */
package org.galbenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.galbenia.collect.computations.DefaultRandomSource;
import org.junit.Test;

public class TestSuiteBaseTest extends TestSuiteBase {
	/** The first number of the seeded source, the same in every test. */
	private static final double FIRST = new java.util.Random(DEFAULT_TEST_SEED).nextDouble();

	@Test
	public void firstTestStartsFromTheSeed() {
		assertEquals(FIRST, DefaultRandomSource.getRandom().nextDouble(), 0);
	}

	@Test
	public void secondTestStartsFromTheSameSeed() {
		assertEquals(FIRST, DefaultRandomSource.getRandom().nextDouble(), 0);
	}

	@Test
	@TestDepth(3)
	public void deepTestIsSkipped() {
		fail("a test deeper than the run must not run");
	}
}
