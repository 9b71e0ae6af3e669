/*
 * Checks the segmented weighted sum and outer product on a small sparse matrix laid out by rows,
 * and the gradients of the sum with respect to its input and its matrix entries.
 */
package org.galbenia.algebra.computations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import io.galbenia.collect.OrderingSegments;
import io.galbenia.collect.TraversalOrdering;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.expression.Expression;
import io.galbenia.relation.Producer;
import io.galbenia.scope.ArrayVariable;

import java.util.Optional;
import java.util.OptionalInt;

import org.galbenia.Ops;
import org.galbenia.calculus.ReduceAxis;
import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class SegmentedComputationTest {
	private static final double EPS = 1e-12;

	/**
	 * A compressed-row layout: row k holds stored entries rowStart[k] .. rowStart[k + 1] - 1;
	 * entry s lies in column column[s] and its value is stored at position[s].
	 */
	private static final class RowLayout implements TraversalOrdering {
		private final int[] rowStart, column, position;

		RowLayout(int[] rowStart, int[] column, int[] position) {
			this.rowStart = rowStart;
			this.column = column;
			this.position = position;
		}

		private static ArrayVariable<Double> table(String name, int[] values) {
			PackedCollection c = new PackedCollection(Math.max(1, values.length));
			for (int i = 0; i < values.length; i++) c.set(i, values[i]);
			ArrayVariable<Double> v = new ArrayVariable<>(name, Double.class);
			v.bind(c);
			return v;
		}

		@Override
		public Expression<Integer> indexOf(Expression<?> index) {
			return table("position", position).valueAt(index).toInt();
		}

		@Override
		public OptionalInt getLength() { return OptionalInt.of(column.length); }

		@Override
		public Optional<OrderingSegments> segments(int columns) {
			ArrayVariable<Double> start = table("start", rowStart), col = table("column", column),
					pos = table("position", position);
			return Optional.of(new OrderingSegments() {
				public Expression<?> start(Expression<?> k) { return start.valueAt(k).toInt(); }
				public Expression<?> length(Expression<?> k) {
					return start.valueAt(k.add(1)).subtract(start.valueAt(k)).toInt();
				}
				public Expression<?> offset(Expression<?> s) { return col.valueAt(s).toInt(); }
				public Expression<?> position(Expression<?> s) { return pos.valueAt(s).toInt(); }
			});
		}

		@Override
		public Optional<TraversalOrdering> memberSegments(int columns) {
			int[] row = new int[column.length];
			for (int k = 0; k + 1 < rowStart.length; k++) {
				for (int s = rowStart[k]; s < rowStart[k + 1]; s++) row[s] = k;
			}
			ArrayVariable<Double> rows = table("row", row);
			return Optional.of(index -> rows.valueAt(index).toInt());
		}

		@Override
		public Optional<TraversalOrdering> transpose(int rows, int columns) {
			// Regroup the entries by column, keeping where each value is stored.
			int[] start = new int[columns + 1];
			for (int c : column) start[c + 1]++;
			for (int c = 0; c < columns; c++) start[c + 1] += start[c];
			int[] next = start.clone(), row = new int[column.length], pos = new int[column.length];
			for (int k = 0; k < rows; k++) {
				for (int s = rowStart[k]; s < rowStart[k + 1]; s++) {
					int t = next[column[s]]++;
					row[t] = k;
					pos[t] = position[s];
				}
			}
			return Optional.of(new RowLayout(start, row, pos));
		}

		@Override
		public String signature() { return "rows"; }
	}

	/** The 2 x 3 matrix [[1, 0, 2], [0, 3, 0]] with its three entries stored in row order. */
	private static final TraversalPolicy MATRIX_SHAPE =
			new TraversalPolicy(new RowLayout(new int[] { 0, 2, 3 }, new int[] { 0, 2, 1 }, new int[] { 0, 1, 2 }), 2, 3);

	private static PackedCollection of(TraversalPolicy shape, double... values) {
		PackedCollection c = new PackedCollection(shape);
		c.setMem(0, values);
		return c;
	}

	@Test
	public void weightedSumOuterProductAndGradients() {
		Producer<PackedCollection> matrix = Ops.o().cp(of(MATRIX_SHAPE, 1, 2, 3));
		Producer<PackedCollection> input = Ops.o().cp(of(new TraversalPolicy(3, 2), 1, 10, 2, 20, 3, 30));
		SegmentedWeightedSumComputation sum = new SegmentedWeightedSumComputation("sum", 2, matrix, input);

		// Row 0 is 1 * [1, 10] + 2 * [3, 30]; row 1 is 3 * [2, 20].
		assertArrayEquals(new double[] { 7, 70, 6, 60 }, sum.evaluate().toArray(), EPS);

		// With an upstream of ones, input row c gets the sum of column c of the matrix.
		assertArrayEquals(new double[] { 1, 1, 3, 3, 2, 2 },
				sum.delta(input, ReduceAxis.OUT, null).evaluate().toArray(), EPS);
		// Entry (k, c) gets the sum over j of upstream[k, j] * input[c, j].
		assertArrayEquals(new double[] { 11, 33, 22 },
				sum.delta(matrix, ReduceAxis.OUT, null).evaluate().toArray(), EPS);

		PackedCollection left = of(new TraversalPolicy(2, 2), 1, 2, 3, 4);
		// Entry (0, 0): [1, 2] . [1, 10]; (0, 2): [1, 2] . [3, 30]; (1, 1): [3, 4] . [2, 20].
		assertArrayEquals(new double[] { 21, 63, 86 },
				new SegmentedOuterProductComputation("outer", MATRIX_SHAPE, 2, Ops.o().cp(left), input)
						.evaluate().toArray(), EPS);
	}

	@Test
	public void refusesMatricesWithoutSegments() {
		Producer<PackedCollection> plain = Ops.o().cp(new PackedCollection(2, 3));
		Producer<PackedCollection> input = Ops.o().cp(new PackedCollection(3, 2));
		assertThrows(IllegalArgumentException.class, () -> new SegmentedWeightedSumComputation("sum", 2, plain, input));
		assertThrows(IllegalArgumentException.class,
				() -> new SegmentedWeightedSumComputation("sum", 0, Ops.o().cp(new PackedCollection(MATRIX_SHAPE)), input));
	}
}
