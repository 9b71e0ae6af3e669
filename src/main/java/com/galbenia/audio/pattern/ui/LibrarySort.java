/*
 * Static helpers for ordering library items. comparator builds a sort by name, rank, duration or
 * modified value in either direction, with items that lack the value always placed last. The rank
 * helpers give unranked items a position and compute a rank between two neighbours.
 */
package com.galbenia.audio.pattern.ui;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class LibrarySort {
	public enum Mode { NAME, RANK, DURATION, MODIFIED }

	private LibrarySort() { }

	public static <T> Comparator<T> comparator(Mode mode, boolean ascending,
											   Function<? super T, String> nameOf,
											   Function<? super T, Double> rankOf,
											   Function<? super T, Double> durationOf,
											   Function<? super T, Double> modifiedOf) {
		return switch (mode) {
			// Names compare ignoring case; numeric keys compare in natural order.
			case NAME -> directional(nameOf, String.CASE_INSENSITIVE_ORDER, ascending);
			case RANK -> directional(rankOf, Comparator.naturalOrder(), ascending);
			case DURATION -> directional(durationOf, Comparator.naturalOrder(), ascending);
			case MODIFIED -> directional(modifiedOf, Comparator.naturalOrder(), ascending);
		};
	}

	public static <T> Double maxKnown(Collection<? extends T> members,
									   Function<? super T, Double> valueOf) {
		Double best = null;

		if (members != null) {
			for (T member : members) {
				Double value = valueOf.apply(member);
				if (value == null) continue;
				// Null values are skipped, so the result is null when members is null or no member
				// has a value.
				if (best == null || value > best) best = value;
			}
		}

		return best;
	}

	/**
	 * Nulls are handled before the direction is applied, so items without a key sort last in both
	 * ascending and descending order.
	 */
	private static <T, K> Comparator<T> directional(Function<? super T, K> keyOf,
													Comparator<K> keyComparator,
													boolean ascending) {
		Comparator<K> directed = ascending ? keyComparator : keyComparator.reversed();
		return (a, b) -> {
			K ka = keyOf.apply(a);
			K kb = keyOf.apply(b);
			if (ka == null && kb == null) return 0;
			if (ka == null) return 1;
			if (kb == null) return -1;
			return directed.compare(ka, kb);
		};
	}

	public static <T> int seedRanks(List<T> orderedItems,
									 Function<? super T, Double> rankOf,
									 BiConsumer<? super T, Double> assign) {
		int seeded = 0;

		for (int i = 0; i < orderedItems.size(); i++) {
			T item = orderedItems.get(i);
			// Each unranked item gets its 1-based position: ranks [null, 5.0, null] assign 1.0 and
			// 3.0 and return 2, leaving 5.0 as it is.
			if (rankOf.apply(item) == null) {
				assign.accept(item, i + 1.0);
				seeded++;
			}
		}

		return seeded;
	}

	public static double rerankBetween(Double before, Double after) {
		// Two neighbours give their midpoint, so 2.0 and 3.0 give 2.5. One neighbour gives a step
		// of 1 past it, and none gives 1.0.
		if (before != null && after != null) return (before + after) / 2.0;
		if (before != null) return before + 1.0;
		if (after != null) return after - 1.0;
		return 1.0;
	}
}
