/*
 * Shaped storage of double values. A collection is a region of a RAM block with a shape; range,
 * reshape and traverse give views that share the block with their source, so a write through one
 * is seen through the other. Destroying a collection releases its block unless it is a view.
 */
package org.galbenia.collect;

import io.galbenia.collect.Shape;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.lifecycle.Destroyable;

import java.util.Arrays;
import java.util.stream.DoubleStream;

import org.galbenia.hardware.MemoryData;
import org.galbenia.hardware.mem.Bytes;
import org.galbenia.hardware.mem.RAM;

/**
 * A shaped block of double values, stored in row-major order.
 */
public class PackedCollection implements MemoryData, Shape<PackedCollection>, Destroyable {
	private final TraversalPolicy shape;
	private final RAM mem;
	private final int offset;
	private final boolean view;

	/**
	 * A new collection of the given dimensions, all zero.
	 */
	public PackedCollection(int... dims) {
		this(new TraversalPolicy(dims));
	}

	/**
	 * A new collection of the given shape, all zero.
	 */
	public PackedCollection(TraversalPolicy shape) {
		this.shape = shape;
		this.mem = new RAM(shape.getTotalSize());
		this.offset = 0;
		this.view = false;
	}

	/**
	 * A view of the given block: {@code shape.getTotalSize()} values from {@code offset}.
	 */
	protected PackedCollection(TraversalPolicy shape, RAM mem, int offset) {
		if (offset < 0 || offset + shape.getTotalSizeLong() > mem.getSize()) {
			throw new IllegalArgumentException("A view of " + shape + " at " + offset
					+ " does not fit in memory of " + mem.getSize() + " values");
		}

		this.shape = shape;
		this.mem = mem;
		this.offset = offset;
		this.view = true;
	}

	/**
	 * A view of the values of {@code bytes} from {@code offset}, with the given shape traversed
	 * along {@code traversalAxis}. The collection shares that memory and does not release it.
	 */
	public PackedCollection(TraversalPolicy shape, int traversalAxis, Bytes bytes, int offset) {
		this(shape.traverse(traversalAxis), bytes.getMem(), startIn(bytes, shape, offset));
	}

	/** The position in the memory of {@code bytes} at which a view of {@code shape} at {@code offset} starts. */
	private static int startIn(Bytes bytes, TraversalPolicy shape, int offset) {
		if (offset < 0 || offset + shape.getTotalSizeLong() > bytes.getMemLength()) {
			throw new IllegalArgumentException("A view of " + shape + " at " + offset
					+ " does not fit in " + bytes.getMemLength() + " values");
		}

		return bytes.getOffset() + offset;
	}

	@Override
	public TraversalPolicy getShape() { return shape; }

	@Override
	public RAM getMem() { return mem; }

	@Override
	public int getOffset() { return offset; }

	@Override
	public int getMemLength() { return shape.getTotalSize(); }

	/** The number of items along the traversal axis. */
	public int getCount() { return shape.getCount(); }

	/** A view of the given shape over the first values of this collection. */
	public PackedCollection range(TraversalPolicy shape) {
		return range(shape, 0);
	}

	/** A view of the given shape over the values of this collection from {@code start}. */
	public PackedCollection range(TraversalPolicy shape, int start) {
		if (start < 0 || start + shape.getTotalSizeLong() > getMemLength()) {
			throw new IllegalArgumentException("Range " + shape + " at " + start + " exceeds " + this.shape);
		}

		return new PackedCollection(shape, mem, offset + start);
	}

	/** A view of the same values with another shape of the same total size. */
	public PackedCollection reshape(TraversalPolicy shape) {
		if (shape.getTotalSizeLong() != getMemLength()) {
			throw new IllegalArgumentException("Cannot reshape " + this.shape + " to " + shape);
		}

		return new PackedCollection(shape, mem, offset);
	}

	/** A view of the same values with the given dimensions. */
	public PackedCollection reshape(int... dims) {
		return reshape(new TraversalPolicy(dims));
	}

	/** A view of the same values traversed along the given axis. */
	public PackedCollection traverse(int axis) {
		return reshape(shape.traverse(axis));
	}

	/** A view of the same values in which every element is an item. */
	public PackedCollection traverseEach() {
		return reshape(shape.traverseEach());
	}

	/** The value at the given flat index. */
	public double toDouble(int index) {
		checkIndex(index, 1);
		return mem.getData()[offset + index];
	}

	/** The first value. */
	public double toDouble() { return toDouble(0); }

	/** The value at the given position, one coordinate per dimension. */
	public double valueAt(int... position) {
		return mem.getData()[offset + shape.index(position)];
	}

	/** A copy of every value. */
	public double[] toArray() {
		return toArray(0, getMemLength());
	}

	/** A copy of {@code length} values from flat index {@code start}. */
	public double[] toArray(int start, int length) {
		checkIndex(start, length);
		return Arrays.copyOfRange(mem.getData(), offset + start, offset + start + length);
	}

	/** The values as a stream. */
	public DoubleStream doubleStream() {
		return Arrays.stream(mem.getData(), offset, offset + getMemLength());
	}

	/**
	 * Writes the given values as item {@code index}, an item being as many values as are given:
	 * {@code set(2, x, y, z)} writes flat elements 6, 7 and 8, and {@code set(2, v)} element 2.
	 */
	public void set(int index, double... values) {
		setMem(index * values.length, values);
	}

	/** Writes the given values from flat index {@code start} on. */
	public void setMem(int start, double... values) {
		checkIndex(start, values.length);
		System.arraycopy(values, 0, mem.getData(), offset + start, values.length);
	}

	/** Copies every value of {@code source} into this collection from flat index {@code start}. */
	public void setFrom(int start, PackedCollection source) {
		setFrom(start, source, 0, source.getMemLength());
	}

	/** Copies {@code length} values of {@code source}, from {@code sourceStart}, to {@code start}. */
	public void setFrom(int start, PackedCollection source, int sourceStart, int length) {
		checkIndex(start, length);
		source.checkIndex(sourceStart, length);
		System.arraycopy(source.mem.getData(), source.offset + sourceStart,
				mem.getData(), offset + start, length);
	}

	/** Fills the collection by repeating the given values; a single value sets every element. */
	public void fill(double... pattern) {
		if (pattern.length == 0) throw new IllegalArgumentException("Nothing to fill with");
		double[] data = mem.getData();
		for (int i = 0; i < getMemLength(); i++) data[offset + i] = pattern[i % pattern.length];
	}

	/** Fills the collection by repeating the given whole numbers. */
	public void fill(int... pattern) {
		fill(Arrays.stream(pattern).asDoubleStream().toArray());
	}

	/** Sets every value to zero. */
	public void clear() {
		Arrays.fill(mem.getData(), offset, offset + getMemLength(), 0.0);
	}

	/** Releases the memory of this collection, unless it is a view of another. */
	@Override
	public void destroy() {
		if (!view) mem.release();
	}

	private void checkIndex(int start, int length) {
		if (start < 0 || length < 0 || (long) start + length > getMemLength()) {
			throw new IndexOutOfBoundsException(length + " values at " + start + " in " + shape);
		}
	}

	/** A new collection of the same shape holding a copy of these values; it is not a view. */
	@Override
	public PackedCollection clone() {
		PackedCollection copy = new PackedCollection(shape);
		copy.setFrom(0, this, 0, getMemLength());
		return copy;
	}

	@Override
	public String toString() {
		int n = getMemLength();
		double[] shown = mem.isReleased() ? new double[0] : toArray(0, Math.min(n, 16));
		return shape + Arrays.toString(shown).replace("]", n > 16 ? ", ...]" : "]");
	}
}
