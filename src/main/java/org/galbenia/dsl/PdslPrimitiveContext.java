/*
 * Converts the values a layer script passes to a primitive into the kinds the primitive needs:
 * producers (from collections, producers or numbers), whole numbers, real numbers and values along
 * an axis. A value of the wrong kind gives a PdslParseException that names the argument.
 */
package org.galbenia.dsl;

import io.galbenia.collect.Shape;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/**
 * Argument conversion for primitives.
 */
public class PdslPrimitiveContext {
	private final CollectionFeatures f = CollectionFeatures.getInstance();

	/**
	 * The value as a producer.
	 *
	 * @param value    a collection, a producer with a shape, or a number
	 * @param expected the shape it must have (by total size), or null for any
	 * @param what     names the argument in error messages
	 */
	public CollectionProducer<PackedCollection> toProducer(Object value, TraversalPolicy expected, String what) {
		CollectionProducer<PackedCollection> p;
		if (value instanceof PackedCollection) {
			p = f.cp((PackedCollection) value);
		} else if (value instanceof Number) {
			double v = ((Number) value).doubleValue();
			p = expected == null ? f.c(v) : f.constant(expected, v);
		} else if (value instanceof Producer && Shape.shapeOf(value) != null) {
			p = f.c((Producer<?>) value);
		} else {
			throw new PdslParseException(what + " must be a tensor, not " + describe(value));
		}

		if (expected != null && p.getShape().getTotalSize() != expected.getTotalSize()) {
			throw new PdslParseException(what + " must have the shape " + expected + ", not " + p.getShape());
		}

		return expected == null || p.getShape().equals(expected) ? p : p.reshape(expected);
	}

	/**
	 * The value as values along {@code axis} of the inputs they will be used with.
	 */
	public PdslAxisValues toAxisValues(String what, Object value, int axis) {
		return new PdslAxisValues(what, toProducer(value, null, what), axis);
	}

	/**
	 * The value as a whole number.
	 *
	 * @throws PdslParseException if it is not a number with no fraction
	 */
	public static int toInt(Object value) {
		if (value instanceof Number) {
			double v = ((Number) value).doubleValue();
			if (v == Math.rint(v) && Math.abs(v) <= Integer.MAX_VALUE) return (int) v;
		}

		throw new PdslParseException("Expected a whole number, not " + describe(value));
	}

	/**
	 * The value as a real number.
	 *
	 * @throws PdslParseException if it is not a number
	 */
	public static double toDouble(Object value) {
		if (value instanceof Number) return ((Number) value).doubleValue();
		throw new PdslParseException("Expected a number, not " + describe(value));
	}

	/** A short description of a script value for error messages. */
	public static String describe(Object value) {
		if (value == null) return "null";
		if (value instanceof String) return "\"" + value + "\"";
		if (value instanceof Number) return value.toString();
		if (value instanceof Shape) return value.getClass().getSimpleName() + ((Shape<?>) value).getShape();
		return value.getClass().getSimpleName();
	}
}
