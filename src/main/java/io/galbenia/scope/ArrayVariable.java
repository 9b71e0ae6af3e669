/*
 * An array argument of a kernel: a variable whose elements are read and written by index. While a
 * computation runs, the array is bound to the memory of the collection it stands for.
 */
package io.galbenia.scope;

import io.galbenia.collect.TraversableExpression;
import io.galbenia.expression.Expression;
import io.galbenia.expression.InstanceReference;
import io.galbenia.expression.IntegerConstant;

import org.galbenia.collect.PackedCollection;

/**
 * A variable holding an array of values.
 *
 * @param <T> the type of the elements
 */
public class ArrayVariable<T> extends Variable<T> implements TraversableExpression<T> {
	private PackedCollection memory;

	/**
	 * An array variable of the given name and element type.
	 */
	public ArrayVariable(String name, Class<T> type) {
		super(name, type);
	}

	/** Binds this variable to the memory it reads and writes. */
	public void bind(PackedCollection memory) {
		this.memory = memory;
	}

	/** The memory this variable is bound to, or null. */
	public PackedCollection getMemory() { return memory; }

	/** A reference to the element at the given index, which can be read and assigned. */
	public InstanceReference<T> reference(Expression<?> index) {
		return new InstanceReference<>(this, index);
	}

	/** The element at the given index. */
	public Expression<T> valueAt(int index) {
		return reference(new IntegerConstant(index));
	}

	/** The element at the given index. */
	public Expression<T> valueAt(Expression<?> index) {
		return reference(index);
	}

	@Override
	public Expression<T> getValueAt(Expression<?> index) {
		return valueAt(index);
	}

	/** Reads the element at the given index of the bound memory. */
	public double read(int index) {
		return bound().toDouble(index);
	}

	/** Writes the element at the given index of the bound memory. */
	public void write(int index, double value) {
		bound().set(index, value);
	}

	private PackedCollection bound() {
		if (memory == null) throw new IllegalStateException(getName() + " is not bound to memory");
		return memory;
	}
}
