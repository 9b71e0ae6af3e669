/*
 * The immutable shape of a collection: its dimensions, the traversal axis that splits them into a
 * count of items and the size of each item, and an optional element ordering. Every method that
 * changes any of these returns a new policy.
 */
package io.galbenia.collect;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Dimensions with a traversal axis and an optional {@link TraversalOrdering}. The dimensions before
 * the traversal axis count the items; those from it on make up one item.
 */
public class TraversalPolicy {
	private final int[] dims;
	private final int traversalAxis;
	private final TraversalOrdering order;

	/**
	 * A shape with the given dimensions, traversed along axis 0.
	 */
	public TraversalPolicy(int... dims) {
		this(null, dims);
	}

	/**
	 * A shape with the given ordering and dimensions, traversed along axis 0.
	 */
	public TraversalPolicy(TraversalOrdering order, int... dims) {
		this(order, 0, dims);
	}

	private TraversalPolicy(TraversalOrdering order, int traversalAxis, int... dims) {
		for (int d : dims) {
			if (d < 0) throw new IllegalArgumentException("Negative dimension in " + Arrays.toString(dims));
		}

		if (traversalAxis < 0 || traversalAxis > dims.length) {
			throw new IllegalArgumentException("Traversal axis " + traversalAxis + " of " + dims.length + " dimensions");
		}

		this.dims = dims.clone();
		this.traversalAxis = traversalAxis;
		this.order = order;
	}

	/** The number of dimensions. */
	public int getDimensions() { return dims.length; }

	/** The length of the given axis. */
	public int length(int axis) { return dims[axis]; }

	/** The dimensions, as a new array. */
	public int[] extent() { return dims.clone(); }

	/** The same dimensions, with no ordering and traversed along axis 0. */
	public TraversalPolicy extentShape() { return new TraversalPolicy(dims); }

	/** The product of all the dimensions. */
	public int getTotalSize() { return Math.toIntExact(getTotalSizeLong()); }

	/** The product of all the dimensions, as a long. */
	public long getTotalSizeLong() {
		long size = 1;
		for (int d : dims) size *= d;
		return size;
	}

	/** The axis that separates the count of items from the items themselves. */
	public int getTraversalAxis() { return traversalAxis; }

	/** The number of items: the product of the dimensions before the traversal axis. */
	public int getCount() {
		int count = 1;
		for (int i = 0; i < traversalAxis; i++) count *= dims[i];
		return count;
	}

	/** The size of one item: the product of the dimensions from the traversal axis on. */
	public int getSize() {
		int size = 1;
		for (int i = traversalAxis; i < dims.length; i++) size *= dims[i];
		return size;
	}

	/** Whether the size is known ahead of evaluation; it always is for these shapes. */
	public boolean isFixedCount() { return true; }

	/** The element ordering, or null when elements are read in place. */
	public TraversalOrdering getOrder() { return order; }

	/** The same shape with the given ordering (null for none). */
	public TraversalPolicy withOrder(TraversalOrdering order) {
		return new TraversalPolicy(order, traversalAxis, dims);
	}

	/** The same shape traversed along the given axis. */
	public TraversalPolicy traverse(int axis) {
		return new TraversalPolicy(order, axis, dims);
	}

	/** The same shape traversed along the next axis. */
	public TraversalPolicy traverse() {
		return traverse(Math.min(traversalAxis + 1, dims.length));
	}

	/** The same shape traversed after its last axis, so that each element is an item. */
	public TraversalPolicy traverseEach() {
		return traverse(dims.length);
	}

	/** The shape of the axes from the given one on, e.g. {2, 4, 5} from 1 is {4, 5}. */
	public TraversalPolicy subset(int fromAxis) {
		return new TraversalPolicy(order, 0, Arrays.copyOfRange(dims, fromAxis, dims.length));
	}

	/** This shape with one more axis of the given length at the end. */
	public TraversalPolicy appendDimension(int length) {
		int[] d = Arrays.copyOf(dims, dims.length + 1);
		d[dims.length] = length;
		return new TraversalPolicy(order, traversalAxis, d);
	}

	/** This shape with one more axis of the given length at the start. */
	public TraversalPolicy prependDimension(int length) {
		int[] d = new int[dims.length + 1];
		d[0] = length;
		System.arraycopy(dims, 0, d, 1, dims.length);
		return new TraversalPolicy(order, traversalAxis + 1, d);
	}

	/** The flat index of the element at the given position, in row-major order. */
	public int index(int... position) {
		if (position.length != dims.length) {
			throw new IllegalArgumentException(position.length + " coordinates for " + this);
		}

		int index = 0;
		for (int i = 0; i < dims.length; i++) {
			if (position[i] < 0 || position[i] >= dims[i]) {
				throw new IndexOutOfBoundsException(Arrays.toString(position) + " in " + this);
			}

			index = index * dims[i] + position[i];
		}

		return index;
	}

	/** The position of the element at the given flat index, in row-major order. */
	public int[] position(int index) {
		int[] position = new int[dims.length];
		for (int i = dims.length - 1; i >= 0; i--) {
			position[i] = dims[i] == 0 ? 0 : index % dims[i];
			index = dims[i] == 0 ? 0 : index / dims[i];
		}

		return position;
	}

	/** A short text that identifies this shape, for keys and caches. */
	public String signature() {
		return Arrays.stream(dims).mapToObj(String::valueOf).collect(Collectors.joining("x"))
				+ "|" + traversalAxis + (order == null ? "" : "|" + order);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TraversalPolicy)) return false;
		TraversalPolicy p = (TraversalPolicy) o;
		return Arrays.equals(dims, p.dims) && traversalAxis == p.traversalAxis
				&& java.util.Objects.equals(order, p.order);
	}

	@Override
	public int hashCode() { return Arrays.hashCode(dims) * 31 + traversalAxis; }

	@Override
	public String toString() {
		return "(" + Arrays.stream(dims).mapToObj(String::valueOf).collect(Collectors.joining(", ")) + ")"
				+ (traversalAxis == 0 ? "" : "[axis=" + traversalAxis + "]");
	}
}
