/*
 * What the JavaFX tests share: starting the toolkit once per JVM, whichever test comes first, and
 * running a task on the FX thread to get its result, waiting on it for a condition, and loading a view as the program does.
 */
package com.galbenia.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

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

	/** Loads a view from the classpath root, as FXApp.loadPane does, and returns its loader. */
	public static FXMLLoader load(String name) throws Exception {
		return onFx(() -> {
			ClassLoader cl = FxTestSupport.class.getClassLoader();
			FXMLLoader loader = new FXMLLoader();
			loader.setClassLoader(cl);
			loader.load(cl.getResource(name + ".fxml").openStream());
			return loader;
		});
	}

	/** Polls the FX thread until the condition holds, for at most two minutes. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 120_000;
		while (!onFx(condition)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}
}
