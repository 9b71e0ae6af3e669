/*
 * Checks the rules that computations rest on: views that share storage, the shapes that reshape,
 * subset, repeat, permute and sum give, broadcasting, assignment, and a chain of operations
 * evaluated to the right numbers.
 */
package org.galbenia.collect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.galbenia.CodeFeatures;
import org.junit.Test;

public class CollectionFeaturesTest implements CodeFeatures {
	private static final double EPS = 1e-12;

	/**
	 * Writes the values in order from index 0, so for dimensions {2, 3} the rows are 1 2 3 and 4 5
	 * 6.
	 */
	private static PackedCollection of(int[] dims, double... values) {
		PackedCollection c = new PackedCollection(dims);
		c.setMem(0, values);
		return c;
	}

	@Test
	public void viewsShareStorage() {
		PackedCollection c = of(new int[] { 2, 3 }, 1, 2, 3, 4, 5, 6);
		// A view of three elements starting at offset 3, which is the second row 4, 5, 6.
		PackedCollection row = c.range(shape(3), 3);
		PackedCollection flat = c.reshape(6);

		// Offset 3 + 1 = 4 is both c[1][1] and flat[4], so one write shows through all three
		// views.
		row.set(1, 50);
		assertEquals(50, c.valueAt(1, 1), EPS);
		assertEquals(50, flat.toDouble(4), EPS);
		// Copies the row's first two values (4 and 50) into flat positions 0 and 1, giving 4, 50,
		// 3, 4, 50, 6.
		flat.setFrom(0, row, 0, 2);
		assertArrayEquals(new double[] { 4, 50, 3, 4, 50, 6 }, c.toArray(), EPS);

		// A view survives the destruction of another view; the source releases the memory.
		row.destroy();
		assertEquals(4, c.toDouble(0), EPS);
		// Three elements from offset 3 would end at offset 7, past the six elements. Reshaping to
		// 4 would change the element count.
		assertThrows(IllegalArgumentException.class, () -> c.range(shape(4), 3));
		assertThrows(IllegalArgumentException.class, () -> c.reshape(4));
		c.destroy();
		// Once the source is destroyed, a read through any view of it fails.
		assertThrows(IllegalStateException.class, () -> flat.toDouble(0));
	}

	@Test
	public void shapesOfStructuralOperations() {
		CollectionProducer<PackedCollection> m = cp(of(new int[] { 2, 3 }, 1, 2, 3, 4, 5, 6));

		// Takes rows 0–1 and columns 1–2 of the 2 x 3 matrix. Starting at (1, 0) instead would
		// need a third row, which is refused below.
		assertArrayEquals(new double[] { 2, 3, 5, 6 }, subset(shape(2, 2), m, 0, 1).evaluate().toArray(), EPS);
		assertArrayEquals(new double[] { 1, 4, 2, 5, 3, 6 }, m.transpose().evaluate().toArray(), EPS);
		assertArrayEquals(new int[] { 3, 2 }, m.permute(1, 0).getShape().extent());
		// Summing along axis 1 keeps that axis as size 1, so rows 1+2+3 and 4+5+6 give shape {2,
		// 1}.
		assertArrayEquals(new int[] { 2, 1 }, m.sum(1).getShape().extent());
		assertArrayEquals(new double[] { 6, 15 }, m.sum(1).evaluate().toArray(), EPS);
		assertArrayEquals(new double[] { 21 }, m.sum().evaluate().toArray(), EPS);
		assertArrayEquals(new double[] { 2, 5 }, m.mean(1).evaluate().toArray(), EPS);
		assertArrayEquals(new double[] { 1, 4 }, m.min(1).evaluate().toArray(), EPS);
		// Row dot products with (1, 2, 3): 1+4+9 = 14 and 4+10+18 = 32.
		assertArrayEquals(new double[] { 14, 32 }, matmul(m, c(1, 2, 3)).evaluate().toArray(), EPS);
		assertArrayEquals(new int[] { 2, 2 }, matmul(m, m.transpose()).getShape().extent());

		// Repeating at axis 1 repeats each row; at axis 0 the whole collection.
		assertArrayEquals(new int[] { 2, 2, 3 }, m.repeat(1, 2).getShape().extent());
		assertArrayEquals(new double[] { 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6 },
				m.repeat(1, 2).evaluate().toArray(), EPS);
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6 },
				m.repeat(2).evaluate().toArray(), EPS);
		// The target shape 4 x 3 holds 12 values, so the six values fill it twice in order.
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6 },
				repeatItems(shape(4, 3), m.reshape(6)).evaluate().toArray(), EPS);
		// Joining along axis 1 appends 7 to the first row and 8 to the second.
		assertArrayEquals(new double[] { 1, 2, 3, 7, 4, 5, 6, 8 },
				concat(1, m, c(shape(2, 1), 7, 8)).evaluate().toArray(), EPS);

		assertThrows(IllegalArgumentException.class, () -> m.reshape(4));
		assertThrows(IllegalArgumentException.class, () -> subset(shape(2, 2), m, 1, 0));
		assertThrows(IllegalArgumentException.class, () -> m.permute(0, 0));
		// A 2-value vector cannot be stacked under rows that are 3 wide.
		assertThrows(IllegalArgumentException.class, () -> concat(0, m, c(1, 2)));
	}

	@Test
	public void broadcasting() {
		CollectionProducer<PackedCollection> m = cp(of(new int[] { 2, 3 }, 1, 2, 3, 4, 5, 6));

		// The 3-value row is added to every row: 1+10, 2+20, 3+30, then 4+10 and so on.
		assertArrayEquals(new double[] { 11, 22, 33, 14, 25, 36 }, m.add(c(10, 20, 30)).evaluate().toArray(), EPS);
		assertArrayEquals(new double[] { 2, 4, 6, 8, 10, 12 }, m.multiply(2).evaluate().toArray(), EPS);
		// A column times a row is their outer product.
		CollectionProducer<PackedCollection> outer = c(shape(2, 1), 1, 2).multiply(c(shape(1, 3), 1, 10, 100));
		assertArrayEquals(new int[] { 2, 3 }, outer.getShape().extent());
		assertArrayEquals(new double[] { 1, 10, 100, 2, 20, 200 }, outer.evaluate().toArray(), EPS);

		// Two values cannot broadcast against rows of three.
		assertThrows(IllegalArgumentException.class, () -> m.add(c(1, 2)));
	}

	@Test
	public void chainedOperationsAndAssignment() {
		PackedCollection x = of(new int[] { 4 }, -3, -1, 2, 5);
		// |x| mod 3, squared, compared with 1: the source is read when the chain is evaluated.
		CollectionProducer<PackedCollection> chain = greaterThan(cp(x).abs().mod(3).sq(), c(1), c(1), c(-1), true);
		assertArrayEquals(new double[] { -1, 1, 1, 1 }, chain.evaluate().toArray(), EPS);
		// The results 1 for inputs 2 and 5 show that mod takes the divisor's sign. For example, 2
		// mod -3 is -1, which negates to 1.
		assertArrayEquals(new double[] { 0, 1, 1, 1 }, cp(x).mod(-3).minus().evaluate().toArray(), EPS);
		assertArrayEquals(new double[] { -2, -1, 2, 2 }, bound(cp(x), -2, 2).evaluate().toArray(), EPS);

		// With every value 1, the chain computes 1 mod 3 = 1 and 1 squared = 1, and 1 passes the
		// inclusive comparison.
		x.setMem(0, 1, 1, 1, 1);
		assertArrayEquals(new double[] { 1, 1, 1, 1 }, chain.evaluate().toArray(), EPS);

		// Each run of the assignment rereads the source.
		PackedCollection out = new PackedCollection(4);
		// Builds an assignment that writes twice x into out; the Runnable can be run again.
		Runnable assign = a("double", p(out), cp(x).multiply(2)).get();
		assign.run();
		assertArrayEquals(new double[] { 2, 2, 2, 2 }, out.toArray(), EPS);
		x.setMem(0, 0, 1, 2, 3);
		// This run sees the new values 0, 1, 2, 3 and writes 0, 2, 4, 6.
		assign.run();
		assertArrayEquals(new double[] { 0, 2, 4, 6 }, out.toArray(), EPS);

		// Arguments are read from the evaluation.
		CollectionProducer<PackedCollection> scaled = v(shape(2), 0).multiply(v(shape(1), 1));
		// Argument 0 is the 2-value collection and argument 1 the single 3, which broadcasts to
		// give 3 and 6.
		assertArrayEquals(new double[] { 3, 6 }, scaled.evaluate(of(new int[] { 2 }, 1, 2), of(new int[] { 1 }, 3)).toArray(), EPS);
	}
}
