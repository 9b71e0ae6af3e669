/*
 * The submission resolvers: phase configs are laid request over workstream over fallback over
 * workspace with the winning layer recorded, unknown runners and phases are errors that keep the
 * factory untouched, and a model the runner does not advertise is a warning.
 */
package io.flowtree.submission;

import io.flowtree.jobs.CodingAgentJobFactory;
import io.flowtree.jobs.agent.Phase;
import io.flowtree.jobs.agent.PhaseConfig;
import io.flowtree.jobs.agent.PhaseConfigBundle;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Covers PhaseConfigResolver and SubmissionRunnerResolver. Phase configs come from four bundles:
 * request, workstream, fallback and workspace. Each field of a phase takes the value from the
 * highest layer that sets it, and provenance records which layer supplied each phase. The factory
 * is only updated through applyTo, and an error leaves it unchanged. Runner names are checked
 * against known runners and phases against known phases. An unadvertised model yields warnings
 * instead of an error.
 */
public class SubmissionResolversTest {
	/**
	 * A null phase gives a bundle with only a default config; otherwise one override for that
	 * phase.
	 */
	private static PhaseConfigBundle bundle(PhaseConfig def, Phase phase, PhaseConfig config) {
		return new PhaseConfigBundle(def, phase == null ? Map.of() : Map.of(phase, config));
	}

	@Test
	public void layersResolveInPrecedenceOrder() {
		PhaseConfigBundle request = PhaseConfigResolver.bundleFromRequest(
				"{\"phaseConfig\":{\"phases\":{\"review\":{\"enabled\":false,\"model\":\"opus\"}}}}");
		PhaseConfigBundle workstream = bundle(new PhaseConfig(null, "claude", "sonnet", null), null, null);
		PhaseConfigBundle fallback = bundle(PhaseConfig.EMPTY, Phase.FALSIFICATION, new PhaseConfig(true, null, null, null));
		PhaseConfigBundle workspace = bundle(new PhaseConfig(null, "claude", "haiku", "low"), Phase.REVIEW,
				new PhaseConfig(true, null, "gpt", null));

		// The argument order is the precedence order, highest first.
		PhaseConfigResolver resolver = PhaseConfigResolver.resolve(request, workstream, fallback, workspace);

		assertNull(resolver.error());
		// Review merges field by field. enabled false and model opus come from the request,
		// overriding the workspace's true and gpt. The runner claude comes from the workstream
		// default, and effort low from the workspace default.
		assertEquals(new PhaseConfig(false, "claude", "opus", "low"), resolver.resolvedBundle().forPhase(Phase.REVIEW));
		// Primary has no override in any layer, so it is the workstream default (claude, sonnet)
		// with effort low filled from the workspace default.
		assertEquals(new PhaseConfig(null, "claude", "sonnet", "low"), resolver.resolvedBundle().forPhase(Phase.PRIMARY));
		// Review is credited to the request although the workspace also overrides it, because the
		// request is the higher layer.
		assertEquals(Map.of("default", "workstream", "review", "request", "falsification", "fallback"),
				resolver.provenance());
		assertTrue(resolver.capabilityWarnings().isEmpty());

		CodingAgentJobFactory factory = new CodingAgentJobFactory("p");
		resolver.applyTo(factory);
		assertFalse(factory.isReviewEnabled());
		assertTrue(factory.isFalsificationEnabled());
		assertEquals("claude", factory.getRunnerForPhase(Phase.REVIEW));
	}

	@Test
	public void unknownRunnersAndPhasesAreErrorsAndUnknownModelsWarnings() {
		PhaseConfigResolver badRunner = PhaseConfigResolver.resolve(
				bundle(PhaseConfig.ofRunner("nonesuch"), null, null), null, null, null);
		assertEquals("Unknown agent runner 'nonesuch' for phase primary", badRunner.error());
		CodingAgentJobFactory factory = new CodingAgentJobFactory("p");
		// With a resolution error, applyTo leaves the factory's bundle empty.
		badRunner.applyTo(factory);
		assertTrue(factory.getPhaseConfigBundle().isEmpty());

		PhaseConfigResolver badModel = PhaseConfigResolver.resolve(
				bundle(new PhaseConfig(null, "claude", "gpt-9", null), null, null), null, null, null);
		assertNull(badModel.error());
		// The unknown model sits on the default config, so every phase inherits it and yields one
		// warning each.
		assertEquals(Phase.values().length, badModel.capabilityWarnings().size());

		assertEquals("Unknown phase 'lint' in phaseConfig",
				PhaseConfigResolver.requestShapeError("{\"phaseConfig\":{\"phases\":{\"lint\":{}}}}"));
		assertEquals("The request field 'runners' is no longer accepted; use phaseConfig",
				PhaseConfigResolver.rejectLegacyRequestFields("{\"runners\":{}}"));
		assertEquals("Unknown agent runner 'nonesuch' for phase review", SubmissionRunnerResolver.resolve(
				Map.of(), "claude", Map.of("review", "nonesuch"), null, null).error());
		assertEquals("Unknown phase 'lint' in the runner configuration", SubmissionRunnerResolver.resolve(
				Map.of(), null, null, null, Map.of("lint", "claude")).error());
	}

	@Test
	public void runnersComeFromTheHighestSourceThatNamesThem() {
		// Review is named in two sources; the higher one says claude, so the unknown runner below
		// it never causes an error. The default runner comes from the fourth argument.
		SubmissionRunnerResolver resolver = SubmissionRunnerResolver.resolve(Map.of(), null,
				Map.of("review", "claude"), "claude", Map.of("dedup", "claude", "review", "nonesuch"));
		assertNull(resolver.error());
		assertEquals("claude", resolver.defaultRunner());
		// Keys come out in this order: DEDUPLICATION, which is named "dedup" in the input, and
		// then REVIEW.
		assertEquals(List.of(Phase.DEDUPLICATION, Phase.REVIEW), List.copyOf(resolver.runners().keySet()));
	}
}
