/*
 * Builds a compiled scope that transforms one complex signal line per kernel index. The
 * constructor checks that bins is a power of two, that the input declares a shape large enough for
 * every line, and that count fills whole blocks of stride lines. getScope then derives the line
 * start from the kernel index and emits a bit-reversed copy from the input into the output. After
 * that come log2(bins) butterfly passes that work in place on the output, using the same position
 * arithmetic, so each output line mirrors the layout of its input line. The shared varIdx counter
 * keeps every declared variable name distinct.
 */
package org.galbenia.time.computations;

import io.galbenia.collect.CollectionVariable;
import io.galbenia.collect.Shape;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.compute.Process;
import io.galbenia.compute.ProcessContext;
import io.galbenia.expression.Expression;
import io.galbenia.expression.InstanceReference;
import io.galbenia.kernel.KernelStructureContext;
import io.galbenia.profile.OperationMetadata;
import io.galbenia.relation.Producer;
import io.galbenia.scope.ArrayVariable;
import io.galbenia.scope.Repeated;
import io.galbenia.scope.Scope;
import io.galbenia.scope.Variable;

import java.util.List;

import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionProducerComputationBase;

/**
 * Computes the one-dimensional discrete Fourier transform of a series of signal lines within a
 * larger timeline. Each line is a strided complex signal laid out as interleaved real and imaginary
 * values (two values per sample), and the transform is computed using an iterative radix-2
 * Cooley-Tukey algorithm which runs entirely within the producer's compiled scope: a bit-reversal
 * copy followed by one butterfly stage per pass.
 *
 * <p>A stride greater than one reads a single signal line out of an interleaved timeline.</p>
 */
public class FourierTransform extends CollectionProducerComputationBase {
	/**
	 * Appended to every declared name and never reset, so names stay unique across all loops of a
	 * scope and across repeated getScope calls.
	 */
	private int varIdx = 0;

	private final int bins;
	private final int stride;
	private final boolean inverse;

	/**
	 * Creates a forward transform of a single line of {@code bins} complex samples.
	 *
	 * @param bins   Number of complex samples in the line.
	 * @param input  Complex samples of the line, interleaved as real then imaginary.
	 */
	public FourierTransform(int bins, Producer<PackedCollection> input) {
		this(1, bins, input);
	}

	/**
	 * Creates a forward transform of several lines of {@code bins} complex samples, which are
	 * adjacent in the line dimension of the input.
	 *
	 * @param count  Number of lines to transform.
	 * @param bins   Number of complex samples in each line.
	 * @param input  Complex samples, interleaved as real then imaginary within each line.
	 */
	public FourierTransform(int count, int bins, Producer<PackedCollection> input) {
		this(count, bins, false, input);
	}

	/**
	 * Creates a transform of several adjacent lines of {@code bins} complex samples, with the
	 * direction selected by {@code inverse}.
	 */
	public FourierTransform(int count, int bins, boolean inverse, Producer<PackedCollection> input) {
		this(count, bins, 1, inverse, input);
	}

	/**
	 * The most general form: {@code count} lines, where line {@code k} starts at sample
	 * {@code (k / stride) * bins * stride + k % stride} and its samples lie {@code stride} apart.
	 * A stride of one therefore reads adjacent lines.
	 */
	public FourierTransform(int count, int bins, int stride, boolean inverse, Producer<PackedCollection> input) {
		// The output shape has count items of 2 by bins values, the same 2 * count * bins total
		// the input must supply.
		super(inverse ? "fourierTransformInverse" : "fourierTransform",
				new TraversalPolicy(count, 2, bins).traverse(1), input);

		// The bins < 1 test also rejects Integer.MIN_VALUE, which has exactly one set bit; 8
		// passes and 12, with two set bits, fails.
		if (bins < 1 || Integer.bitCount(bins) != 1)
			throw new IllegalArgumentException("FFT length " + bins + " is not a power of 2");

		// The bit-reversal copy reads the operand by value, which requires a declared shape
		Shape<?> inputShape = Shape.shapeOf(input);
		if (inputShape == null)
			throw new IllegalArgumentException("FFT input " + input.getClass().getName() +
					" does not declare a shape, so it cannot be read by value");

		// Lines come in blocks of stride, so count must be a whole number of blocks: count 6 with
		// stride 3 gives two blocks, while count 5 is rejected.
		if (stride < 1 || count < 1 || count % stride != 0)
			throw new IllegalArgumentException("Line count " + count + " is not a positive multiple of stride " + stride);

		// A fixed-size operand must hold every sample which the transform is about to read
		TraversalPolicy declared = inputShape.getShape();
		// Computed in long so large line counts cannot overflow; 4 lines of 1024 samples need 8192
		// values.
		long required = 2L * count * bins;
		// Only fixed-count shapes are checked; a shape whose count varies passes unchecked.
		if (declared.isFixedCount() && declared.getTotalSizeLong() < required)
			throw new IllegalArgumentException("FFT input of shape " + declared + " holds " +
					declared.getTotalSizeLong() + " values, fewer than the " + required +
					" needed for " + count + " lines of " + bins + " complex samples");

		this.bins = bins;
		this.stride = stride;
		this.inverse = inverse;
		init();
	}

	public int getBins() { return bins; }

	public int getStride() { return stride; }

	public boolean isInverse() { return inverse; }

	@Override
	public Scope<PackedCollection> getScope(KernelStructureContext context) {
		Scope<PackedCollection> scope = createScope(Scope::new);
		scope.setMetadata(new OperationMetadata(getFunctionName(), "FourierTransform"));

		ArrayVariable<Double> output = getArgument(0);
		CollectionVariable<?> input = getCollectionArgumentVariable(1);
		// A collection variable is needed to read the operand by value
		if (input == null)
			throw new IllegalStateException("FFT input of " + getFunctionName() +
					" is not a collection variable, so it cannot be read by value");

		// One kernel index per line; it selects the line number k.
		Expression<Integer> line = kernel(context);
		Expression<?> first;

		if (stride == 1) {
			// The lines occupy separate, contiguous regions of the operand
			first = scope.declareInteger("lineStart_" + varIdx++, line.multiply(bins));
		} else {
			// Lines are interleaved throughout the operand; the samples of a line are `stride`
			// entries apart, and line k lies `k % stride` entries past the start of its block
			Expression<?> block = line.divide(stride).multiply(bins * stride);
			first = scope.declareInteger("lineStart_" + varIdx++, block.add(line.imod(stride)));
		}

		// Gather the samples of the line into the bit-reversed positions required by the radix-2
		// algorithm, placing the result of the transform into this producer's output
		scope.add(bitReversedCopy(output, input, first));

		// bins 8 yields three stages whose half widths are 1, 2 and 4.
		int stages = Integer.numberOfTrailingZeros(bins);
		for (int s = 0; s < stages; s++) {
			// The inverse transform is normalized by 1 / bins within the final stage
			double scale = inverse && s == stages - 1 ? 1.0 / bins : 1.0;
			scope.add(butterflyStage(output, first, 1 << s, scale));
		}

		return scope;
	}

	/** The flat position of the {@code i}-th sample of the line which starts at {@code first}. */
	protected Expression<?> position(Expression<?> first, Expression<?> i) {
		// Sample index first + i * stride, doubled because each sample is a real/imaginary pair;
		// first 9, stride 2, i 1 gives real at 22 and imaginary at 23.
		return first.add(i.multiply(stride)).multiply(2);
	}

	/** The index obtained by reversing the bits of {@code i}, within the line length. */
	protected Expression<?> reverseBits(Expression<?> i) {
		// The loop runs while the expression is built, so the generated code is an unrolled sum of
		// shifted bits.
		int bits = Integer.numberOfTrailingZeros(bins);
		Expression<?> reversed = e(0);
		for (int b = 0; b < bits; b++) {
			Expression<?> bit = i.divide(e(1 << b)).imod(2);
			// Example: bins 8 uses three bits, and i 3 (011) maps to 4 + 2 = 6 (110).
			reversed = reversed.add(bit.multiply(e(1 << (bits - 1 - b))));
		}
		return reversed;
	}

	protected io.galbenia.scope.Repeated<PackedCollection> bitReversedCopy(ArrayVariable<Double> output,
																				CollectionVariable<?> input, Expression<?> first) {
		// Reads come only from the input and writes go only to the output, so the permutation
		// needs no swaps and no temporary buffer.
		InstanceReference i = Variable.integer("i_" + varIdx++).ref();
		io.galbenia.scope.Repeated copy = new io.galbenia.scope.Repeated<PackedCollection>(i.getReferent(), i.lessThan(e(bins)));

		Scope body = new Scope<>();
		Expression<?> src = position(first, i);
		Expression<?> dst = body.declareInteger("dst_" + varIdx++, position(first, reverseBits(i)));
		body.assign(output.reference(dst), input.getValueAt(src));
		body.assign(output.reference(dst.add(1)), input.getValueAt(src.add(1)));

		copy.add(body);
		return copy;
	}

	protected io.galbenia.scope.Repeated<PackedCollection> butterflyStage(ArrayVariable<Double> output,
																			   Expression<?> first, int half, double scale) {
		InstanceReference j = Variable.integer("j_" + varIdx++).ref();
		// Each of the bins / 2 iterations performs one butterfly, covering all samples once per
		// stage.
		io.galbenia.scope.Repeated stage = new io.galbenia.scope.Repeated<PackedCollection>(j.getReferent(), j.lessThan(e(bins / 2)));

		Scope body = new Scope<>();
		// p is the offset inside a group of 2 * half samples. Example: bins 8, half 2, j 3 gives p
		// 1, group start 4, top sample 5 and bottom sample 7.
		Expression<?> p = body.declareInteger("p_" + varIdx++, j.imod(half));
		Expression<?> top = body.declareInteger("top_" + varIdx++, position(first, j.divide(half).multiply(2 * half).add(p)));
		Expression<?> bottom = body.declareInteger("bottom_" + varIdx++, position(first, j.divide(half).multiply(2 * half).add(p).add(half)));

		double direction = inverse ? Math.PI : -Math.PI;
		// The twiddle angle is ∓π·p / half; the forward transform uses the negative sign and the
		// inverse the positive.
		Expression<Double> angle = body.declareDouble("angle_" + varIdx++, e(direction / half).multiply(p));
		Expression<Double> wr = body.declareDouble("wr_" + varIdx++, angle.cos());
		Expression<Double> wi = body.declareDouble("wi_" + varIdx++, angle.sin());

		// All four values are loaded before any write, so updating top cannot change the value
		// read for bottom.
		Expression<Double> ur = body.declareDouble("ur_" + varIdx++, output.reference(top));
		Expression<Double> ui = body.declareDouble("ui_" + varIdx++, output.reference(top.add(1)));
		Expression<Double> xr = body.declareDouble("xr_" + varIdx++, output.reference(bottom));
		Expression<Double> xi = body.declareDouble("xi_" + varIdx++, output.reference(bottom.add(1)));

		// tr and ti are the real and imaginary parts of the complex product of the twiddle and the
		// bottom sample.
		Expression<Double> tr = body.declareDouble("tr_" + varIdx++, wr.multiply(xr).subtract(wi.multiply(xi)));
		Expression<Double> ti = body.declareDouble("ti_" + varIdx++, wr.multiply(xi).add(wi.multiply(xr)));

		// The top sample gets u + t and the bottom gets u − t, each multiplied by scale on the
		// final inverse stage.
		body.assign(output.reference(top), scaled(ur.add(tr), scale));
		body.assign(output.reference(top.add(1)), scaled(ui.add(ti), scale));
		body.assign(output.reference(bottom), scaled(ur.subtract(tr), scale));
		body.assign(output.reference(bottom.add(1)), scaled(ui.subtract(ti), scale));

		stage.add(body);
		return stage;
	}

	private Expression scaled(Expression value, double scale) {
		// A scale of exactly 1.0 emits no multiplication at all.
		return scale == 1.0 ? value : value.multiply(e(scale));
	}

	@Override
	public boolean isIsolationTarget(ProcessContext context) {
		return true;
	}

	@Override
	public FourierTransform generate(List<Process<?, ?>> children) {
		// Dimension 0 of the output shape is the line count and dimension 2 is bins; child 1 is
		// the input, since child 0 is the output, and stride and inverse carry over unchanged.
		return new FourierTransform(getShape().length(0), getShape().length(2),
				stride, inverse, (Producer<PackedCollection>) children.get(1));
	}

	@Override
	public String signature() {
		String signature = super.signature();
		// A null signature from the superclass is passed through rather than extended.
		if (signature == null) {
			return null;
		}

		// Stride changes the generated index arithmetic, so it becomes part of the signature.
		return signature + "{stride=" + stride + "}";
	}
}
