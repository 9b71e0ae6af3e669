package com.galbenia.audio.auhost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Manages the lifecycle of a RingsAUHost child process.
 *
 * <p>The host process is spawned with a Unix domain socket path and
 * runs until explicitly stopped. The process is started eagerly by
 * the caller and stopped when the associated {@link AUHostManager}
 * is closed.</p>
 *
 * @see AUHostManager
 * @see AUHostConnection
 */
public class AUHostProcess {

    /** Poll interval when waiting for the socket file to appear. */
    private static final long SOCKET_READY_POLL_MS = 100;
    /**
     * Upper bound on waiting for the socket file after spawning; 10_000 ms at 100 ms polls is
     * about 100 checks.
     */
    private static final long SOCKET_READY_TIMEOUT_MS = 10_000;

    private final String executable;
    private final String socketPath;
    private Process process;

    /**
     * Creates a new host process manager.
     *
     * @param executable absolute path to the RingsAUHost executable
     * @param socketPath absolute path for the Unix domain socket
     */
    public AUHostProcess(String executable, String socketPath) {
        this.executable = executable;
        this.socketPath = socketPath;
    }

    /**
     * Starts the RingsAUHost process and waits for the socket to become ready.
     *
     * @throws IOException if the process cannot be started or the socket
     *                     does not appear within the timeout
     */
    public void start() throws IOException {
        ProcessBuilder pb = new ProcessBuilder(executable, "--socket", socketPath);
        // Host output goes to this JVM's stdout and stderr, so its diagnostics appear in the same
        // console.
        pb.inheritIO();
        Files.deleteIfExists(Path.of(socketPath));
        process = pb.start();

        try {
            waitForSocket();
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    /**
     * Returns the Unix socket path for connecting to this process.
     *
     * @return absolute socket file path
     */
    public String getSocketPath() {
        return socketPath;
    }

    /**
     * Returns whether the host process is still running.
     *
     * @return true if the process is alive
     */
    public boolean isAlive() {
        return process != null && process.isAlive();
    }

    /**
     * Asks the host process to terminate if it is running. If it does not
     * exit within the grace period, falls back to a forcible destroy.
     * The socket file is then removed.
     *
     * <p>This deliberately does not send a socket command.</p>
     */
    public void stop() {
        if (process == null) return;

        try {
            if (process.isAlive()) {
                // destroy() asks for normal termination first; the 5-second wait gives the host
                // time to exit before it is killed.
                process.destroy();
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            // The interrupt flag is restored after forcing termination so callers still see the
            // interruption.
            Thread.currentThread().interrupt();
        }

        try {
            // The socket file is removed so a later start with the same path cannot see a stale
            // file and connect too early.
            Files.deleteIfExists(Path.of(socketPath));
        } catch (IOException e) {
            // Best-effort cleanup
        }
    }

    /**
     * Polls for the socket file to appear on the filesystem.
     *
     * @throws IOException if the socket does not appear within the timeout
     */
    private void waitForSocket() throws IOException {
        long deadline = System.currentTimeMillis() + SOCKET_READY_TIMEOUT_MS;

        while (System.currentTimeMillis() < deadline) {
            // Checking liveness first reports a crashing host by its exit code instead of waiting
            // for the full timeout.
            if (!process.isAlive()) {
                throw new IOException(
                        "RingsAUHost process exited prematurely with code "
                        + process.exitValue());
            }
            if (Files.exists(Path.of(socketPath))) {
                return;
            }
            try {
                Thread.sleep(SOCKET_READY_POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(
                        "Interrupted while waiting for RingsAUHost socket", e);
            }
        }

        throw new IOException(
                "Timed out waiting for RingsAUHost socket at "
                + socketPath);
    }
}
