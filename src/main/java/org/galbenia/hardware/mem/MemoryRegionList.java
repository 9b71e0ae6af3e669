/*
 * Gathers the memory regions that an operation writes, reads or touches, and tests whether two
 * such collections share memory. The static factories walk the Process tree from a root, with an
 * identity-based visited set so each node is expanded once. A node whose provider value is
 * MemoryData adds that region and ends the descent down that branch. The complete flag records
 * whether the walk could see everything: a non-Process root, a node with incomplete destinations
 * or a null child clears it, so an incomplete list should be read as a lower bound.
 */
package org.galbenia.hardware.mem;

import io.galbenia.collect.Shape;
import io.galbenia.compute.Isolated;
import io.galbenia.compute.Process;
import io.galbenia.compute.ProcessCollection;
import io.galbenia.relation.Computable;
import io.galbenia.relation.Provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.galbenia.hardware.MemoryData;
import org.galbenia.hardware.OperationList;
import org.galbenia.hardware.computations.Assignment;

public class MemoryRegionList {
	private final List<MemoryData> regions;
	/**
	 * Starts true; include and the walks can only clear it, and only clear() sets it back to true.
	 */
	private boolean complete;

	public MemoryRegionList() {
		regions = new ArrayList<>();
		complete = true;
	}

	public void include(MemoryRegionList list) {
		regions.addAll(list.regions);
		// Merging keeps incompleteness: one incomplete source makes the combined list incomplete.
		complete &= list.complete;
	}

	public void clear() {
		regions.clear();
		complete = true;
	}

	public boolean isComplete() {
		return complete;
	}

	public boolean isEmpty() {
		return regions.isEmpty();
	}

	/**
	 * Regions overlap only when they share the same mem object by identity and their half-open
	 * ranges intersect; offsets 0 and 4 with lengths 4 and 2 give 0 < 6 but 4 < 4 is false, so no
	 * overlap.
	 */
	public boolean overlaps(MemoryRegionList other) {
		for (MemoryData d : regions) {
			for (MemoryData r : other.regions) {
				if (d.getMem() == r.getMem()
						&& d.getOffset() < r.getOffset() + r.getMemLength()
						&& r.getOffset() < d.getOffset() + d.getMemLength()) {
					return true;
				}
			}
		}
		return false;
	}

	public List<MemoryData> getRegions() {
		return Collections.unmodifiableList(regions);
	}

	/**
	 * Regions without a transient buffer are skipped, and a buffer shared by several regions is
	 * listed once, in first-seen order.
	 */
	public List<MemoryData> getTransientBuffers() {
		Set<MemoryData> found = Collections.newSetFromMap(new IdentityHashMap<>());
		List<MemoryData> buffers = new ArrayList<>();

		for (MemoryData d : regions) {
			MemoryData buf = d.getTransientBuffer();
			if (buf != null && found.add(buf)) {
				buffers.add(buf);
			}
		}

		return buffers;
	}

	/**
	 * Only Assignment is recognised, with OperationList flattened recursively; other operations
	 * add nothing and leave the list marked complete.
	 */
	public static MemoryRegionList writes(Supplier<Runnable> op) {
		MemoryRegionList list = new MemoryRegionList();
		appendWrites(op, list);
		return list;
	}

	public static MemoryRegionList touches(Supplier<Runnable> op) {
		MemoryRegionList list = new MemoryRegionList();

		if (op instanceof Process) {
			appendTouches((Process<?, ?>) op,
					Collections.newSetFromMap(new IdentityHashMap<>()), list);
		} else {
			list.complete = false;
		}

		return list;
	}

	/**
	 * Destinations share one visited set, so a node reachable from two of them is listed once;
	 * completeness starts from the destination collection's own flag.
	 */
	public static MemoryRegionList destinations(Supplier<Runnable> op) {
		MemoryRegionList list = new MemoryRegionList();

		if (!(op instanceof Process<?, ?> process)) {
			list.complete = false;
			return list;
		}

		ProcessCollection<? extends Process<?, ?>> destinations = process.getDestinations();
		list.complete = destinations.isComplete();

		Set<Process<?, ?>> visited = Collections.newSetFromMap(new IdentityHashMap<>());

		for (Process<?, ?> p : destinations) {
			appendTouches(p, visited, list);
		}

		return list;
	}

	/**
	 * Same walk as touches, except that children which are also destinations of their parent are
	 * left out.
	 */
	public static MemoryRegionList reads(Supplier<Runnable> op) {
		MemoryRegionList list = new MemoryRegionList();

		if (op instanceof Process) {
			appendReads((Process<?, ?>) op,
					Collections.newSetFromMap(new IdentityHashMap<>()), list);
		} else {
			list.complete = false;
		}

		return list;
	}

	public static MemoryRegionList providers(Process<?, ?> node) {
		MemoryRegionList list = new MemoryRegionList();
		appendTouches(node, Collections.newSetFromMap(new IdentityHashMap<>()), list);
		return list;
	}

	/**
	 * Yields the single region the destination is fully replaced by, or an empty list: a complete
	 * walk must find exactly one region, and producedLength must cover its length, so a 10-element
	 * region with producedLength 8 gives an empty list.
	 */
	public static MemoryRegionList overwritten(Process<?, ?> destination, long producedLength) {
		if (!(destination instanceof Shape) || !(destination instanceof Computable)) {
			return new MemoryRegionList();
		}

		if (!((Computable) destination).isProvider() || ((Shape<?>) destination).getOrdering() != null) {
			return new MemoryRegionList();
		}

		MemoryRegionList list = providers(destination);

		if (!list.isComplete() || list.regions.size() != 1
				|| producedLength < list.regions.get(0).getMemLength()) {
			list.clear();
		}

		return list;
	}

	private static void appendTouches(Process<?, ?> node,
									  Set<Process<?, ?>> visited,
									  MemoryRegionList list) {
		appendProviders(node, visited, false, list);
	}

	private static void appendReads(Process<?, ?> node,
									Set<Process<?, ?>> visited,
									MemoryRegionList list) {
		appendProviders(node, visited, true, list);
	}

	@SuppressWarnings("unchecked")
	private static void appendProviders(Process<?, ?> node,
										Set<Process<?, ?>> visited,
										boolean excludeDestinations,
										MemoryRegionList list) {
		// Without this check shared subtrees would be listed repeatedly and a cycle would recurse
		// forever.
		if (!visited.add(node)) return;

		// A node providing MemoryData is treated as a leaf; its children are never explored.
		MemoryData value = Provider.valueOf(node, MemoryData.class);
		if (value != null) {
			list.regions.add(value);
			return;
		}

		ProcessCollection<? extends Process<?, ?>> destinations = node.getDestinations();
		if (!destinations.isComplete()) {
			list.complete = false;
		}

		Collection<? extends Process<?, ?>> children = node.getChildren();
		if (children == null) return;

		// Children that appear among the destinations are skipped, once per
		// occurrence, so only the remaining children are traversed.
		Map<Process<?, ?>, Integer> destRemaining = new IdentityHashMap<>();
		if (excludeDestinations) {
			for (Process<?, ?> d : destinations) {
				destRemaining.merge(d, 1, Integer::sum);
			}
		}

		// With destinations [a, a] and children [a, a, a], the first two a's are skipped and the
		// third is traversed, since skipped children never enter visited.
		for (Process<?, ?> c : children) {
			if (c == null) {
				list.complete = false;
				continue;
			}

			Integer remaining = destRemaining.get(c);
			if (remaining == null) {
				appendProviders(c, visited, excludeDestinations, list);
			} else if (remaining == 1) {
				destRemaining.remove(c);
			} else {
				destRemaining.put(c, remaining - 1);
			}
		}
	}

	/**
	 * Flattens OperationList and, for a Process, collects only regions at or below an Isolated
	 * node; there is no visited set, so a shared node may be listed more than once.
	 */
	public static MemoryRegionList dependentReads(Supplier<Runnable> op) {
		MemoryRegionList list = new MemoryRegionList();

		if (op instanceof OperationList) {
			for (Supplier<Runnable> p : (OperationList) op) {
				list.include(dependentReads(p));
			}
		} else if (op instanceof Process) {
			collectDependentReads((Process<?, ?>) op, false, list);
		}

		return list;
	}

	private static void appendWrites(Supplier<Runnable> operation, MemoryRegionList list) {
		if (operation instanceof OperationList) {
			for (Supplier<Runnable> p : (OperationList) operation) {
				appendWrites(p, list);
			}
		} else if (operation instanceof Assignment) {
			// The first input of an Assignment is taken as the memory it writes to.
			MemoryData out = Provider.valueOf((Supplier) ((Assignment<?>) operation).getInputs().get(0), MemoryData.class);
			if (out != null) {
				list.regions.add(out);
			}
		}
	}

	private static void collectDependentReads(Process<?, ?> node, boolean dependent, MemoryRegionList list) {
		// Once a node is Isolated, every descendant inherits the dependent flag.
		boolean branchDependent = dependent || (node instanceof Isolated);

		if (branchDependent) {
			MemoryData value = Provider.valueOf(node, MemoryData.class);
			if (value != null) {
				list.regions.add(value);
				return;
			}
		}

		Collection<? extends Process<?, ?>> children = node.getChildren();
		if (children == null) return;

		for (Process<?, ?> child : children) {
			if (child == null) {
				list.complete = false;
				continue;
			}

			collectDependentReads(child, branchDependent, list);
		}
	}
}
