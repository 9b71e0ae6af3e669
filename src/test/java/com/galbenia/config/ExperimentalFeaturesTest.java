/*
 * Checks the experimental-features switch: it is kept by PersistentProperties under the key
 * FeatureProperties names, as "enabled" or "disabled", tells its listeners only on a change, and
 * reads a stored value that is not a switch value as off.
 */
package com.galbenia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExperimentalFeaturesTest {
	@BeforeClass
	public static void localFolder() throws Exception {
		if (System.getProperty("AR_LOCAL_DESTINATION") == null) {
			System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("rings-local").toString());
		}
	}

	@Test
	public void experimentalFeaturesStoredUnderFeatureKey() {
		ExperimentalFeatures.setEnabled(false);
		AtomicInteger changes = new AtomicInteger();
		ExperimentalFeatures.addListener(changes::incrementAndGet);

		ExperimentalFeatures.setEnabled(true);
		assertTrue(ExperimentalFeatures.isEnabled());
		assertEquals("enabled", PersistentProperties.getProperty(FeatureProperties.AR_EXPERIMENTAL_FEATURES_ENABLED));

		// Setting the same value again is not a change.
		ExperimentalFeatures.setEnabled(true);
		assertEquals(1, changes.get());

		ExperimentalFeatures.setEnabled(false);
		assertEquals("disabled", PersistentProperties.getProperty(FeatureProperties.AR_EXPERIMENTAL_FEATURES_ENABLED));
		assertEquals(2, changes.get());

		// A value that is not a switch value counts as off.
		PersistentProperties.setProperty(FeatureProperties.AR_EXPERIMENTAL_FEATURES_ENABLED, "maybe");
		assertFalse(ExperimentalFeatures.isEnabled());
	}
}
