/*
 * Tests that a generated pattern keeps its genome: the parameters of the genome it was made from
 * survive the round trip through its saved form, a reloaded pattern rebuilds an equal genome from
 * them, and its dependent files are its audio file or nothing.
 */
package com.galbenia.audio.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.galbenia.collect.PackedCollection;
import org.galbenia.heredity.ProjectedGenome;
import org.junit.Test;

public class GeneratedPatternGenomeTest {

	@Test
	public void genomeAndDependentFilesSurviveSaving() throws Exception {
		PackedCollection parameters = new PackedCollection(3);
		parameters.setMem(0, 0.25, 0.5, 0.75);
		ProjectedGenome genome = new ProjectedGenome(parameters);

		GeneratedPattern pattern = new GeneratedPattern("out/bass.wav", "Bass", 120.0, 4.0, 8.0);
		pattern.setGenome(genome);
		assertEquals(List.of(0.25, 0.5, 0.75), pattern.getGenomeParameters());

		GeneratedPattern reloaded = new GeneratedPattern(pattern.toData());
		assertEquals(List.of(0.25, 0.5, 0.75), reloaded.getGenomeParameters());
		assertTrue(reloaded.getGenome() instanceof ProjectedGenome);
		assertEquals(genome.signature(), reloaded.getGenome().signature());
		assertEquals(List.of(new File("out/bass.wav")), reloaded.getDependentFiles());

		// Clearing the genome clears its parameters, and a pattern without a file depends on none.
		GeneratedPattern empty = new GeneratedPattern();
		empty.setGenome(genome);
		empty.setGenome(null);
		assertNull(empty.getGenomeParameters());
		assertNull(new GeneratedPattern(empty.toData()).getGenome());
		assertTrue(empty.getDependentFiles().isEmpty());
	}
}
