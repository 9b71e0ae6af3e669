/*
 * What the JavaFX tests share: starting the toolkit once per JVM, whichever test comes first, and
 * running a task on the FX thread to get its result.
 */
package com.galbenia.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public final class FxTestSupport {
	private FxTestSupport() { }

	/** Starts the JavaFX toolkit unless another test already has, and keeps it running. */
	public static void startFx() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyRunning) {
			// Another test started the toolkit.
		}
		Platform.setImplicitExit(false);
	}

	/** Runs the task on the JavaFX thread and returns its result. */
	public static <T> T onFx(Callable<T> task) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}
}
