/*
 * A collection computation that can be rebuilt over other children.
 */
package org.galbenia.collect;

import io.galbenia.compute.ParallelProcess;
import io.galbenia.compute.Process;
import io.galbenia.relation.Evaluable;

import java.util.List;

/**
 * A {@link CollectionProducer} that is also a {@link ParallelProcess}.
 */
public interface CollectionProducerParallelProcess
		extends CollectionProducer<PackedCollection>, ParallelProcess<Process<?, ?>, Evaluable<? extends PackedCollection>> {
	@Override
	CollectionProducerParallelProcess generate(List<Process<?, ?>> children);
}
