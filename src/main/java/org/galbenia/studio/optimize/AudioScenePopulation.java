/*
 * Renders a population of genomes through one scene: for each genome, the scene takes the genome
 * (so its pattern layers generate their elements from it), a channel is rendered to a WAV file at
 * the next destination, and the caller is given the file, the genome and the time it took.
 */
package org.galbenia.studio.optimize;

import io.galbenia.lifecycle.Destroyable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.galbenia.collect.PackedCollection;
import org.galbenia.heredity.Genome;
import org.galbenia.heredity.ProjectedGenome;
import org.galbenia.studio.AudioScene;

/**
 * A population of genomes rendered through a scene.
 */
public class AudioScenePopulation implements Destroyable {
	private final AudioScene<?> scene;
	private final List<Genome<PackedCollection>> genomes;

	/**
	 * @param scene   the scene the genomes are rendered through; it is changed by rendering
	 * @param genomes the genomes
	 */
	public AudioScenePopulation(AudioScene<?> scene, List<Genome<PackedCollection>> genomes) {
		this.scene = scene;
		this.genomes = new ArrayList<>(genomes);
	}

	/** The genomes. */
	public List<Genome<PackedCollection>> getGenomes() { return genomes; }

	/** The number of genomes. */
	public int size() { return genomes.size(); }

	/**
	 * The work of rendering every genome: one WAV file each, from the start of the scene.
	 *
	 * @param channel      the channel rendered
	 * @param frames       the frames of each file
	 * @param destinations gives the path of each file; a null path ends the run
	 * @param output       given each result
	 * @return the work; it throws {@link UncheckedIOException} if a file cannot be written
	 */
	public Runnable generate(int channel, int frames, Supplier<String> destinations,
							 Consumer<GenerationResult> output) {
		return () -> {
			for (Genome<PackedCollection> genome : genomes) {
				String path = destinations.get();
				if (path == null) return;

				long start = System.currentTimeMillis();
				scene.assignGenome(genome instanceof ProjectedGenome
						? (ProjectedGenome) genome : new ProjectedGenome(genome.getParameters()));
				try {
					scene.renderChannel(channel, frames, path);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}

				if (output != null) {
					output.accept(new GenerationResult(path, genome, System.currentTimeMillis() - start));
				}
			}
		};
	}

	/** Lets go of the genomes. */
	@Override
	public void destroy() {
		genomes.clear();
	}

	/** One rendered genome. */
	public static class GenerationResult {
		private final String outputPath;
		private final Genome<PackedCollection> genome;
		private final long generationTime;

		/**
		 * @param outputPath     the WAV file
		 * @param genome         the genome
		 * @param generationTime milliseconds taken
		 */
		public GenerationResult(String outputPath, Genome<PackedCollection> genome, long generationTime) {
			this.outputPath = outputPath;
			this.genome = genome;
			this.generationTime = generationTime;
		}

		/** The WAV file. */
		public String getOutputPath() { return outputPath; }

		/** The genome. */
		public Genome<PackedCollection> getGenome() { return genome; }

		/** Milliseconds taken. */
		public long getGenerationTime() { return generationTime; }
	}
}
