/*
 * A cell of a dataflow graph: it receives a value as a producer, passes what it makes of it on to
 * its receptor, and gives the operation that does so. CaptureReceptor is the receptor that simply
 * keeps the last value pushed to it, so that the value can be read back as a producer.
 */
package org.galbenia.graph;

import io.galbenia.relation.Producer;

import java.util.function.Supplier;

/**
 * A dataflow node that turns pushed values into values for its receptor.
 *
 * @param <T> the type of the values
 */
public interface Cell<T> {
	/**
	 * Pushes a value into this cell.
	 *
	 * @param value the value, as a producer
	 * @return the operation that passes the value on
	 */
	Supplier<Runnable> push(Producer<T> value);

	/** Sets the receptor that receives what this cell makes. */
	void setReceptor(Receptor<T> receptor);

	/**
	 * Receives values from a cell.
	 *
	 * @param <T> the type of the values
	 */
	@FunctionalInterface
	interface Receptor<T> {
		/**
		 * Receives a value.
		 *
		 * @return the operation that handles it
		 */
		Supplier<Runnable> push(Producer<T> value);
	}

	/**
	 * A receptor that keeps the last value pushed to it.
	 *
	 * @param <T> the type of the values
	 */
	class CaptureReceptor<T> implements Receptor<T> {
		private Producer<T> receipt;

		/** Keeps the value; the operation returned does nothing more. */
		@Override
		public Supplier<Runnable> push(Producer<T> value) {
			this.receipt = value;
			return () -> () -> { };
		}

		/**
		 * The last value pushed.
		 *
		 * @throws IllegalStateException if nothing has been pushed yet
		 */
		public Producer<T> getReceipt() {
			if (receipt == null) throw new IllegalStateException("Nothing has been captured");
			return receipt;
		}
	}
}
