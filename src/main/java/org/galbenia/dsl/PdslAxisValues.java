/*
 * Values given to a layer script that lie along one axis of the tensors they are used with
 * (a mask over key positions, say), optionally with one row per batch entry. forInput checks them
 * against an input shape and gives them as [n] or [batch, n].
 */
package org.galbenia.dsl;

import io.galbenia.collect.TraversalPolicy;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/**
 * Values along one axis of an input.
 */
public class PdslAxisValues {
	private final String what;
	private final CollectionProducer<PackedCollection> values;
	private final int axis;

	/**
	 * @param what   names the values in error messages
	 * @param values the values
	 * @param axis   the axis of the input they lie along
	 */
	public PdslAxisValues(String what, CollectionProducer<PackedCollection> values, int axis) {
		this.what = what;
		this.values = values;
		this.axis = axis;
	}

	/**
	 * The values for an input of the given shape: {@code [n]} when they hold one value per cell
	 * of the axis, {@code [batch, n]} when they hold one row per batch entry.
	 *
	 * @throws PdslParseException if they fit neither way
	 */
	public CollectionProducer<PackedCollection> forInput(TraversalPolicy inputShape) {
		if (axis >= inputShape.getDimensions()) {
			throw new PdslParseException(what + " lies along axis " + axis + ", which " + inputShape + " lacks");
		}

		int n = inputShape.length(axis);
		int size = values.getShape().getTotalSize();
		if (size == n) return values.reshape(n);
		if (size == n * inputShape.length(0)) return values.reshape(inputShape.length(0), n);
		throw new PdslParseException(what + " holds " + size + " values, which do not lie along axis "
				+ axis + " of " + inputShape);
	}
}
