/*
 * One member of a population of scene genomes: its place in the population (index), the genome,
 * and, once the genome has been rendered and judged, its audio health score. The audio it made is
 * the health score's output file, which the frequency view inherited from GenomicTimeseries shows.
 */
package org.galbenia.spatial;

import org.galbenia.collect.PackedCollection;
import org.galbenia.heredity.Genome;
import org.galbenia.studio.health.AudioHealthScore;

/**
 * A genome of a population, with the health score of the audio rendered from it.
 */
public class GenomicNetwork extends GenomicTimeseries {
	private int index;
	private AudioHealthScore healthScore;

	/** Creates an empty network, for readers that fill it in. */
	public GenomicNetwork() { }

	/**
	 * Creates the network at an index of a population.
	 *
	 * @param index  its position in the population
	 * @param genome the scene genome
	 */
	public GenomicNetwork(int index, Genome<PackedCollection> genome) {
		this.index = index;
		setGenome(genome);
	}

	/** The position in the population. */
	public int getIndex() { return index; }

	/** Sets the position in the population. */
	public void setIndex(int index) { this.index = index; }

	/** The score of the rendered audio, or null while the audio is pending. */
	public AudioHealthScore getHealthScore() { return healthScore; }

	/** Sets the score of the rendered audio. */
	public void setHealthScore(AudioHealthScore healthScore) { this.healthScore = healthScore; }

	/** The key of the series: the rendered WAV file, or null while the audio is pending. */
	@Override
	public String getKey() { return getWavFile(); }

	/** The rendered WAV file: the health score's output, or null while pending. */
	@Override
	public String getWavFile() {
		return healthScore == null ? null : healthScore.getOutput();
	}
}
