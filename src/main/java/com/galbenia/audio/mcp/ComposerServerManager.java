/*
 * Connects the MCP server to its persisted settings and the sandbox. `startIfEnabled` starts the
 * server from the stored settings without writing anything. `enable`, `disable` and `setPort`
 * change the settings and save them. `listen` and `halt` maintain the `running` port and the
 * `failure` text that `getStatus` reports. Every method that touches this state is synchronized on
 * the manager, and `halt` always precedes `listen` in `enable`, so switching ports stops the old
 * listener first.
 */
package com.galbenia.audio.mcp;

import com.galbenia.config.AppSandbox;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.galbenia.io.ConsoleFeatures;

/**
 * Owns the lifecycle of the embedded {@link ComposerMcpServer} on behalf of the
 * application.
 *
 * <p>The server is stopped on quit through {@link #getQuitListener()}. The
 * manager also records <em>why</em> nothing is serving when a start attempt
 * failed, so the reason can be shown.</p>
 */
public class ComposerServerManager implements ConsoleFeatures {
	/**
	 * The server instance is reused across restarts and is never replaced.
	 */
	private final ComposerMcpServer server;
	private final ComposerServerSettings settings;
	private final AppSandbox sandbox;

	/** The port currently being served, or {@code null} when not running. */
	private ComposerServerPort running;

	/** Why the last start attempt failed, or {@code null} if it did not. */
	private String failure;

	/**
	 * @param server the server to manage
	 */
	public ComposerServerManager(ComposerMcpServer server) {
		this(server, ComposerServerSettings.load(), AppSandbox.current());
	}

	/**
	 * Constructs a manager with explicit settings and sandbox.
	 *
	 * @param server   the server to manage
	 * @param settings where the toggle and port are read from and written to
	 * @param sandbox  the application sandbox, which decides whether the server is offered
	 */
	public ComposerServerManager(ComposerMcpServer server,
								 ComposerServerSettings settings, AppSandbox sandbox) {
		this.server = server;
		this.settings = settings;
		this.sandbox = sandbox;
	}

	/**
	 * Whether the server can be offered at all; it is not offered when the
	 * sandbox is active.
	 */
	public boolean isOffered() { return !sandbox.isActive(); }

	/** Whether the server is currently serving. */
	public synchronized boolean isRunning() { return running != null; }

	/** The port the server is serving on, or the one it would serve on when stopped. */
	public synchronized ComposerServerPort getPort() {
		return running != null ? running : settings.getPort();
	}

	/** The address clients connect to, independent of whether the server is serving. */
	public String getEndpoint() { return getPort().getEndpoint(); }

	/** The reason the last start attempt failed, or whether the server is running or stopped. */
	public synchronized String getStatus() {
		if (failure != null) return failure;
		return isRunning()
				? "Running. Paste the address into your MCP client."
				: "Stopped";
	}

	/**
	 * Starts the server when it has been enabled.
	 *
	 * @return whether the server is now serving
	 */
	public synchronized boolean startIfEnabled() {
		// This startup path only reads the settings; nothing is saved even if the start fails.
		if (isOffered() && settings.isEnabled()) return listen(settings.getPort());
		return false;
	}

	/**
	 * Turns the server on.
	 *
	 * @param port the port to serve on
	 * @return whether the server is now serving
	 */
	public synchronized boolean enable(ComposerServerPort port) {
		if (!isOffered()) throw new IllegalStateException("The MCP composer server is not available in this build");

		// Halting first frees the current port and clears any earlier failure before binding anew.
		halt();
		boolean started = listen(port);
		// The server is recorded as enabled only if it started, and the port is stored only on
		// success, so a failed port is never persisted and the previous one remains.
		settings.setEnabled(started);
		if (started) settings.setPort(port);
		settings.save();
		return started;
	}

	/** Turns the server off and forgets that it was on. */
	public synchronized void disable() {
		halt();
		settings.setEnabled(false);
		settings.save();
	}

	/**
	 * Records a new port, restarting on it when the server is running.
	 *
	 * @param port the port chosen
	 */
	public synchronized void setPort(ComposerServerPort port) {
		// The comparison is against the running port, or the stored port when stopped, so choosing
		// the same port does nothing.
		if (port.equals(getPort())) return;

		if (isRunning()) {
			// While running, `enable` restarts the server on the new port and persists it only if
			// that start succeeds.
			enable(port);
		} else {
			settings.setPort(port);
			settings.save();
		}
	}

	/**
	 * A quit listener that stops the server.
	 *
	 * @return a listener which returns {@code true} once the server is stopped
	 */
	public BooleanSupplier getQuitListener() {
		// The lambda itself holds no lock; `halt` is synchronized, and stopping an already stopped
		// server is harmless.
		return () -> {
			halt();
			return true;
		};
	}

	private boolean listen(ComposerServerPort port) {
		try {
			// Any runtime exception is caught too, including the IllegalStateException that
			// `start` throws when a server is already running.
			server.start(port.getNumber());
			running = port;
			failure = null;
			return true;
		} catch (IOException | RuntimeException e) {
			warn("Unable to start the MCP composer server on port " + port, e);
			// The failure text comes from the port, so a bind error names the port taken.
			failure = port.describeFailure(e);
			return false;
		}
	}

	private synchronized void halt() {
		server.stop();
		running = null;
		// Failure is cleared so that a deliberate stop reads "Stopped" instead of an old error.
		failure = null;
	}
}
