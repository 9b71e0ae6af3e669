/*
 * Checks the kernel FFT: a complex tone lands in its bin, the inverse gives the signal back, lines
 * read with a stride are transformed separately, and bad sizes are refused.
 */
package org.galbenia.time.computations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.galbenia.Ops;
import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class FourierTransformTest {
	private static final double EPS = 1e-9;

	/** {@code bins} complex samples of {@code e^(2 pi i k n / bins)}, interleaved real, imaginary. */
	private static double[] tone(int bins, int k) {
		double[] x = new double[2 * bins];
		for (int n = 0; n < bins; n++) {
			x[2 * n] = Math.cos(2 * Math.PI * k * n / bins);
			x[2 * n + 1] = Math.sin(2 * Math.PI * k * n / bins);
		}
		return x;
	}

	private static PackedCollection of(double... values) {
		PackedCollection c = new PackedCollection(values.length);
		c.setMem(0, values);
		return c;
	}

	@Test
	public void toneLandsInItsBinAndInverseRestoresIt() {
		double[] signal = tone(8, 3);
		double[] spectrum = new FourierTransform(8, Ops.o().cp(of(signal))).evaluate().toArray();

		double[] expected = new double[16];
		expected[2 * 3] = 8;
		assertArrayEquals(expected, spectrum, EPS);

		double[] back = new FourierTransform(1, 8, true, Ops.o().cp(of(spectrum))).evaluate().toArray();
		assertArrayEquals(signal, back, EPS);
	}

	@Test
	public void stridedLinesAreTransformedSeparately() {
		// Two lines of 4 samples interleaved with stride 2: line 0 is a constant 1, line 1 a tone
		// in bin 1.
		double[] a = tone(4, 0), b = tone(4, 1);
		double[] x = new double[16];
		for (int n = 0; n < 4; n++) {
			x[4 * n] = a[2 * n];
			x[4 * n + 1] = a[2 * n + 1];
			x[4 * n + 2] = b[2 * n];
			x[4 * n + 3] = b[2 * n + 1];
		}

		double[] y = new FourierTransform(2, 4, 2, false, Ops.o().cp(of(x))).evaluate().toArray();
		// Each output line keeps the input's layout: line 0 holds 4 at bin 0, line 1 4 at bin 1.
		double[] expected = new double[16];
		expected[0] = 4;
		expected[4 + 2] = 4;
		assertArrayEquals(expected, y, EPS);
	}

	@Test
	public void badSizesAreRefused() {
		assertThrows(IllegalArgumentException.class, () -> new FourierTransform(6, Ops.o().cp(new PackedCollection(12))));
		assertThrows(IllegalArgumentException.class, () -> new FourierTransform(3, 4, 2, false, Ops.o().cp(new PackedCollection(24))));
		assertThrows(IllegalArgumentException.class, () -> new FourierTransform(2, 8, Ops.o().cp(new PackedCollection(16))));
	}
}
