/*
 * Checks a walkthrough tour built with WalkthroughTour.builder as WalkthroughManager runs it:
 * forward and back through the steps (each step's show and hide hooks run as it is entered and
 * left), stepping past the last step completes the tour and records it in user.properties, and
 * skipping (cancelling) a tour leaves it uncompleted.
 */
package com.galbenia.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galbenia.config.UserProperties;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkthroughManagerTest {
	/**
	 * JUnit 4 makes a new instance for each test method, so every test starts with an empty log;
	 * the show and hide hooks append to it in the order they run.
	 */
	private final List<String> log = new ArrayList<>();

	/**
	 * Sets AR_LOCAL_DESTINATION to a fresh temporary directory only when nothing has set it yet,
	 * so a value from another test or the run is kept.
	 */
	@BeforeClass
	public static void localFolder() throws Exception {
		if (System.getProperty("AR_LOCAL_DESTINATION") == null) {
			System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("rings-local").toString());
		}
	}

	/**
	 * Each step logs "show <id>" and "hide <id>", so the order of hook calls can be checked
	 * against one list.
	 */
	private WalkthroughStep step(String id) {
		return WalkthroughStep.builder(id).title(id).description("About " + id)
				.onShow(() -> log.add("show " + id))
				.onHide(() -> log.add("hide " + id))
				.build();
	}

	/**
	 * Always steps a, b and c; the id differs per test because the manager below is shared, and
	 * completion is recorded by tour id.
	 */
	private WalkthroughTour tour(String id) {
		return WalkthroughTour.builder(id).name("Basics").description("The basics")
				.addStep(step("a")).addStep(step("b")).addStep(step("c")).build();
	}

	@Test
	public void stepsForwardBackAndCompletes() throws Exception {
		// The same instance serves every test, so tours registered or completed here stay known to
		// later tests.
		WalkthroughManager manager = WalkthroughManager.getInstance();
		manager.registerTour(tour("test-basics"));

		assertTrue(manager.startTour("test-basics"));
		assertEquals("a", manager.getCurrentStep().getId());
		assertTrue(manager.nextStep());
		assertEquals("b", manager.getCurrentStep().getId());
		assertTrue(manager.previousStep());
		assertEquals(0, manager.getCurrentStepIndex());
		// Going back from index 0 is refused and runs no hooks, as the log below shows no extra
		// entries between the second "show a" and "hide a".
		assertFalse(manager.previousStep());
		assertTrue(manager.nextStep());
		assertTrue(manager.nextStep());
		assertEquals("c", manager.getCurrentStep().getId());

		// Past the last step the tour completes.
		assertFalse(manager.nextStep());
		assertFalse(manager.isActive());
		assertNull(manager.getCurrentStep());
		assertTrue(manager.isTourCompleted("test-basics"));
		// Each move hides the current step before showing the next, and completing hides c without
		// showing anything.
		assertEquals(List.of("show a", "hide a", "show b", "hide b", "show a", "hide a", "show b",
				"hide b", "show c", "hide c"), log);

		// Save writes the properties to the file getFile names; reading it back with plain
		// Properties checks that the completion reached disk, and contains allows other tour ids
		// in the same value.
		UserProperties.save();
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(UserProperties.getFile())) {
			saved.load(in);
		}
		assertTrue(saved.getProperty("walkthrough.completedTours").contains("test-basics"));
	}

	@Test
	public void skipLeavesTourUncompleted() {
		WalkthroughManager manager = WalkthroughManager.getInstance();
		WalkthroughTour tour = tour("test-skipped");

		// Started from the tour object itself, without registering it first.
		assertTrue(manager.startTour(tour));
		assertTrue(manager.nextStep());
		manager.cancelTour();

		assertFalse(manager.isActive());
		assertEquals(-1, manager.getCurrentStepIndex());
		assertFalse(manager.isTourCompleted("test-skipped"));
		// Cancelling while on b runs b's hide hook last, yet the tour is not marked completed.
		assertEquals("hide b", log.get(log.size() - 1));
	}

	@Test
	public void emptyOrUnknownToursDoNotStart() {
		WalkthroughManager manager = WalkthroughManager.getInstance();
		// A tour with no steps does not start, and neither does an id that was never registered.
		assertFalse(manager.startTour(WalkthroughTour.builder("test-empty").build()));
		assertFalse(manager.startTour("test-no-such-tour"));
		// A three-step tour has indices 0 to 2; index 3 gives null, not an exception.
		assertNull(tour("t").getStep(3));
	}
}
