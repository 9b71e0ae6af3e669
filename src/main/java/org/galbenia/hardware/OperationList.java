/*
 * An ordered list of operations run as one: get() gives a runnable that runs every operation's
 * runnable in the order they were added.
 */
package org.galbenia.hardware;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

/**
 * A named sequence of operations.
 */
public class OperationList implements Supplier<Runnable>, Iterable<Supplier<Runnable>> {
	private final String name;
	private final List<Supplier<Runnable>> operations = new ArrayList<>();

	/**
	 * An empty list with the given name.
	 */
	public OperationList(String name) {
		this.name = name;
	}

	/** Appends an operation. */
	public void add(Supplier<Runnable> operation) {
		operations.add(operation);
	}

	/** A runnable that runs the operations in order; each is prepared once, here. */
	@Override
	public Runnable get() {
		List<Runnable> runnables = new ArrayList<>();
		for (Supplier<Runnable> operation : operations) runnables.add(operation.get());
		return () -> runnables.forEach(Runnable::run);
	}

	@Override
	public Iterator<Supplier<Runnable>> iterator() {
		return operations.iterator();
	}

	@Override
	public String toString() { return name + operations; }
}
