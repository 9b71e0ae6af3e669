/*
 * The application-wide busy flag: set while a long job (generation, optimisation) runs, so that
 * controls that would start another one are disabled. Listeners are told whenever the flag
 * changes, on the FX thread.
 */
package com.galbenia.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

/**
 * A static busy flag with change listeners.
 */
public final class AppStatus {
	private static volatile boolean busy;
	private static final List<Runnable> busyListeners = new CopyOnWriteArrayList<>();

	private AppStatus() { }

	/** Whether a long job is running. */
	public static boolean isBusy() { return busy; }

	/**
	 * Sets the flag; the listeners, which change controls, run on the FX thread only when the value
	 * changes.
	 */
	public static void setBusy(boolean busy) {
		boolean changed;
		synchronized (AppStatus.class) {
			changed = AppStatus.busy != busy;
			AppStatus.busy = busy;
		}

		if (!changed) return;
		if (Platform.isFxApplicationThread()) {
			busyListeners.forEach(Runnable::run);
		} else {
			Platform.runLater(() -> busyListeners.forEach(Runnable::run));
		}
	}

	/**
	 * Adds a listener run after each change of the flag; it reads the new value with
	 * {@link #isBusy()}.
	 */
	public static void addBusyListener(Runnable listener) {
		busyListeners.add(listener);
	}

	/**
	 * Adds a listener as {@link #addBusyListener(Runnable)} does and, when {@code runNow}, runs it
	 * once at once so that it starts from the present value of the flag.
	 */
	public static void addBusyListener(Runnable listener, boolean runNow) {
		addBusyListener(listener);
		if (runNow) listener.run();
	}
}
