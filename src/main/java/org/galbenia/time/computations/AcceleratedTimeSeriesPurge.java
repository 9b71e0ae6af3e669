/*
 * Generates a kernel scope that drops old entries from a time series and packs the remaining ones
 * back toward its start. The series operand holds a header at flat positions 0 and 1, the left and
 * right entry indices, followed by entries of two values each: entry k sits at flat 2k and 2k+1,
 * and its first value is compared with the first cursor. getScope can first advance left past
 * entries earlier than that cursor. Then, once right has reached the capacity and left has moved,
 * it appends the scope built by compact, so the advance always runs before the move.
 */
package org.galbenia.time.computations;

import io.galbenia.code.ExpressionFeatures;
import io.galbenia.compute.ParallelProcess;
import io.galbenia.compute.Process;
import io.galbenia.expression.Expression;
import io.galbenia.expression.InstanceReference;
import io.galbenia.kernel.KernelStructureContext;
import io.galbenia.relation.Producer;
import io.galbenia.relation.Provider;
import io.galbenia.scope.Repeated;
import io.galbenia.scope.Scope;
import io.galbenia.scope.Variable;

import java.util.List;

import org.galbenia.collect.PackedCollection;
import org.galbenia.hardware.OperationComputationAdapter;
import org.galbenia.time.AcceleratedTimeSeries;
import org.galbenia.time.CursorPair;

public class AcceleratedTimeSeriesPurge extends OperationComputationAdapter<PackedCollection>
								implements ExpressionFeatures {
	/**
	 * Reciprocal of the frequency; only the exact value 1.0 turns on the cursor advance in
	 * getScope.
	 */
	private final double wavelength;
	/**
	 * Threshold for right at which compaction is emitted; Integer.MAX_VALUE, as with
	 * NO_COMPACTION, triggers it only when right equals that value.
	 */
	private final int fullCursorIndex;

	/** @deprecated use {@link #AcceleratedTimeSeriesPurge(Producer, Producer, double, int)} */
	@Deprecated
	public AcceleratedTimeSeriesPurge(Producer<AcceleratedTimeSeries> series,
									  Producer<CursorPair> cursors, double frequency) {
		this(series, cursors, frequency, Integer.MAX_VALUE);
	}

	public AcceleratedTimeSeriesPurge(Producer<AcceleratedTimeSeries> series,
									  Producer<CursorPair> cursors,
									  double frequency, int cursorCapacity) {
		super(series, cursors, () -> new Provider<>(new PackedCollection(1)));
		this.wavelength = 1.0 / frequency;
		this.fullCursorIndex = cursorCapacity;
	}

	/**
	 * Takes the wavelength directly rather than a frequency, so generate can copy it without
	 * taking the reciprocal again.
	 */
	private AcceleratedTimeSeriesPurge(double wavelength, int fullCursorIndex,
									   Producer<PackedCollection>... arguments) {
		super(arguments);
		this.wavelength = wavelength;
		this.fullCursorIndex = fullCursorIndex;
	}

	@Override
	public ParallelProcess<Process<?, ?>, Runnable> generate(List<Process<?, ?>> children) {
		return new AcceleratedTimeSeriesPurge(wavelength, fullCursorIndex, children.toArray(Producer[]::new));
	}

	@Override
	public Scope<Void> getScope(KernelStructureContext context) {
		Scope<Void> scope = createScope(Scope::new);

		Expression left = getArgument(0).valueAt(0);
		Expression right = getArgument(0).valueAt(1);

		if (wavelength == 1.0) {
			Expression cursor0 = getArgument(1).valueAt(0);

			Scope<Void> scopeBase = new Scope<>();

			// The counter is declared as 0 and then immediately assigned left + 1, the first entry
			// after the current left.
			Expression start = scopeBase.declareInteger(getVariableName(0), e(0).toInt());

			// Advance the left cursor past the entries whose time lies before the first cursor
			scopeBase.assign(start, left.add(e(1)).toInt());
			io.galbenia.scope.Repeated loop = new io.galbenia.scope.Repeated<>();
			InstanceReference offset = Variable.integer("i").ref();
			loop.setIndex(offset.getReferent());

			// idx walks entry indices from left + 1, and the time of entry idx is read at flat
			// position 2 * idx.
			Expression idx = start.add(offset);
			Expression banki = getArgument(0).reference(idx.multiply(2));

			// Trace: left 1, right 5, times 0.5, 1.0, 2.0 at entries 2 to 4, cursor 1.0. The loop
			// visits 2 and 3 and stops at 4, because 1.0 >= 2.0 fails.
			loop.setCondition(idx.lessThan(right).and(cursor0.greaterThanOrEqual(banki)));
			loop.setInterval(e(1));

			// The strict comparison leaves left on the last entry strictly earlier than the
			// cursor; in the trace above left becomes 2, and entry 3, equal to the cursor, is
			// kept.
			loop.addCase(cursor0.greaterThan(banki), getArgument(0).reference(e(0)).assign(idx));

			scopeBase.add(loop);

			// The advance is emitted only when the series holds entries beyond left.
			scope.addCase(right.subtract(left).greaterThan(e(0)), scopeBase);
		}

		// Requiring left > 1 skips a compaction that would move nothing, since left 1 means the
		// entries already start at index 1.
		scope.addCase(right.greaterThanOrEqual(e(fullCursorIndex))
						.and(left.greaterThan(e(1))),
				compact());

		return scope;
	}

	/**
	 * Moves the entries from the left/index value of the {@link CursorPair} up to the right/size
	 * value to the start of the series, directly after the cursor pair, and then sets the left
	 * value to 1 and the right value to one past the last moved entry.
	 */
	protected Scope<Void> compact() {
		Expression left = getArgument(0).valueAt(0);
		Expression right = getArgument(0).valueAt(1);
		Expression length = right.subtract(left);

		io.galbenia.scope.Repeated loop = new io.galbenia.scope.Repeated<>();

		InstanceReference offset = Variable.integer("j").ref();
		loop.setIndex(offset.getReferent());
		// length is an expression over the header, so it is read again on every pass; this is why
		// the rebase must come after the loop.
		loop.setCondition(offset.lessThan(length));
		loop.setInterval(e(1));

		Expression dest = offset.add(e(1)).multiply(2);
		// Each source entry left + j lies after its destination j + 1 because left > 1, so copying
		// in ascending order reads every entry before it is overwritten. Example: left 5, right 8
		// moves entries 5, 6, 7 to 1, 2, 3.
		Expression src = left.add(offset).toInt().multiply(2);
		Scope<Void> sub = new Scope<>();
		sub.assign(getArgument(0).reference(dest),
				getArgument(0).reference(src));
		sub.assign(getArgument(0).reference(dest.add(1)),
				getArgument(0).reference(src.add(1)));
		loop.add(sub);

		Scope<Void> rebase = new Scope<>();
		// In that example right becomes 3 + 1 = 4 and left becomes 1.
		rebase.assign(getArgument(0).reference(e(1)), length.add(e(1)));
		rebase.assign(getArgument(0).reference(e(0)), e(1));

		Scope<Void> compact = new Scope<>();
		compact.add(loop);
		compact.add(rebase);

		return compact;
	}

	public static final int NO_COMPACTION = Integer.MAX_VALUE;
}
