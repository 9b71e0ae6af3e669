/*
 * A symbolic scalar expression of a kernel: constants, named indices and variables, array reads,
 * arithmetic, comparisons and conditionals. An expression knows the type of its value (Integer,
 * Double or Boolean); whole-number arithmetic stays whole, so dividing two integers truncates, as
 * it does in generated kernel code. Expressions are evaluated on the CPU against IndexValues, which
 * holds the values of the kernel index, loop indices and declared variables; comparisons give 1 or
 * 0. The index hooks (limits, upper bounds, substitution, ranges) let index expressions such as
 * DefaultIndex describe the values they take.
 */
package io.galbenia.expression;

import io.galbenia.code.ExpressionAssignment;
import io.galbenia.kernel.KernelStructureContext;
import io.galbenia.sequence.ArithmeticIndexSequence;
import io.galbenia.sequence.Index;
import io.galbenia.sequence.IndexRange;
import io.galbenia.sequence.IndexSequence;
import io.galbenia.sequence.IndexValues;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

import org.galbenia.io.TimingMetric;

/**
 * A scalar expression.
 *
 * @param <T> the type of its value
 */
public abstract class Expression<T> {
	/** Timing of expression work, once profiling has been started; null until then. */
	public static TimingMetric timing;

	private final Class<T> type;
	private final List<Expression<?>> children;

	/**
	 * An expression of the given type over the given child expressions.
	 */
	protected Expression(Class<T> type, Expression<?>... children) {
		this.type = type;
		this.children = List.of(children);
	}

	/** The type of the value. */
	public Class<T> getType() { return type; }

	/** Whether the value is a whole number. */
	public boolean isInteger() { return type == Integer.class || type == Long.class; }

	/** The direct subexpressions. */
	public List<Expression<?>> getChildren() { return children; }

	/**
	 * The value of this expression for the given index and variable values.
	 */
	public abstract Number computeValue(IndexValues values);

	/** The value of this expression as a double. */
	public double evaluate(IndexValues values) {
		return computeValue(values).doubleValue();
	}

	/** Whether the given values determine this expression: every index it uses has a value. */
	public boolean isValue(IndexValues values) {
		return children.stream().allMatch(c -> c.isValue(values));
	}

	/**
	 * The values of this expression at each position of the range, the range's index taking each
	 * of its values in turn.
	 */
	protected double[] computeValues(IndexRange range) {
		double[] positions = range.positions();
		double[] result = new double[positions.length];
		for (int i = 0; i < positions.length; i++) {
			result[i] = evaluate(new IndexValues(range.getIndex().getName(), (long) positions[i]));
		}
		return result;
	}

	/** The values of this expression over the range. */
	public double[] values(IndexRange range) {
		return computeValues(range);
	}

	/** The indices this expression depends on. */
	public Set<Index> getIndices() {
		Set<Index> indices = new LinkedHashSet<>();
		children.forEach(c -> indices.addAll(c.getIndices()));
		return indices;
	}

	/** Whether this expression depends on the given index. */
	public boolean containsIndex(Index index) {
		return children.stream().anyMatch(c -> c.containsIndex(index));
	}

	/** This expression with every use of the given index replaced by {@code e}. */
	public Expression<T> withIndex(Index index, Expression<?> e) {
		if (!containsIndex(index)) return this;
		List<Expression<?>> replaced = new ArrayList<>();
		children.forEach(c -> replaced.add(c.withIndex(index, e)));
		return generate(replaced);
	}

	/** The same operation over other children; leaves return themselves. */
	protected Expression<T> generate(List<Expression<?>> children) {
		if (children.isEmpty()) return this;
		throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be rebuilt");
	}

	/** The values the given index may take within this expression, when this expression knows. */
	public Optional<IndexSequence> getIndexOptions(Index index) {
		return Optional.empty();
	}

	/** Whether this expression may be simplified over a series of index values. */
	public boolean isSeriesSimplificationTarget(int depth) {
		return true;
	}

	/** This expression as an arithmetic sequence over {@code len} values of the index, when it is one. */
	public ArithmeticIndexSequence arithmeticSequence(Index index, long len) {
		return null;
	}

	/** The exclusive upper limit of the values of this expression, when known. */
	public OptionalLong getLimit() {
		OptionalLong upper = upperBound(null);
		return upper.isPresent() ? OptionalLong.of(upper.getAsLong() + 1) : OptionalLong.empty();
	}

	/** The largest value of this expression in the given kernel, when known. */
	public OptionalLong upperBound(KernelStructureContext context) {
		return computeUpperBound(context);
	}

	/** Computes {@link #upperBound}; unknown unless overridden. */
	protected OptionalLong computeUpperBound(KernelStructureContext context) {
		return OptionalLong.empty();
	}

	/** Whether this expression may be negative. */
	public boolean isPossiblyNegative() {
		return computePossiblyNegative();
	}

	/** Computes {@link #isPossiblyNegative}; true unless overridden. */
	protected boolean computePossiblyNegative() {
		return true;
	}

	/** Whether the given expression is the same expression as this one. */
	public boolean compare(Expression e) {
		if (e == null || e.getClass() != getClass() || e.getChildren().size() != children.size()) return false;
		for (int i = 0; i < children.size(); i++) {
			if (!children.get(i).compare((Expression) e.getChildren().get(i))) return false;
		}
		return true;
	}

	/** The hash of this node, apart from its children. */
	protected int nodeHash() {
		return getClass().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Expression && compare((Expression) o);
	}

	@Override
	public int hashCode() {
		return nodeHash() * 31 + children.hashCode();
	}

	/**
	 * Writes a value to the location this expression refers to.
	 *
	 * @throws UnsupportedOperationException if it refers to no location
	 */
	public void store(IndexValues values, Number value) {
		throw new UnsupportedOperationException(this + " cannot be assigned");
	}

	/** An assignment of the given value to the location this expression refers to. */
	public ExpressionAssignment<T> assign(Expression exp) {
		return new ExpressionAssignment<>(this, exp);
	}

	/** {@code this + e}. */
	public Expression<?> add(Expression<?> e) { return arithmetic("+", e, Double::sum); }

	/** {@code this + v}. */
	public Expression<?> add(int v) { return add(new IntegerConstant(v)); }

	/** {@code this - e}. */
	public Expression<?> subtract(Expression<?> e) { return arithmetic("-", e, (a, b) -> a - b); }

	/** {@code this - v}. */
	public Expression<?> subtract(int v) { return subtract(new IntegerConstant(v)); }

	/** {@code this * e}. */
	public Expression<?> multiply(Expression<?> e) { return arithmetic("*", e, (a, b) -> a * b); }

	/** {@code this * v}. */
	public Expression<?> multiply(int v) { return multiply(new IntegerConstant(v)); }

	/** {@code this / e}, truncated when both are whole numbers. */
	public Expression<?> divide(Expression<?> e) {
		boolean whole = isInteger() && e.isInteger();
		return arithmetic("/", e, whole ? (a, b) -> (long) (a / b) : (a, b) -> a / b);
	}

	/** {@code this / v}. */
	public Expression<?> divide(int v) { return divide(new IntegerConstant(v)); }

	/** The whole-number remainder {@code this % e}, with the sign of this. */
	public Expression<Integer> imod(Expression<?> e) {
		return new Operation<>(Integer.class, "%", x -> (long) x[0] % (long) x[1], this, e);
	}

	/** {@code this % v}. */
	public Expression<Integer> imod(int v) { return imod(new IntegerConstant(v)); }

	/** {@code this < e}. */
	public Expression<Boolean> lessThan(Expression<?> e) { return compare("<", e, (a, b) -> a < b ? 1 : 0); }

	/** {@code this < v}. */
	public Expression<Boolean> lessThan(int v) { return lessThan(new IntegerConstant(v)); }

	/** {@code this <= e}. */
	public Expression<Boolean> lessThanOrEqual(Expression<?> e) { return compare("<=", e, (a, b) -> a <= b ? 1 : 0); }

	/** {@code this > e}. */
	public Expression<Boolean> greaterThan(Expression<?> e) { return compare(">", e, (a, b) -> a > b ? 1 : 0); }

	/** {@code this > v}. */
	public Expression<Boolean> greaterThan(int v) { return greaterThan(new IntegerConstant(v)); }

	/** {@code this >= e}. */
	public Expression<Boolean> greaterThanOrEqual(Expression<?> e) { return compare(">=", e, (a, b) -> a >= b ? 1 : 0); }

	/** {@code this && e}. */
	public Expression<Boolean> and(Expression<?> e) { return compare("&&", e, (a, b) -> a != 0 && b != 0 ? 1 : 0); }

	/** {@code this || e}. */
	public Expression<Boolean> or(Expression<?> e) { return compare("||", e, (a, b) -> a != 0 || b != 0 ? 1 : 0); }

	/** The cosine. */
	public Expression<Double> cos() { return function("cos", Math::cos); }

	/** The sine. */
	public Expression<Double> sin() { return function("sin", Math::sin); }

	/** The negation. */
	public Expression<?> minus() { return multiply(new IntegerConstant(-1)); }

	/** The value truncated to a whole number. */
	public Expression<Integer> toInt() {
		return new Operation<>(Integer.class, "(int)", x -> (long) x[0], this);
	}

	/** The value as a double. */
	public Expression<Double> toDouble() {
		return new Operation<>(Double.class, "(double)", x -> x[0], this);
	}

	private Expression<?> arithmetic(String operator, Expression<?> e, DoubleBinaryOperator op) {
		Class<?> result = isInteger() && e.isInteger() ? Integer.class : Double.class;
		return new Operation<>(result, operator, x -> op.applyAsDouble(x[0], x[1]), this, e);
	}

	private Expression<Boolean> compare(String operator, Expression<?> e, DoubleBinaryOperator op) {
		return new Operation<>(Boolean.class, operator, x -> op.applyAsDouble(x[0], x[1]), this, e);
	}

	private Expression<Double> function(String name, DoubleUnaryOperator f) {
		return new Operation<>(Double.class, name, x -> f.applyAsDouble(x[0]), this);
	}

	/** Converts a computed double to the number type of the given expression type. */
	static Number typed(Class<?> type, double value) {
		if (type == Integer.class || type == Long.class) return (long) value;
		if (type == Boolean.class) return value != 0 ? 1 : 0;
		return value;
	}

	/**
	 * An operation applied to the values of its children.
	 */
	private static final class Operation<T> extends Expression<T> {
		/** Computes the result from the children's values. */
		private interface Function {
			double apply(double[] x);
		}

		private final String operator;
		private final Function function;

		@SuppressWarnings("unchecked")
		Operation(Class<?> type, String operator, Function function, Expression<?>... children) {
			super((Class<T>) type, children);
			this.operator = operator;
			this.function = function;
		}

		@Override
		public Number computeValue(IndexValues values) {
			List<Expression<?>> children = getChildren();
			double[] x = new double[children.size()];
			for (int i = 0; i < x.length; i++) x[i] = children.get(i).evaluate(values);
			return typed(getType(), function.apply(x));
		}

		@Override
		protected Expression<T> generate(List<Expression<?>> children) {
			return new Operation<>(getType(), operator, function, children.toArray(new Expression[0]));
		}

		@Override
		public boolean compare(Expression e) {
			return super.compare(e) && operator.equals(((Operation<?>) e).operator);
		}

		@Override
		protected int nodeHash() { return operator.hashCode(); }

		@Override
		public String toString() {
			List<Expression<?>> c = getChildren();
			return c.size() == 1 ? operator + "(" + c.get(0) + ")" : "(" + c.get(0) + " " + operator + " " + c.get(1) + ")";
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + (children.isEmpty() ? "" : children.toString());
	}
}
