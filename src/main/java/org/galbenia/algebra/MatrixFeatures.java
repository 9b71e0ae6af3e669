/*
 * Matrix products of collections.
 */
package org.galbenia.algebra;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.List;

import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionComputation;

/**
 * Factory methods for matrix computations.
 */
public interface MatrixFeatures extends CollectionFeatures {
	/**
	 * The product of an {@code [m, k]} matrix with a {@code [k]} vector, giving {@code [m]}, or
	 * with a {@code [k, n]} matrix, giving {@code [m, n]}.
	 */
	default CollectionProducer<PackedCollection> matmul(Producer<?> matrix, Producer<?> other) {
		TraversalPolicy a = shape(matrix);
		TraversalPolicy b = shape(other);
		if (a.getDimensions() != 2 || b.getDimensions() > 2 || b.length(0) != a.length(1)) {
			throw new IllegalArgumentException("Cannot multiply " + a + " by " + b);
		}

		int m = a.length(0);
		int k = a.length(1);
		int n = b.getDimensions() == 1 ? 1 : b.length(1);
		TraversalPolicy out = b.getDimensions() == 1 ? shape(m) : shape(m, n);

		return new CollectionComputation("matmul", out, (in, args) -> {
			double[] x = in[0].toArray();
			double[] y = in[1].toArray();
			PackedCollection result = new PackedCollection(out);
			for (int i = 0; i < m; i++) {
				for (int j = 0; j < n; j++) {
					double sum = 0;
					for (int t = 0; t < k; t++) sum += x[i * k + t] * y[t * n + j];
					result.set(i * n + j, sum);
				}
			}
			return result;
		}, List.of(matrix, other));
	}
}
