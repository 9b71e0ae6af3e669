/*
 * The process-wide source of random numbers for computations, which tests seed so that runs
 * repeat.
 */
package org.galbenia.collect.computations;

import java.util.Random;

/**
 * A global, optionally seeded, random number generator.
 */
public final class DefaultRandomSource {
	private static Random random;

	private DefaultRandomSource() { }

	/** Seeds the source: the numbers that follow repeat for the same seed. */
	public static synchronized void seed(long seed) {
		random = new Random(seed);
	}

	/** Drops the seeded generator; the next use starts an unseeded one. */
	public static synchronized void clear() {
		random = null;
	}

	/** The current generator. */
	public static synchronized Random getRandom() {
		if (random == null) random = new Random();
		return random;
	}
}
