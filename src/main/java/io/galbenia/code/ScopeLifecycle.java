/*
 * The steps around building a kernel scope: arguments are prepared before the scope is built and
 * reset after it has run.
 */
package io.galbenia.code;

import io.galbenia.kernel.KernelStructureContext;

import java.util.Set;

/**
 * Takes part in preparing a scope.
 */
public interface ScopeLifecycle {
	/** Prepares what the scope will use, before it is built. */
	default void prepareScope(ArgumentProvider manager, KernelStructureContext context) { }

	/** Forgets what was prepared; {@code visited} holds the lifecycles already reset. */
	default void resetArguments(Set<ScopeLifecycle> visited) { }
}
