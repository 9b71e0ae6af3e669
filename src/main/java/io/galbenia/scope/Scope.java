/*
 * A block of kernel statements run in order on the CPU: variable declarations, assignments,
 * nested scopes and conditional cases. Declared variables and indices live in the IndexValues the
 * scope runs with.
 */
package io.galbenia.scope;

import io.galbenia.code.ExpressionAssignment;
import io.galbenia.expression.Expression;
import io.galbenia.expression.InstanceReference;
import io.galbenia.profile.OperationMetadata;
import io.galbenia.sequence.IndexValues;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A sequence of statements.
 *
 * @param <T> the type of value the scope computes
 */
public class Scope<T> {
	private final List<Consumer<IndexValues>> statements = new ArrayList<>();
	private OperationMetadata metadata;

	/** An empty scope. */
	public Scope() { }

	/** The metadata of the operation this scope belongs to. */
	public OperationMetadata getMetadata() { return metadata; }

	/** Sets the metadata of the operation this scope belongs to. */
	public void setMetadata(OperationMetadata metadata) { this.metadata = metadata; }

	/** Declares a whole-number variable set to the given value, and returns a reference to it. */
	public Expression<Integer> declareInteger(String name, Expression<?> value) {
		return declare(Variable.integer(name), value);
	}

	/** Declares a double variable set to the given value, and returns a reference to it. */
	public Expression<Double> declareDouble(String name, Expression<?> value) {
		return declare(new Variable<>(name, Double.class), value);
	}

	private <V> Expression<V> declare(Variable<V> variable, Expression<?> value) {
		InstanceReference<V> reference = variable.ref();
		statements.add(values -> reference.store(values, value.computeValue(values)));
		return reference;
	}

	/** Assigns the value to the location the destination refers to. */
	public void assign(Expression<?> destination, Expression<?> value) {
		statements.add(values -> destination.store(values, value.computeValue(values)));
	}

	/** Runs the given scope as the next statement. */
	public void add(Scope<?> scope) {
		statements.add(scope::run);
	}

	/** Runs the given scope when the condition is true. */
	public void addCase(Expression<?> condition, Scope<?> scope) {
		statements.add(values -> {
			if (condition.evaluate(values) != 0) scope.run(values);
		});
	}

	/** Makes the given assignment when the condition is true. */
	public void addCase(Expression<?> condition, ExpressionAssignment<?> assignment) {
		statements.add(values -> {
			if (condition.evaluate(values) != 0) assignment.run(values);
		});
	}

	/** Runs the statements in order. */
	public void run(IndexValues values) {
		for (Consumer<IndexValues> statement : statements) statement.accept(values);
	}
}
