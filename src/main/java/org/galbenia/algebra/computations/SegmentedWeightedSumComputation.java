/*
 * Builds a looped reduction in which each output element (k, j) starts at zero and, step by step,
 * adds a matrix weight times a gathered input value for every member of row k's segment. The
 * segments come from the ordering attached to the matrix shape. That ordering is bound to the
 * scope's arguments in prepareScope and cleared in resetArguments, so getCondition and
 * getExpression only work between those two calls. deltaDependent supplies closed forms for
 * derivatives: a transposed reduction or a tangent-fed copy when the target reaches the matrix
 * only through the input, and an outer product or a tangent-matrix copy when the target is the
 * matrix itself.
 */
package org.galbenia.algebra.computations;

import io.galbenia.code.ArgumentProvider;
import io.galbenia.code.ScopeLifecycle;
import io.galbenia.collect.OrderingSegments;
import io.galbenia.collect.TraversableExpression;
import io.galbenia.collect.TraversalOrdering;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.compute.Process;
import io.galbenia.compute.ProcessContext;
import io.galbenia.expression.DoubleConstant;
import io.galbenia.expression.Expression;
import io.galbenia.kernel.KernelIndex;
import io.galbenia.kernel.KernelStructureContext;
import io.galbenia.relation.Producer;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.galbenia.calculus.ReduceAxis;
import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.RepeatedProducerComputation;

/**
 * A segmented, input-weighted reduction of a matrix by its traversal order:
 * for each output row {@code k} and each retained column {@code j},
 *
 * <pre>
 *   out[k, j] = sum over s in segment(k) of input[offset[s], j] * matrix-data[position[s]]
 * </pre>
 *
 * <p>
 *   The matrix is two dimensional and the traversal order is attached to its
 *   shape. For each member {@code s}, the input is gathered at the row selected
 *   by the segment offset and at the column of the output index.
 * </p>
 *
 * @see SegmentedOuterProductComputation
 */
public class SegmentedWeightedSumComputation extends RepeatedProducerComputation {
	/**
	 * Indices shared by the kernel args array, getInputs() and the children passed to generate, so
	 * they must follow the order matrix, then input, used in the super call.
	 */
	private static final int MATRIX = 1;
	private static final int INPUT = 2;

	/** Number of retained input columns. */
	private final int width;

	/** The shape of the matrix operand, carrying the traversal order. */
	private final TraversalPolicy matrixShape;

	/** Segment descriptors, bound during scope preparation. */
	private OrderingSegments segments;

	/**
	 * @param name    Operation name.
	 * @param width   Number of retained input columns.
	 * @param matrix  Matrix whose one axis is partitioned by the attached order.
	 * @param input   Input gathered by row and summed over the retained column.
	 */
	public SegmentedWeightedSumComputation(String name, int width,
										   Producer<PackedCollection> matrix,
										   Producer<PackedCollection> input) {
		// The shape is read from the matrix producer so the traversal ordering attached to it is
		// carried into the computation.
		this(name, CollectionFeatures.getInstance().shape(matrix), width, matrix, input);
	}

	private SegmentedWeightedSumComputation(String name, TraversalPolicy matrixShape,
											int width,
											Producer<PackedCollection> matrix,
											Producer<PackedCollection> input) {
		// outputShape runs before the super call, so an invalid matrix or width fails before any
		// state is set.
		super(name, outputShape(matrixShape, width), 1, matrix, input);
		this.width = width;
		this.matrixShape = matrixShape;
	}

	/** One row per matrix row, {@code width} columns wide. */
	private static TraversalPolicy outputShape(TraversalPolicy matrixShape, int width) {
		// Only rank-2 matrices and a positive width are accepted; a 3x4 matrix with width 5 gives
		// a 3x5 output.
		if (matrixShape.getDimensions() != 2 || width <= 0) {
			throw new IllegalArgumentException("Cannot multiply " + matrixShape + " by " + width + " columns");
		}

		TraversalOrdering order = matrixShape.getOrder();
		// The unbound ordering must already yield segments for the column count; otherwise there
		// is no segment structure for the loop to walk.
		if (order == null || order.segments(matrixShape.length(1)).isEmpty()) {
			throw new IllegalArgumentException("The ordering of " + matrixShape + " does not enumerate its rows");
		}

		// With traverseEach every output element is its own kernel item, so the kernel index is k
		// * width + j, which rowOf and imod(width) split apart again.
		return new TraversalPolicy(matrixShape.length(0), width).traverseEach();
	}

	@Override
	public void prepareScope(ArgumentProvider manager, KernelStructureContext context) {
		super.prepareScope(manager, context);
		// Rebinding against the manager ties the segment expressions to this scope's arguments;
		// orElseThrow relies on the constructor's check that segments exist.
		this.segments = matrixShape.getOrder().bind(manager)
				.segments(matrixShape.length(1)).orElseThrow();
	}

	@Override
	public int getScopeArgumentCount(int totalArgCount) {
		// Adds the ordering's own arguments to the count, summing in long and clamping so a large
		// total cannot overflow int.
		return (int) Math.min(Integer.MAX_VALUE, (long) super.getScopeArgumentCount(totalArgCount)
				+ matrixShape.getOrder().getArgumentCount());
	}

	@Override
	public void resetArguments(Set<ScopeLifecycle> visited) {
		super.resetArguments(visited);
		// Dropping the bound segments forces the next prepareScope to rebind them instead of
		// reusing expressions from an earlier scope.
		this.segments = null;
	}

	@Override
	public String signature() {
		String sig = super.signature();
		String orderSig = matrixShape.getOrder().signature();
		// If either part has no signature the result is null; otherwise the matrix shape and
		// ordering are appended, so computations that differ only in those parts get different
		// signatures.
		return (sig == null || orderSig == null) ? null
				: sig + "|matrix=" + matrixShape.signature() + "|order=" + orderSig;
	}

	@Override
	protected Expression<?> getInitialValue(TraversableExpression[] inputValues,
											Expression pos) {
		// A zero start means a row whose segment is empty produces 0.
		return new DoubleConstant(0.0);
	}

	@Override
	protected Expression<Boolean> getCondition(TraversableExpression[] inputValues,
											   Expression index) {
		// The loop runs once per member of the current kernel row's segment; with width 4, kernel
		// index 9 lies in row 2, so the loop runs segments.length(2) times.
		return index.lessThan(segments.length(rowOf(new KernelIndex())));
	}

	private Expression<?> rowOf(Expression<?> outputIndex) {
		return outputIndex.divide(width);
	}

	@Override
	protected Expression<?> getExpression(TraversableExpression[] args,
										  Expression index, Expression indexInRepeatedExpression) {
		Expression<?> currentValue =
				getCurrentOutputValue(getOutputVariable(), index);

		// Resolve which member this summation step belongs to, then where its
		// weight lives in the matrix data and which input row it gathers.
		Expression<?> row = rowOf(index);
		// The member is the segment's start plus the loop step; if start(2) is 5, step 1 selects
		// member 6.
		Expression<?> member = segments.start(row).add(indexInRepeatedExpression);
		Expression<?> inputRow = segments.offset(member);
		// The input is read row-major with width columns: an offset of 3, width 4 and column 1
		// give flat index 13.
		Expression<?> inputCol = index.imod(width);

		Expression<?> gathered = args[INPUT].getValueAt(
				inputRow.multiply(width).add(inputCol));

		// The weight is the matrix entry addressed by traversal position. A matrix
		// input without its own order is read directly; otherwise the entry is
		// referenced through the argument.
		Expression<?> position = segments.position(member);
		// The weight is read directly from the matrix argument only when the matrix input's own
		// shape has no ordering; otherwise it is referenced through the argument for that input.
		Expression<?> weight = shape(getInputs().get(MATRIX)).getOrder() == null
				? args[MATRIX].getValueAt(position)
				: getArgumentForInput(getInputs().get(MATRIX)).reference(position);

		// Each step adds to the current output value, so after the last step the element holds the
		// full segment sum.
		return currentValue.add(weight.multiply(gathered));
	}

	@Override
	public boolean isIsolationTarget(ProcessContext context) {
		return true;
	}

	@Override
	public SegmentedWeightedSumComputation generate(List<Process<?, ?>> children) {
		// The stored matrixShape, with its ordering, is reused rather than the children's shapes.
		return new SegmentedWeightedSumComputation(getName(), matrixShape, width,
				(Producer) children.get(MATRIX),
				(Producer) children.get(INPUT));
	}

	@Override
	protected CollectionProducer deltaDependent(Producer<?> target, ReduceAxis axis,
												Producer<PackedCollection> weight) {
		Producer<PackedCollection> matrix = (Producer) getInputs().get(MATRIX);
		Producer<PackedCollection> input = (Producer) getInputs().get(INPUT);

		// Without a reduction axis the generic composition is used.
		if (axis == ReduceAxis.NONE) return super.deltaDependent(target, axis, weight);

		// The target cannot reach the matrix, so the derivative flows only through the input; a
		// null closed form falls through to the generic composition.
		if (matrix.cannotMatch(target)) {
			CollectionProducer delta = axis == ReduceAxis.OUT
					? inputGradient(target, weight) : inputTangent(target, weight);
			if (delta != null) return delta;
		} else if (matrix.refersTo(target) && input.cannotMatch(target)) {
			// The target is the matrix itself and the input does not depend on it.
			CollectionProducer delta = axis == ReduceAxis.OUT
					? entryGradient(weight) : entryTangent(weight);
			if (delta != null) return delta;
		}

		return super.deltaDependent(target, axis, weight);
	}

	/** Reverse: the transpose of the linear map is another weighted reduction. */
	private CollectionProducer inputGradient(Producer<?> target,
											 Producer<PackedCollection> weight) {
		// The transpose must have segments over the original row count, since its own rows are the
		// original columns.
		int rows = matrixShape.length(0);
		int cols = matrixShape.length(1);
		Optional<TraversalOrdering> transpose = matrixShape.getOrder().transpose(rows, cols);
		if (transpose.isEmpty() || transpose.get().segments(rows).isEmpty()) return null;

		TraversalPolicy transposeShape = new TraversalPolicy(transpose.get(), cols, rows);
		// The reverse pass is the same reduction over a cols x rows view, with the upstream
		// gradient as its input; reshaping it to the input's shape lets the input's own delta
		// finish the chain.
		CollectionProducer gradient = new SegmentedWeightedSumComputation(getName() + "Transpose",
				transposeShape, width, (Producer) getInputs().get(MATRIX), upstream(weight));
		return c((Producer) getInputs().get(INPUT)).delta(target, ReduceAxis.OUT,
				gradient.reshape(shape(getInputs().get(INPUT))));
	}

	/** Forward: the tangent enters as an input with the original transfer. */
	private CollectionProducer inputTangent(Producer<?> target,
											Producer<PackedCollection> tangent) {
		Producer<PackedCollection> input = (Producer) getInputs().get(INPUT);
		// The output is linear in the input, so the input's tangent is passed through the
		// unchanged map.
		CollectionProducer delta = c(input).delta(target, ReduceAxis.IN, tangent)
				.reshape(shape(input));
		return new SegmentedWeightedSumComputation(getName(), matrixShape, width,
				(Producer) getInputs().get(MATRIX), delta);
	}

	/** Reverse: the outer product of the upstream with the gathered rows. */
	private CollectionProducer entryGradient(Producer<PackedCollection> weight) {
		// The outer product needs the member segments of the ordering; without them the generic
		// path is used.
		if (matrixShape.getOrder().memberSegments(matrixShape.length(1)).isEmpty()) {
			return null;
		}

		return new SegmentedOuterProductComputation(getName() + "EntryGradient",
				matrixShape, width, upstream(weight), (Producer) getInputs().get(INPUT));
	}

	/** Forward: the segmented readout of the tangent. */
	private CollectionProducer entryTangent(Producer<PackedCollection> tangent) {
		OptionalInt entries = matrixShape.getOrder().getLength();
		if (entries.isEmpty()) return null;

		// Math.max(1, ...) keeps the size positive; a null tangent becomes a vector of ones of
		// that size, and a tangent of any other size is left to the generic path.
		int size = Math.max(1, entries.getAsInt());
		Producer<PackedCollection> t = tangent == null
				? constant(shape(size), 1.0) : tangent;
		if (shape(t).getTotalSizeLong() != size) return null;

		return new SegmentedWeightedSumComputation(getName(), matrixShape, width,
				t, (Producer) getInputs().get(INPUT));
	}

	private CollectionProducer upstream(Producer<PackedCollection> weight) {
		// A null weight stands for an all-ones upstream in the output's shape; a given weight is
		// reshaped to that shape.
		return weight == null
				? constant(getShape(), 1.0) : c(weight).reshape(getShape());
	}
}
