package org.galbenia.util;

import io.galbenia.expression.Expression;

import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.galbenia.collect.computations.DefaultRandomSource;
import org.galbenia.hardware.Hardware;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.SystemUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;

/**
 * Abstract base class for test suites that use {@link TestFeatures}.
 *
 * <p>Reseeds the {@link DefaultRandomSource} before each test, and clears it
 * and any profile information after each test.</p>
 *
 * @see TestFeatures
 */
public abstract class TestSuiteBase implements TestFeatures {

	protected static final ConsoleFeatures SILENT = new ConsoleFeatures() { };

	/**
	 * Default seed for the per-test {@link DefaultRandomSource}. Subclasses may
	 * override {@link #testSeed()} to use a different seed.
	 */
	public static final long DEFAULT_TEST_SEED = 1_234_567_890L;

	// Attaches the SignalWire delivery provider when AR_SIGNALWIRE_ALERTS is enabled
	static {
		// This runs once when the class is loaded, before any test or rule; an unset flag is
		// treated as disabled.
		if (SystemUtils.isEnabled("AR_SIGNALWIRE_ALERTS").orElse(false))
			SignalWireDeliveryProvider.attachDefault();
	}

	/**
	 * Property controlling the per-test random seed: {@code "random"} (fresh seed
	 * per test), a numeric string (explicit shared seed), or unset
	 * ({@link #testSeed()}).
	 */
	private static final String TEST_SEED_SETTING =
			SystemUtils.getProperty("AR_TEST_SEED", "").trim();

	/** Whether a fresh random seed is generated per test rather than a fixed one. */
	private static final boolean RANDOM_SEED_PER_TEST =
			"random".equalsIgnoreCase(TEST_SEED_SETTING);

	/** Classes for which the seed has already been logged (when not per-test random). */
	private static final Set<String> LOGGED_SEED_CLASSES =
			ConcurrentHashMap.newKeySet();

	/**
	 * The rule is taken from testDepthRule() at construction, so every test in a subclass is
	 * governed by the same depth rule.
	 */
	@Rule
	public TestDepthRule depthRule = testDepthRule();

	/**
	 * Resets the global {@link DefaultRandomSource} seed before each test so that
	 * every test starts from the same pseudo-random baseline.
	 *
	 * <p>The seed source is selectable via the {@code AR_TEST_SEED} property:</p>
	 * <ul>
	 *   <li>unset (the default) — {@link #testSeed()};</li>
	 *   <li>a numeric string — that explicit shared seed;</li>
	 *   <li>{@code random} — a fresh seed per test.</li>
	 * </ul>
	 *
	 * <p>The effective seed is logged (once per class, or for every test when
	 * random) so any failure can be reproduced.</p>
	 */
	@Before
	public void resetRandomSeed() {
		// Resolved on every test, so in random mode each test receives its own fresh seed, not one
		// shared per class.
		long seed = resolveTestSeed();
		DefaultRandomSource.seed(seed);
		// add() returns true only the first time for a class, so fixed seeds are logged once per
		// class while random seeds are logged for every test.
		if (RANDOM_SEED_PER_TEST || LOGGED_SEED_CLASSES.add(getClass().getName()))
			log("randomSeed=" + seed);
	}

	/**
	 * Resolves the seed for the current test from {@code AR_TEST_SEED} (per-test
	 * random, an explicit numeric seed, or the {@link #testSeed()} fall-back).
	 */
	private long resolveTestSeed() {
		// This check comes first, so "random" is never passed to Long.parseLong.
		if (RANDOM_SEED_PER_TEST) return new Random().nextLong();
		// Any non-numeric value other than "random" makes parseLong throw NumberFormatException,
		// so every test setup fails.
		if (!TEST_SEED_SETTING.isEmpty()) return Long.parseLong(TEST_SEED_SETTING);
		return testSeed();
	}


	/**
	 * Returns the seed used when {@link #resetRandomSeed} reseeds the
	 * {@link DefaultRandomSource}. Defaults to {@link #DEFAULT_TEST_SEED}; override
	 * to vary the seed for a particular suite.
	 */
	protected long testSeed() { return DEFAULT_TEST_SEED; }

	/**
	 * Clears the global {@link DefaultRandomSource} after each test so no state
	 * leaks across test boundaries.
	 */
	@After
	public void clearDefaultRandomSource() {
		// Runs after every test, even a failed one, so the next test's reseed never builds on
		// leftover state.
		DefaultRandomSource.clear();
	}

	/**
	 * Clears the profile information after each test, if
	 * {@link Expression#timing} has been initialized.
	 */
	@After
	public void clearProfile() {
		// Profiling is cleared only once timing has been initialized, so suites that never profile
		// do not touch the hardware here.
		if (Expression.timing != null) {
			Hardware.getLocalHardware().clearProfile();
		}
	}
}
