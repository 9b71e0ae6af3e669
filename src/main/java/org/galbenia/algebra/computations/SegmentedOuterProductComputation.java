/*
 * Builds a repeated kernel with one output value per entry of the matrix shape's ordering, each a
 * dot product of width elements. The accumulator starts at 0 and adds left*right for each
 * reduction index below width. The left row comes from the bound member-segment ordering and the
 * right row from the bound segment offset. Those bound forms exist only between prepareScope and
 * resetArguments, so getExpression must run after prepareScope. The constructor validates the
 * shape through outputShape before anything else is stored.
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
import io.galbenia.kernel.KernelStructureContext;
import io.galbenia.relation.Producer;

import java.util.List;
import java.util.Set;

import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.RepeatedProducerComputation;

/**
 * Computes, for each entry of the matrix shape's ordering, the sum over {@code width}
 * elements of the product of a left-hand row, chosen by the ordering's member segments,
 * and a right-hand row, chosen by the ordering's segment offset.
 */
public class SegmentedOuterProductComputation extends RepeatedProducerComputation {
	/**
	 * Argument index 0 is not an input; left and right sit at 1 and 2, which matches generate
	 * reading children 1 and 2.
	 */
	private static final int LEFT = 1;
	private static final int RIGHT = 2;

	private final int width;
	private final int entries;
	private final TraversalPolicy matrixShape;
	private final TraversalOrdering rows;
	private OrderingSegments segments;
	private TraversalOrdering boundRows;

	/**
	 * @param name output-variable prefix forwarded to {@link RepeatedProducerComputation}
	 * @param matrixShape two-dimensional matrix shape with an ordering
	 * @param width number of elements summed for each entry
	 * @param left values whose rows are selected by the ordering's member segments
	 * @param right values whose rows are selected by the ordering's segment offsets
	 */
	public SegmentedOuterProductComputation(String name,
											TraversalPolicy matrixShape,
											int width,
											Producer<PackedCollection> left,
											Producer<PackedCollection> right) {
		super(name, outputShape(matrixShape, width), 1, new Producer[] { left, right });

		this.width = width;
		this.matrixShape = matrixShape;
		// Unbound row ordering derived once at construction, using the second dimension's length
		// as the segment length; prepareScope binds it later.
		this.rows = matrixShape.getOrder()
				.memberSegments(matrixShape.length(1))
				.orElseThrow();
		// Ordering length, which can be 0; getCondition uses it to skip accumulation entirely.
		this.entries = matrixShape.getOrder().getLength().orElseThrow();
	}

	private static TraversalPolicy outputShape(TraversalPolicy matrixShape, int width) {
		TraversalOrdering order = matrixShape.getOrder();

		// Rejects anything other than a 2-D shape with positive width and an ordering that yields
		// segments, member segments and a length, so the constructor's orElseThrow calls cannot
		// fail.
		if (matrixShape.getDimensions() != 2 || width <= 0 ||
				order == null ||
				order.segments(matrixShape.length(1)).isEmpty() ||
				order.memberSegments(matrixShape.length(1)).isEmpty() ||
				order.getLength().isEmpty()) {
			throw new IllegalArgumentException("Cannot sample " + width +
					" columns at the entries of " + matrixShape);
		}

		// The size is floored at 1. With an ordering length of 0 the output is [1], and
		// getCondition's zero limit leaves that single value at 0.
		return new TraversalPolicy(new int[] { Math.max(1, order.getLength().getAsInt()) }).traverseEach();
	}

	@Override
	public void prepareScope(ArgumentProvider manager, KernelStructureContext context) {
		super.prepareScope(manager, context);
		// Binds after super.prepareScope so the ordering's arguments resolve against the same
		// manager.
		segments = matrixShape.getOrder().bind(manager)
				.segments(matrixShape.length(1))
				.orElseThrow();
		boundRows = rows.bind(manager);
	}

	@Override
	public int getScopeArgumentCount(int max) {
		// Summed in long and clamped, so large counts saturate at Integer.MAX_VALUE instead of
		// wrapping negative.
		return (int) Math.min(Integer.MAX_VALUE,
				(long) super.getScopeArgumentCount(max) +
						(long) matrixShape.getOrder().getArgumentCount() +
						(long) rows.getArgumentCount());
	}

	@Override
	public void resetArguments(Set<ScopeLifecycle> visited) {
		super.resetArguments(visited);
		// Clearing the bound forms stops expressions bound to an earlier manager from being
		// reused.
		segments = null;
		boundRows = null;
	}

	@Override
	public String signature() {
		String base = super.signature();
		String orderSignature = matrixShape.getOrder().signature();
		String rowSignature = rows.signature();
		// If any part has no signature, the whole computation reports none.
		if (base == null || orderSignature == null || rowSignature == null) return null;
		return base + "|matrix=" + matrixShape.signature() + "|order=" + orderSignature + "|rows=" + rowSignature;
	}

	@Override
	protected Expression<?> getInitialValue(TraversableExpression[] args, Expression index) {
		return new DoubleConstant(0.0);
	}

	@Override
	protected Expression<Boolean> getCondition(TraversableExpression[] args, Expression index) {
		// With entries 0 the loop limit is 0, so no product is ever added.
		return index.lessThan(entries == 0 ? 0 : width);
	}

	@Override
	protected Expression<?> getExpression(TraversableExpression[] args,
										  Expression outputIndex,
										  Expression reductionIndex) {
		Expression<?> current = getCurrentOutputValue(getOutputVariable(), outputIndex);
		Expression<?> columnSegment = boundRows.indexOf(outputIndex.toInt());
		Expression<?> vectorSegment = segments.offset(outputIndex);
		// Each side is indexed as row*width+reductionIndex. For example, width 4, row 2 and
		// reductionIndex 3 read element 11.
		Expression<?> leftValue = args[LEFT].getValueAt(columnSegment.multiply(width).add(reductionIndex));
		Expression<?> rightValue = args[RIGHT].getValueAt(vectorSegment.multiply(width).add(reductionIndex));
		return current.add(leftValue.multiply(rightValue));
	}

	@Override
	public boolean isIsolationTarget(ProcessContext context) {
		// Always requests isolation, whatever the context.
		return true;
	}

	@Override
	public SegmentedOuterProductComputation generate(List<Process<?, ?>> children) {
		// Rebuilds from the same shape and width, taking left and right from children 1 and 2.
		return new SegmentedOuterProductComputation(getName(),
				matrixShape,
				width,
				(Producer<PackedCollection>) children.get(1),
				(Producer<PackedCollection>) children.get(2));
	}
}
