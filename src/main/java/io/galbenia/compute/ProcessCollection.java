/*
 * A list of processes that records whether it holds every process it should.
 */
package io.galbenia.compute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Processes, and whether the list is complete.
 *
 * @param <P> the type of the processes
 */
public class ProcessCollection<P extends Process<?, ?>> extends ArrayList<P> {
	private final boolean complete;

	/** An empty, complete list. */
	public ProcessCollection() {
		this(List.of(), true);
	}

	/** The given processes; {@code complete} says whether they are all there are. */
	public ProcessCollection(Collection<? extends P> processes, boolean complete) {
		super(processes);
		this.complete = complete;
	}

	/** Whether this list holds every process it should. */
	public boolean isComplete() { return complete; }
}
