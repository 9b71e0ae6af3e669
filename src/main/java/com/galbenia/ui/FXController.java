/*
 * Mixin for FXML view controllers. Its interface constants, a one-thread scheduler, a child
 * console and one ExecutionManager, are shared by every controller. The schedule overloads default
 * to seconds and a zero initial delay, and each tick hands its command to the FX thread.
 * setVisible hides the controller's top pane and also removes it from layout.
 */
package com.galbenia.ui;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.layout.Pane;

import org.galbenia.io.Console;

public interface FXController extends FXFeatures {
	ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	Console console = Console.root().child();
	ExecutionManager execution = new ExecutionManager();

	@Override
	default ExecutionManager getExecutionManager() {
		return execution;
	}

	default void schedule(Runnable r, long period) {
		schedule(r, period, TimeUnit.SECONDS);
	}

	default void schedule(Runnable r, long initialDelay, long period) {
		schedule(r, initialDelay, period, TimeUnit.SECONDS);
	}

	default void schedule(Runnable r, long period, TimeUnit unit) {
		schedule(r, 0, period, unit);
	}

	default void schedule(Runnable command, long initialDelay, long period, TimeUnit unit) {
		// runLater returns at once, so the scheduler thread never waits on UI work; if the FX
		// thread is slow, ticks can pile up in its queue.
		executor.scheduleAtFixedRate(() -> Platform.runLater(command), initialDelay, period, unit);
	}

	Pane getTop();

	default void setVisible(boolean visible) {
		Pane top = getTop();
		if (top == null) return;
		top.setVisible(visible);
		// Unmanaged nodes take no layout space, so hidden panes leave no gap.
		top.setManaged(visible);
	}

	@Override
	default Console console() {
		return console;
	}
}
