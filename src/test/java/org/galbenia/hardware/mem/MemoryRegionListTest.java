/*
 * Checks that MemoryRegionList finds the memory an assignment writes, reads and touches, and
 * whether two lists overlap.
 */
package org.galbenia.hardware.mem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.Supplier;

import org.galbenia.Ops;
import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class MemoryRegionListTest {
	@Test
	public void regionsOfAnAssignment() {
		PackedCollection x = new PackedCollection(4), y = new PackedCollection(4), out = new PackedCollection(4);
		Supplier<Runnable> op = Ops.o().a("sum", Ops.o().p(out), Ops.o().cp(x).add(Ops.o().cp(y)));

		MemoryRegionList writes = MemoryRegionList.writes(op);
		assertEquals(1, writes.getRegions().size());
		assertSame(out, writes.getRegions().get(0));

		MemoryRegionList reads = MemoryRegionList.reads(op);
		assertTrue(reads.isComplete());
		assertEquals(2, reads.getRegions().size());
		assertEquals(3, MemoryRegionList.touches(op).getRegions().size());

		// A view of x shares its memory; a new collection does not.
		MemoryRegionList view = MemoryRegionList.writes(Ops.o().a("copy", Ops.o().p(x.range(Ops.o().shape(2), 2)), Ops.o().c(1)));
		assertTrue(reads.overlaps(view));
		assertFalse(writes.overlaps(view));

		// An operation that is not a process cannot be walked.
		assertFalse(MemoryRegionList.reads(() -> () -> { }).isComplete());
	}
}
