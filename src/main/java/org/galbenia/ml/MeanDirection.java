/*
 * Accumulates a running sum of unit-normalized embedding vectors and normalizes that sum into a
 * mean direction on request. Compiled kernels write into buffers the class owns: add() grows the
 * sum, direction() writes the result, and clear() resets the sum.
 */
package org.galbenia.ml;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.lifecycle.Destroyable;

import org.galbenia.algebra.VectorFeatures;
import org.galbenia.collect.PackedCollection;

public class MeanDirection implements VectorFeatures, Destroyable {
	private final TraversalPolicy vector;
	private final PackedCollection sum;
	private final PackedCollection direction;
	private final Runnable finish;

	private PackedCollection accumulated;
	private Runnable accumulate;

	public MeanDirection(int width) {
		vector = shape(width);
		sum = new PackedCollection(vector);
		sum.clear();
		direction = new PackedCollection(vector);
		// Compiled once, so each direction() call rereads whatever the sum currently holds.
		finish = a("meanDirection", p(direction),
						normalize(cp(sum)))
				.get();
	}

	public void clear() {
		sum.clear();
	}

	public void add(PackedCollection embedding) {
		// Only recompile the accumulation when a different embedding buffer is supplied
		if (embedding != accumulated) {
			// Each embedding is normalized before it is summed, so vectors count equally whatever
			// their magnitude.
			accumulate = a("meanDirectionSum", p(sum),
							cp(sum).add(normalize(cp(embedding).reshape(vector))))
					.get();
			accumulated = embedding;
		}

		accumulate.run();
	}

	public PackedCollection direction() {
		finish.run();
		return direction;
	}

	@Override
	public void destroy() {
		sum.destroy();
		direction.destroy();
		accumulated = null;
		accumulate = null;
	}
}
