/*
 * An assignment of a computed value into a destination collection. The runnable it supplies
 * evaluates the value and copies it into the destination each time it runs, so it always reflects
 * what the value's inputs hold at that moment.
 */
package org.galbenia.hardware.computations;

import io.galbenia.compute.Process;
import io.galbenia.compute.ProcessCollection;
import io.galbenia.relation.Producer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.galbenia.collect.PackedCollection;

/**
 * Copies the value of one producer into the collection of another.
 *
 * @param <T> the type of collection assigned
 */
public class Assignment<T extends PackedCollection> implements Process<Process<?, ?>, Runnable> {
	private final String name;
	private final Producer<?> destination;
	private final Producer<?> value;

	/**
	 * An assignment of {@code value} into {@code destination}.
	 */
	public Assignment(String name, Producer<?> destination, Producer<?> value) {
		this.name = name;
		this.destination = destination;
		this.value = value;
	}

	/** The destination and the value, in that order. */
	public List<Producer<?>> getInputs() {
		return List.of(destination, value);
	}

	/** The destination and the value, each as a process, or null where one is not. */
	@Override
	public Collection<Process<?, ?>> getChildren() {
		List<Process<?, ?>> children = new ArrayList<>();
		for (Producer<?> input : getInputs()) children.add(input instanceof Process ? (Process<?, ?>) input : null);
		return children;
	}

	/** The destination, which this assignment writes. */
	@Override
	public ProcessCollection<Process<?, ?>> getDestinations() {
		return destination instanceof Process
				? new ProcessCollection<>(List.of((Process<?, ?>) destination), true)
				: new ProcessCollection<>(List.of(), false);
	}

	/**
	 * A runnable that evaluates the value and copies it into the destination; a single value is
	 * copied into every element.
	 */
	@Override
	public Runnable get() {
		return () -> {
			PackedCollection out = (PackedCollection) destination.get().evaluate();
			PackedCollection result = (PackedCollection) value.get().evaluate();
			if (result.getMemLength() == out.getMemLength()) {
				out.setFrom(0, result);
			} else if (result.getMemLength() == 1) {
				out.fill(result.toDouble(0));
			} else {
				throw new IllegalArgumentException(name + " cannot assign " + result.getShape()
						+ " to " + out.getShape());
			}
		};
	}

	@Override
	public String toString() { return name; }
}
