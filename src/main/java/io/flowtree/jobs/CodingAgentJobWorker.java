package io.flowtree.jobs;

import io.flowtree.job.Job;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One-shot, in-container worker that runs a single encoded {@link Job}.
 *
 * <p>Contract:
 * <ul>
 *   <li><b>Stdin:</b> the wire form of the job, as accepted by
 *       {@link Job#decode(String)}.</li>
 *   <li><b>Stdout:</b> zero or more {@code \u0001flowtree-worker-heartbeat}
 *       lines during the run (see {@link #startHeartbeat}), then, if the job
 *       produced a {@link CodingAgentJobOutput}, one line carrying its
 *       {@link ContainerWorkerResult} result-line encoding.</li>
 *   <li><b>Exit code:</b> {@link #EXIT_COMPLETED} if the job ran to completion;
 *       {@link #EXIT_WORKER_FAILURE} if the job could not be read, could not be
 *       decoded, or did not run to completion.</li>
 * </ul>
 *
 * <p>The worker is handed the app root as {@code FLOWTREE_WORKING_DIR} via the
 * container's environment; it is bridged onto the {@code flowtree.workingDirectory}
 * system property before the job runs.
 *
 * @see ContainerWorkerResult
 * @see Job#decode(String)
 */
public final class CodingAgentJobWorker {
	/** The worker ran the job to completion. */
	static final int EXIT_COMPLETED = 0;

	/** The worker could not read or decode the job, or run it to completion. */
	static final int EXIT_WORKER_FAILURE = 70;

	/** Environment variable carrying the app root into the container. */
	public static final String CONTAINER_ROOT_ENV = "FLOWTREE_WORKING_DIR";

	/** The app root inside the container when the env var is unset or empty. */
	public static final String DEFAULT_CONTAINER_ROOT = "/workspace/project";

	/** Control-prefixed diagnostics marker emitted periodically while the job runs. */
	static final String WORKER_HEARTBEAT_TOKEN = "\u0001flowtree-worker-heartbeat";

	/** Interval between heartbeat lines while the job is running. */
	private static final long HEARTBEAT_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(30);

	private CodingAgentJobWorker() { }

	/**
	 * Container entrypoint. Reads an encoded job from stdin, runs it to completion,
	 * and exits with {@link #EXIT_COMPLETED} or {@link #EXIT_WORKER_FAILURE}.
	 *
	 * @param args Unused.
	 */
	public static void main(String[] args) {
		PrintStream out = System.out;
		int exitCode = execute(System.in, out);
		out.flush();
		System.exit(exitCode);
	}

	/**
	 * Decodes the job carried on {@code in}, runs it to completion on a private
	 * {@code ExecutorService}, and emits at most one {@code ContainerWorkerResult}
	 * line to {@code out}. Returns the exit code {@link #main(String[])} passes to
	 * {@link System#exit(int)}.
	 *
	 * @param in  The stream carrying the encoded job (typically {@link System#in}).
	 * @param out The stream that receives any heartbeat lines and the result line
	 *            (typically {@link System#out}).
	 * @return {@link #EXIT_COMPLETED} when the job ran to completion, or
	 *         {@link #EXIT_WORKER_FAILURE} on any failure to read, decode, or run it.
	 */
	static int execute(InputStream in, PrintStream out) {
		// 1. Read the encoded job from stdin.
		String encoded;
		try {
			encoded = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			out.println("CodingAgentJobWorker: could not read the encoded job: " + e.getMessage());
			return EXIT_WORKER_FAILURE;
		}

		// 2. Decode the job.
		Job job = Job.decode(encoded);
		if (job == null) {
			out.println("CodingAgentJobWorker: could not decode the job from its wire form");
			return EXIT_WORKER_FAILURE;
		}

		// 3. Bridge the container-env root onto the flowtree.workingDirectory system
		// property before any job code runs.
		System.setProperty("flowtree.workingDirectory", containerRoot());

		// 4. Capture the produced CodingAgentJobOutput.
		AtomicReference<CodingAgentJobOutput> capturedOutput = new AtomicReference<>();
		job.setOutputConsumer(jobOutput -> {
			if (jobOutput instanceof CodingAgentJobOutput) {
				capturedOutput.set((CodingAgentJobOutput) jobOutput);
			}
		});

		// 5. Emit heartbeats while the job runs on a daemon thread.
		Thread heartbeat = startHeartbeat(out);

		ExecutorService executorService = Executors.newCachedThreadPool();

		try {
			job.setExecutorService(executorService);
			job.run();
			// Wait for the job's completion before emitting the result line.
			job.getCompletableFuture().get();
		} catch (Exception e) {
			out.println("CodingAgentJobWorker: the job did not run to completion: " + e.getMessage());
			return EXIT_WORKER_FAILURE;
		} finally {
			heartbeat.interrupt();
			executorService.shutdownNow();
		}

		// 6. Emit the result line, if an output was captured.
		CodingAgentJobOutput output = capturedOutput.get();
		if (output != null) {
			out.println(ContainerWorkerResult.of(output).encodeLine());
		}

		return EXIT_COMPLETED;
	}

	/**
	 * Starts a daemon thread that writes one {@link #WORKER_HEARTBEAT_TOKEN}
	 * line to {@code out} every {@link #HEARTBEAT_INTERVAL_MILLIS} until interrupted.
	 *
	 * @param out The stream the heartbeat lines are written to.
	 * @return the started daemon heartbeat thread, so {@link #execute} can interrupt it
	 *         once the job completes.
	 */
	private static Thread startHeartbeat(PrintStream out) {
		Thread t = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				out.println(WORKER_HEARTBEAT_TOKEN);
				try {
					Thread.sleep(HEARTBEAT_INTERVAL_MILLIS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}, "CodingAgentJobWorker Heartbeat");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Resolves the in-container app root from {@link #CONTAINER_ROOT_ENV},
	 * falling back to {@link #DEFAULT_CONTAINER_ROOT}.
	 *
	 * @return The app root to bridge onto {@code flowtree.workingDirectory}.
	 */
	private static String containerRoot() {
		String fromEnv = System.getenv(CONTAINER_ROOT_ENV);
		if (fromEnv == null || fromEnv.isEmpty()) return DEFAULT_CONTAINER_ROOT;
		return fromEnv;
	}
}
