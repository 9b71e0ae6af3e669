/*
 * A genome of numbers in [0, 1), held in a PackedCollection, that a scene projects onto its
 * parameters. New genomes are drawn at random or varied from an existing one.
 */
package org.galbenia.heredity;

import java.util.Random;

import org.galbenia.collect.PackedCollection;
import org.galbenia.util.KeyUtils;

/**
 * A genome of values in [0, 1).
 */
public class ProjectedGenome implements Genome<PackedCollection> {
	private static final Random random = new Random();

	private final PackedCollection parameters;

	/**
	 * A genome of random values.
	 *
	 * @param count the number of values
	 */
	public ProjectedGenome(int count) {
		this(new PackedCollection(count));
		for (int i = 0; i < count; i++) parameters.setMem(i, random.nextDouble());
	}

	/**
	 * @param parameters the values
	 */
	public ProjectedGenome(PackedCollection parameters) {
		this.parameters = parameters;
	}

	@Override
	public PackedCollection getParameters() { return parameters; }

	/** The number of values. */
	public int count() { return parameters.getMemLength(); }

	/** True when the genome has no values. */
	public boolean isEmpty() { return count() == 0; }

	/** A genome of the same size with random values. */
	public ProjectedGenome random() {
		return new ProjectedGenome(count());
	}

	/**
	 * A variation: each value moves, with the given chance, by a uniform amount in
	 * [-magnitude, magnitude], wrapping into [0, 1).
	 *
	 * @param rate      the chance each value moves
	 * @param magnitude the largest move
	 * @param r         the random source
	 */
	public ProjectedGenome variation(double rate, double magnitude, Random r) {
		PackedCollection p = new PackedCollection(count());
		for (int i = 0; i < count(); i++) {
			double v = parameters.toDouble(i);
			if (r.nextDouble() < rate) {
				v += (r.nextDouble() * 2 - 1) * magnitude;
				v -= Math.floor(v);
			}
			p.setMem(i, v);
		}
		return new ProjectedGenome(p);
	}

	@Override
	public String signature() {
		StringBuilder s = new StringBuilder();
		for (double v : parameters.toArray()) s.append(Double.doubleToLongBits(v)).append(',');
		return KeyUtils.hash(s.toString());
	}
}
