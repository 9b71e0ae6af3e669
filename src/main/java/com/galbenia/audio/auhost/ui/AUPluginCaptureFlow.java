/*
 * Provides the shared worker-thread flow for AudioUnit captures. open checks for macOS and claims
 * the one-run-at-a-time flag, then starts a daemon worker that releases the flag when it finishes.
 * The worker starts an AUHostManager, lists the plugins and asks the user to pick one on the FX
 * thread. It passes the choice to the subclass's capture and closes the manager on every path.
 * Run-start and run-end notices go to a replaceable listener.
 */
package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUHostManager;
import com.galbenia.audio.auhost.AUPluginInfo;
import com.galbenia.ui.FXFeatures;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.galbenia.io.SystemUtils;
import org.apache.commons.io.IOUtils;

/**
 * Drives an AudioUnit capture flow outside the JavaFX thread.
 *
 * <p>The flow runs on its own worker thread and only touches the screen through
 * the {@code display*} methods. The plugin picker is marshalled to the FX thread
 * ({@link AUCaptureSupport#pickPluginOnFx}).</p>
 *
 * <p>The running flag allows only one run of a flow at a time.</p>
 */
public abstract class AUPluginCaptureFlow implements FXFeatures {
	private final String title;
	private final String pickerHeader;
	/**
	 * True while a run holds the flow; shared between the caller of open and the worker thread.
	 */
	private final AtomicBoolean running = new AtomicBoolean();
	/**
	 * Starts as a no-op so the flag transitions never need a null check; volatile because it is
	 * set on one thread and called on another.
	 */
	private volatile Consumer<Boolean> runningListener = running -> {};

	/**
	 * @param title        shown on the plugin picker
	 * @param pickerHeader prompt for the picker
	 */
	protected AUPluginCaptureFlow(String title, String pickerHeader) {
		this.title = title;
		this.pickerHeader = pickerHeader;
	}

	protected String getTitle() { return title; }

	/** Notified of each run starting and ending. */
	public void setRunningListener(Consumer<Boolean> listener) {
		this.runningListener = Objects.requireNonNull(listener, "listener");
	}

	public boolean isRunning() { return running.get(); }

	/** Claims the flow for a run, or returns false if one is already in flight. */
	boolean beginRun() {
		// The compare-and-set lets only one of two concurrent open calls win the flag.
		if (!running.compareAndSet(false, true)) {
			return false;
		}

		runningListener.accept(true);
		return true;
	}

	void endRun() {
		// The flag is cleared before the listener hears of it, so a listener that checks isRunning
		// sees false.
		running.set(false);
		runningListener.accept(false);
	}

	/** Runs the capture on a daemon worker thread, or notes that one is in flight. */
	public void open() {
		if (!SystemUtils.isMacOS()) {
			displayError("AudioUnit hosting is only supported on macOS.");
			return;
		}

		if (!beginRun()) {
			displayInfo(title + " is already in progress.");
			return;
		}

		// endRun sits in finally so the flag is released even when run throws.
		Thread worker = new Thread(() -> {
			try {
				run();
			} finally {
				endRun();
			}
		}, getClass().getSimpleName());
		// As a daemon, the worker does not keep the JVM alive if the application exits
		// mid-capture.
		worker.setDaemon(true);

		try {
			worker.start();
		} catch (RuntimeException | Error e) {
			// beginRun has claimed the flag and the worker never took it over, so
			// nothing else will ever release it.
			endRun();
			throw e;
		}
	}

	private void run() {
		AUHostManager manager;
		try {
			// Every later failure path below still reaches the finally block, which closes this
			// manager.
			manager = new AUHostManager();
		} catch (IOException e) {
			displayError("Could not start the AudioUnit host process: " + e.getMessage());
			return;
		}

		try {
			List<AUPluginInfo> plugins;
			try {
				plugins = manager.listPlugins();
			} catch (IOException e) {
				displayError("Could not list AudioUnit plugins: " + e.getMessage());
				return;
			}

			if (plugins.isEmpty()) {
				displayInfo("No AudioUnit instrument plugins were found on this system.");
				return;
			}

			AUCaptureSupport.PickResult pick =
					AUCaptureSupport.pickPluginOnFx(plugins, title, pickerHeader);
			if (pick.error != null) {
				displayError("AudioUnit picker failed: " + pick.error);
				return;
			}
			if (pick.plugin == null) {
				return; // cancelled
			}

			capture(manager, pick.plugin);
		} finally {
			// Closing the manager also backs up the subclasses' best-effort unloads, whose
			// failures they ignore.
			IOUtils.closeQuietly(manager);
		}
	}

	/**
	 * Captures from the chosen plugin through the given manager. Runs on the flow's
	 * worker thread and marshals any UI it needs through the {@code display*}
	 * methods.
	 */
	protected abstract void capture(AUHostManager manager, AUPluginInfo plugin);
}
