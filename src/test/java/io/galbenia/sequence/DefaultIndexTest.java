/*
 * Checks DefaultIndex: its limit and upper bound, values looked up by name or taken over a range,
 * substitution, and that it cannot be assigned.
 */
package io.galbenia.sequence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.galbenia.expression.Expression;
import io.galbenia.expression.IntegerConstant;

import java.util.OptionalLong;

import org.junit.Test;

public class DefaultIndexTest {
	@Test
	public void limitsValuesAndSubstitution() {
		DefaultIndex i = new DefaultIndex("i", 5);
		assertEquals(OptionalLong.of(5), i.getLimit());
		assertEquals(OptionalLong.of(4), i.upperBound(null));
		assertEquals(OptionalLong.empty(), new DefaultIndex("j").getLimit());
		assertFalse(i.isPossiblyNegative());

		// A copy with another limit is the same index.
		assertEquals(i, i.withLimit(9));
		assertEquals(OptionalLong.of(9), i.withLimit(9).getLimit());
		assertNotEquals(DefaultIndex.temporary().getName(), DefaultIndex.temporary().getName());

		Expression<?> twice = i.multiply(2).add(1);
		assertTrue(twice.containsIndex(new DefaultIndex("i")));
		assertEquals(7.0, twice.evaluate(new IndexValues("i", 3)), 0);
		assertFalse(twice.isValue(new IndexValues("j", 3)));
		assertArrayEquals(new double[] { 1, 3, 5 }, twice.values(new IndexRange(i, 0, 3)), 0);
		assertThrows(IllegalStateException.class, () -> i.values(new IndexRange(new DefaultIndex("j"), 0, 3)));

		// Substituting 4 for i gives a constant 9.
		assertEquals(9.0, twice.withIndex(i, new IntegerConstant(4)).evaluate(new IndexValues()), 0);
		assertEquals(1, i.arithmeticSequence(i, 3).valueAt(1), 0);
		assertThrows(UnsupportedOperationException.class, () -> i.assign(new IntegerConstant(1)));
	}
}
