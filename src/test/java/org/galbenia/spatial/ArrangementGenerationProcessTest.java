/*
 * Tests the rules of the arrangement population: a cycle over a fully rated population keeps the
 * better half and replaces the worse half with new, rated variations of it; trimming keeps the
 * best, unrated networks last; a network that fails to render is reported and the cycle goes on.
 */
package org.galbenia.spatial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.galbenia.heredity.ProjectedGenome;
import org.galbenia.studio.health.AudioHealthScore;
import org.galbenia.studio.health.StableDurationHealthComputationTest;
import org.junit.Test;

public class ArrangementGenerationProcessTest {
	private static GenomicNetwork rated(int index, double score) {
		GenomicNetwork n = new GenomicNetwork(index, new ProjectedGenome(8).random());
		n.setHealthScore(new AudioHealthScore(score, 1.0, null, null, null, 0));
		return n;
	}

	private static ArrangementGenerationProcess process() throws Exception {
		File dir = Files.createTempDirectory("arrangements").toFile();
		return new ArrangementGenerationProcess(new File(dir, "networks.xml").getPath());
	}

	@Test
	public void aCycleReplacesTheWorseHalfWithRatedVariations() throws Exception {
		ArrangementGenerationProcess process = process();
		GenomicNetwork a = rated(0, 0.2), b = rated(1, 0.9), c = rated(2, 0.5), d = rated(3, 0.1);
		process.setNetworks(List.of(a, b, c, d));

		process.iterate(StableDurationHealthComputationTest.rampScene(1), 1);

		List<GenomicNetwork> next = process.getNetworks();
		assertEquals(4, next.size());
		assertSame(b, next.get(0));
		assertSame(c, next.get(1));
		// Children of b and c, numbered after the highest index, rendered and rated (no clipping).
		assertEquals(4, next.get(2).getIndex());
		assertEquals(5, next.get(3).getIndex());
		// b's child: each value within 0.1 of b's, across the wrap from 1 to 0.
		List<Double> parent = b.getGenomeParameters(), child = next.get(2).getGenomeParameters();
		assertEquals(8, child.size());
		for (int i = 0; i < 8; i++) {
			double gap = Math.abs(parent.get(i) - child.get(i));
			assertTrue(Math.min(gap, 1 - gap) <= 0.1 + 1e-12);
		}
		assertEquals(1.0, next.get(3).getHealthScore().getScore(), 1e-9);
	}

	@Test
	public void trimmingKeepsTheBestWithUnratedLast() throws Exception {
		ArrangementGenerationProcess process = process();
		GenomicNetwork unrated = new GenomicNetwork(0, new ProjectedGenome(8));
		GenomicNetwork low = rated(1, 0.3), high = rated(2, 0.8);
		process.setNetworks(List.of(unrated, low, high));

		process.retainBest(2);
		assertEquals(List.of(high, low), process.getNetworks());
		process.retainBest(5);
		assertEquals(2, process.getNetworks().size());
	}

	@Test
	public void aFailedRenderIsReportedAndTheCycleGoesOn() throws Exception {
		ArrangementGenerationProcess process = process();
		List<Exception> errors = new ArrayList<>();
		process.setErrorListener(errors::add);
		GenomicNetwork empty = new GenomicNetwork(0, null);
		GenomicNetwork good = new GenomicNetwork(1, new ProjectedGenome(8));
		process.setNetworks(List.of(empty, good));

		process.iterate(StableDurationHealthComputationTest.rampScene(1), 1);

		assertEquals(1, errors.size());
		assertNotNull(good.getHealthScore());
		assertEquals(2, process.getProgress().completed());
	}
}
