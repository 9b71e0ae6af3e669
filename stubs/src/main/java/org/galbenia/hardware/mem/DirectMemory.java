/*
 * Stand-in for native memory that can be addressed as a byte buffer, which these machines do not
 * have. A block keeps its values on the heap, as every RAM block does, and a direct byte buffer of
 * the same values in floats or doubles (native byte order). The two take turns: asByteBuffer
 * copies the values into the buffer when the values were last used, and the next getData copies
 * the buffer back into the values. So writes through a buffer become values at the next read,
 * and a buffer taken before a read no longer carries writes; take a new one after. Copies are
 * timed in NativeMemoryProvider.ioTime, and a release is recorded in deallocationSizes.
 */
package org.galbenia.hardware.mem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.galbenia.nio.NativeMemoryProvider;

/**
 * A {@link RAM} block whose values can also be read and written as raw bytes.
 */
public class DirectMemory extends RAM {
	/** Bytes per value in the buffer: 4 or 8. */
	private final int numberSize;

	/** The values as raw bytes; null once released. */
	private ByteBuffer buffer;

	/** Whether the buffer holds newer values than the heap values. */
	private volatile boolean bufferAhead;

	/**
	 * @param length  How many values the block holds.
	 * @param numberSize  Bytes per value in the buffer: 4 (float) or 8 (double).
	 */
	public DirectMemory(int length, int numberSize) {
		super(length);
		if (numberSize != Float.BYTES && numberSize != Double.BYTES) {
			throw new IllegalArgumentException("numberSize must be 4 or 8");
		}

		this.numberSize = numberSize;
		this.buffer = ByteBuffer.allocateDirect(Math.multiplyExact(length, numberSize))
				.order(ByteOrder.nativeOrder());
	}

	/**
	 * @return a byte buffer over the values, positioned at zero, in native byte order; writes
	 *         through it are the block's values from the next {@link #getData()} on.
	 */
	public synchronized ByteBuffer asByteBuffer() {
		double[] data = super.getData();
		if (!bufferAhead) {
			long start = System.nanoTime();
			if (numberSize == Double.BYTES) {
				buffer.asDoubleBuffer().put(0, data);
			} else {
				FloatBuffer out = buffer.asFloatBuffer();
				for (int i = 0; i < data.length; i++) out.put(i, (float) data[i]);
			}
			NativeMemoryProvider.ioTime.addEntry(System.nanoTime() - start);
			bufferAhead = true;
		}

		return buffer.duplicate().order(buffer.order());
	}

	/** @return the values, after copying back whatever was written through the byte buffer. */
	@Override
	public double[] getData() {
		double[] data = super.getData();
		if (bufferAhead) readBack(data);
		return data;
	}

	/** Copies the buffer into the values, unless another thread already has. */
	private synchronized void readBack(double[] data) {
		if (!bufferAhead) return;

		long start = System.nanoTime();
		if (numberSize == Double.BYTES) {
			buffer.asDoubleBuffer().get(0, data);
		} else {
			FloatBuffer in = buffer.asFloatBuffer();
			for (int i = 0; i < data.length; i++) data[i] = in.get(i);
		}
		NativeMemoryProvider.ioTime.addEntry(System.nanoTime() - start);
		bufferAhead = false;
	}

	/** Releases the values and the buffer, recording the size freed; a second release does nothing. */
	@Override
	public synchronized void release() {
		if (isReleased()) return;
		NativeMemoryProvider.deallocationSizes.addEntry((long) getSize() * numberSize);
		bufferAhead = false;
		buffer = null;
		super.release();
	}
}
