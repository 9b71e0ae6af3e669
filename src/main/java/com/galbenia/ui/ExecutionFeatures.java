/*
 * Mixin that routes tasks to an ExecutionManager; the default getter throws
 * UnsupportedOperationException, so both submit methods work only where it is overridden, as
 * FXController does.
 */
package com.galbenia.ui;

import org.galbenia.io.ConsoleFeatures;

public interface ExecutionFeatures extends ConsoleFeatures {
	default ExecutionManager getExecutionManager() {
		throw new UnsupportedOperationException();
	}

	default void submit(Runnable r) {
		getExecutionManager().submit(r);
	}

	default void submitImmediate(String kind, Runnable r) {
		getExecutionManager().submitImmediate(kind, r);
	}
}
