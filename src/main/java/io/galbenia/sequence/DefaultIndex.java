/*
 * Provides a named, non-negative integer index variable for expressions, with an optional
 * exclusive limit. Identity rests on the name alone: containment, substitution, comparison and
 * hashing all match by name, so copies that differ only in limit are interchangeable. Concrete
 * values come from looking up the name in an IndexValues map, or from the positions of an
 * IndexRange over this same index. The limit and the upper bound are derived from each other, with
 * the limit one above the inclusive bound.
 */
package io.galbenia.sequence;

import io.galbenia.code.ExpressionAssignment;
import io.galbenia.expression.Expression;
import io.galbenia.expression.StaticReference;
import io.galbenia.kernel.KernelStructureContext;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class DefaultIndex extends StaticReference<Integer> implements Index {
	/**
	 * Shared by every instance so that temporary names such as ci_0 and ci_1 never repeat within
	 * the process.
	 */
	private static final AtomicLong temporaryCount = new AtomicLong();

	private final OptionalLong limit;

	public DefaultIndex(String name) {
		this(name, null);
	}

	public DefaultIndex(String name, int limit) {
		this(name, (long) limit);
	}

	public DefaultIndex(String name, Long limit) {
		super(Integer.class, name);
		// Null leaves the index unbounded; a limit of 10 allows the values 0 through 9.
		this.limit = limit == null ? OptionalLong.empty() :  OptionalLong.of(limit);
	}

	public static DefaultIndex temporary() {
		return new DefaultIndex("ci_" + temporaryCount.getAndIncrement());
	}

	public static DefaultIndex temporary(int limit) {
		return new DefaultIndex("ci_" + temporaryCount.getAndIncrement(), limit);
	}

	@Override
	public OptionalLong getLimit() {
		if (limit.isPresent()) return limit;

		// With no explicit limit, the bound is taken from the inherited upperBound, so an
		// inclusive bound of 9 yields a limit of 10.
		OptionalLong upperBound = upperBound(null);
		if (upperBound.isPresent()) {
			return OptionalLong.of(upperBound.getAsLong() + 1);
		}

		return OptionalLong.empty();
	}

	@Override
	protected OptionalLong computeUpperBound(KernelStructureContext context) {
		// Converts the exclusive limit into an inclusive bound, so a limit of 8 gives 7; with no
		// limit the result is empty.
		return limit.stream().map(i -> i - 1).findFirst();
	}

	@Override
	protected boolean computePossiblyNegative() { return false; }

	@Override
	public boolean containsIndex(Index idx) {
		// Matching by name means an index rebuilt through withLimit is still found inside an
		// expression that holds the original.
		return Objects.equals(getName(), idx.getName()) || super.containsIndex(idx);
	}

	@Override
	public Expression<Integer> withIndex(Index index, Expression<?> e) {
		// Replaces this index with e wherever the names match, whatever the limit of either index.
		if (Objects.equals(getName(), index.getName())) return (Expression<Integer>) e;
		return super.withIndex(index, e);
	}

	@Override
	public Set<Index> getIndices() { return Set.of(this); }

	@Override
	public Optional<IndexSequence> getIndexOptions(Index index) {
		return Index.super.getIndexOptions(index);
	}

	@Override
	public boolean isSeriesSimplificationTarget(int depth) { return false; }

	@Override
	public boolean isValue(IndexValues values) {
		return values.containsIndex(getName());
	}

	@Override
	public Number computeValue(IndexValues indexValues) {
		return indexValues.getIndex(getName());
	}

	@Override
	protected double[] computeValues(IndexRange range) {
		if (range.isRangeIndex(this)) {
			return range.positions();
		}

		// Only a range over this same index can supply values; any other range is rejected.
		throw new IllegalStateException(getName() + " is not a value over " + range.getIndex().getName());
	}

	@Override
	public ArithmeticIndexSequence arithmeticSequence(Index index, long len) {
		// A different index yields null rather than a sequence.
		return index.getName().equals(getName()) ? new ArithmeticIndexSequence(1, 1, len) : null;
	}

	/**
	 * Keeps the name, so the copy compares equal to and hashes like the original.
	 */
	public DefaultIndex withLimit(long limit) {
		return new DefaultIndex(getName(), limit);
	}

	@Override
	public ExpressionAssignment<Integer> assign(Expression exp) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean compare(Expression e) {
		return e instanceof DefaultIndex && Objects.equals(((DefaultIndex) e).getName(), getName());
	}

	@Override
	protected int nodeHash() {
		// Every instance gets the same node hash, leaving hashCode and compare to tell indices
		// apart by name.
		return DefaultIndex.class.getName().hashCode();
	}

	@Override
	public int hashCode() {
		return Objects.hash(getName());
	}
}
