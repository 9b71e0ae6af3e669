/*
 * launch registers a RunningContainer under the task id and builds a ContainerRequest carrying
 * resources, forwarded env, a per-launch transcript directory, the worker command and the
 * wire-encoded job. It passes the request to the launcher, then reads the session's output on the
 * calling thread while a silence-guard thread watches for silence and cancellation. sendKill and
 * register share runningContainers and cancelledTasks, so a kill arriving before, during or after
 * a launch marks that container cancelled and removes it. Cancellation turns failures into
 * messages, and the job's future is completed in finally on every path.
 */
package io.flowtree.node;

import io.flowtree.job.Job;
import io.flowtree.jobs.CodingAgentJobWorker;
import io.flowtree.jobs.ContainerWorkerResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.galbenia.io.JobOutput;

/**
 * Runs each Flowtree job in an ephemeral container instead of a daemon-local
 * thread.
 *
 * <h2>Wire contract</h2>
 *
 * <p>A job travels into the container on the container's stdin --
 * {@link Job#toWire()} -- and a {@link ContainerWorkerResult} leaves it on
 * stdout.  The container runs {@link CodingAgentJobWorker} from
 * {@link #WORKER_CLASSPATH}.</p>
 *
 * <h2>Transcripts</h2>
 *
 * <p>Every launch mounts its own host directory under the transcript root at
 * {@link #TRANSCRIPT_MOUNT}, so transcripts outlive the container.</p>
 *
 * <h2>Cancellation</h2>
 *
 * <p>{@link #sendKill} kills the container by name, so the running job stops
 * rather than straggling on as an orphan.</p>
 *
 * <h2>Configuration</h2>
 *
 * <p>This node type requires {@code nodes.<index>.image}.</p>
 *
 * @see ContainerLauncher
 * @see DockerCliContainerLauncher
 * @see ColimaNode
 */
public class DockerNode extends Node {
	/** The container path transcripts are exported to. */
	static final String TRANSCRIPT_MOUNT = "/agent-transcripts";

	/** Prefix naming every container a node launches, so a stray one is greppable by name. */
	private static final String CONTAINER_NAME_PREFIX = "flowtree-job-";

	/** The classpath of the worker inside the image. */
	static final String WORKER_CLASSPATH = "/app/lib/*";

	/**
	 * Environment variables forwarded from the node's own environment into every
	 * job container, when set and non-empty.
	 */
	static final List<String> FORWARDED_ENV = List.of("FLOWTREE_ROOT_HOST", "FLOWTREE_ROOT_PORT");

	/** Names the directory on the host where per-job transcripts are written. */
	private static final String TRANSCRIPT_ROOT_ENV = "TRANSCRIPT_DIR_HOST";

	/** Where transcripts land when {@value #TRANSCRIPT_ROOT_ENV} is unset. */
	private static final String DEFAULT_TRANSCRIPT_ROOT = System.getProperty("user.home", System.getProperty("java.io.tmpdir")) + "/.flowtree/agent-transcripts";

	/**
	 * The outer silence guard: a container that emits no output, not even
	 * heartbeats, for this long is killed.
	 */
	private static final long DEFAULT_OUTER_SILENCE_GUARD_MILLIS = TimeUnit.MINUTES.toMillis(5);

	/**
	 * How often the outer guard checks for a cancellation request, independent of
	 * whether the container is emitting output -- so {@link #sendKill} stops a live
	 * container.  The guard sleeps for the shorter of this and the silence guard.
	 */
	private static final long GUARD_POLL_MILLIS = TimeUnit.SECONDS.toMillis(15);

	/**
	 * Every launch and kill goes through this launcher, whether it is the CLI launcher or one
	 * passed in by a test.
	 */
	private final ContainerLauncher launcher;
	private final String image;
	private final String cpus;
	private final String memory;
	/**
	 * A fixed container path, passed to the worker as FLOWTREE_WORKING_DIR.
	 */
	private final String containerRoot;
	private final String transcriptRoot;
	private final Map<String, String> forwardedEnv;
	/**
	 * Set only from DEFAULT_OUTER_SILENCE_GUARD_MILLIS in the constructor.
	 */
	private final long outerSilenceGuardMillis;
	/**
	 * One task id can map to several concurrent launches, hence a set per task. unregister drops a
	 * key once its set is empty.
	 */
	private final Map<String, Set<RunningContainer>> runningContainers = new ConcurrentHashMap<>();
	/**
	 * sendKill adds entries and nothing here removes them, so a later launch of the same task id
	 * starts out cancelled.
	 */
	private final Set<String> cancelledTasks = ConcurrentHashMap.newKeySet();

	public DockerNode(NodeGroup parent, int maxJobs, int maxPeers, NodeConfig config) {
		// Passes config.context() unchanged, so null or empty means the CLI's default context.
		this(parent, maxJobs, maxPeers, config, new DockerCliContainerLauncher(config.context()));
	}

	DockerNode(NodeGroup parent, int maxJobs, int maxPeers, NodeConfig config,
			   ContainerLauncher launcher) {
		// Reads the process environment once. The next constructor takes any map, which determines
		// the transcript root and the forwarded variables.
		this(parent, maxJobs, maxPeers, config, launcher, System.getenv());
	}

	DockerNode(NodeGroup parent, int maxJobs, int maxPeers, NodeConfig config,
			   ContainerLauncher launcher, Map<String, String> environment) {
		super(parent, config.index(), maxJobs, maxPeers);
		// Runs after the Node constructor. For example, index 3 with no image throws "A docker
		// node requires a nodes.3.image; none was configured".
		if (config.image() == null || config.image().isEmpty()) {
			throw new IllegalArgumentException("A docker node requires a nodes."
					+ config.index() + ".image; none was configured");
		}
		this.launcher = launcher;
		this.image = config.image();
		this.cpus = config.cpus();
		this.memory = config.memory();
		this.containerRoot = "/workspace/project";
		// For example, TRANSCRIPT_DIR_HOST=/data/t puts each launch under /data/t/<launchId>. When
		// it is unset or empty, user.home (or java.io.tmpdir) plus /.flowtree/agent-transcripts is
		// used.
		this.transcriptRoot = resolveTranscriptRoot(environment);
		this.forwardedEnv = forwardedEnv(environment);
		this.outerSilenceGuardMillis = DEFAULT_OUTER_SILENCE_GUARD_MILLIS;
	}

	ContainerLauncher launcher() {
		return launcher;
	}

	@Override
	protected void launch(Job j) throws Exception {
		String taskId = j.getTaskId();
		String launchId = launchId(taskId);
		String containerName = CONTAINER_NAME_PREFIX + launchId;
		// Registration comes before any check, so a concurrent sendKill can find this container.
		// register also marks it cancelled if the task was killed earlier.
		RunningContainer container = register(taskId, containerName);

		try {
			if (container.isCancelled()) {
				displayMessage("Task " + taskId + " was cancelled before container "
						+ containerName + " started");
				return;
			}

			ContainerSession session = launcher.launch(buildRequest(j, containerName, launchId));

			// Catches a kill that landed between the first check and the launch. sendKill's kill
			// may have run before the container existed, so the kill is repeated now.
			if (container.isCancelled()) {
				launcher.kill(containerName);
			}

			// The output is read to its end before awaitExit, so the pipe is drained while the
			// process runs.
			ContainerWorkerResult result = consumeOutput(session, container);
			int exit = session.awaitExit();

			// A parsed result is forwarded even after a nonzero exit or a cancellation.
			if (result != null) {
				forwardOutput(j, result);
			}

			// Cancellation takes precedence over the exit status, so a killed container's nonzero
			// exit is not reported as a failure.
			if (container.isCancelled()) {
				displayMessage("Container " + containerName + " for job " + taskId
						+ " was killed because the task was cancelled");
				return;
			}

			if (exit != 0) {
				throw new IOException("Container " + containerName + " for job " + taskId
						+ " exited with status " + exit);
			}
		} catch (IOException e) {
			// IOExceptions from launching, output reading (including a silence-guard kill) or
			// delivery are swallowed only for cancelled tasks; otherwise they propagate.
			if (!container.isCancelled()) throw e;

			displayMessage("Container " + containerName + " for job " + taskId
					+ " stopped because the task was cancelled: " + e.getMessage());
		} finally {
			unregister(taskId, container);
			// Completes the job's future with null on every path, including exceptions, so
			// anything waiting on the job is released after the container leaves the map.
			j.getCompletableFuture().complete(null);
		}
	}

	/**
	 * Cancels the task {@link Node} has ordered be killed by killing its
	 * containers by name -- stopping the running job, rather than letting it
	 * straggle on as an orphan.  A task with no registered container has
	 * nothing to kill.
	 */
	@Override
	public void sendKill(String task, int relay) {
		super.sendKill(task, relay);
		// The task is recorded before the map lookup. A launch that registers later sees it in
		// register, and one already registered is found and killed below; one of the two always
		// sees the other.
		cancelledTasks.add(task);
		Set<RunningContainer> containers = runningContainers.get(task);
		if (containers == null) return;

		for (RunningContainer container : containers) {
			// The flag is set before the kill, so the launch thread and the guard treat the
			// resulting failure or exit as a cancellation.
			container.cancel();
			displayMessage("Killing container " + container.name()
					+ " for cancelled task " + task);
			launcher.kill(container.name());
		}
	}

	private RunningContainer register(String taskId, String containerName) {
		RunningContainer container = new RunningContainer(containerName);
		// compute makes the get-or-create atomic per key, so concurrent register and unregister
		// calls on one task cannot lose a container.
		runningContainers.compute(taskId, (id, containers) -> {
			Set<RunningContainer> registered = containers == null
					? ConcurrentHashMap.newKeySet() : containers;
			registered.add(container);
			return registered;
		});

		if (cancelledTasks.contains(taskId)) {
			container.cancel();
		}
		return container;
	}

	private void unregister(String taskId, RunningContainer container) {
		// Returning null from computeIfPresent removes the key, so the map never holds empty sets.
		runningContainers.computeIfPresent(taskId, (id, containers) -> {
			containers.remove(container);
			return containers.isEmpty() ? null : containers;
		});
	}

	private ContainerRequest buildRequest(Job j, String containerName, String launchId) {
		ContainerRequest.Builder builder = new ContainerRequest.Builder(containerName, image)
				.cpus(cpus)
				.memory(memory)
				.env("FLOWTREE_WORKING_DIR", containerRoot);

		// Coordinates the worker needs to reach the Flowtree root
		forwardedEnv.forEach(builder::env);

		// With launchId "task-7-3f2a9c0b1d4e", the transcript directory is
		// <root>/task-7-3f2a9c0b1d4e, mounted at /agent-transcripts. "java" becomes the entrypoint
		// and the rest become its arguments.
		return builder
				.transcript(transcriptRoot + "/" + launchId, TRANSCRIPT_MOUNT)
				.command(List.of("java", "--enable-native-access=ALL-UNNAMED",
						"-cp", WORKER_CLASSPATH, CodingAgentJobWorker.class.getName()))
				.encodedJob(j.toWire())
				.build();
	}

	/**
	 * Reads the container's output to its end, ignoring heartbeats, and
	 * returning the last result line seen.
	 *
	 * <p>Every line, heartbeats included, counts as activity, so the outer guard
	 * expires only when the worker stops emitting anything.</p>
	 */
	private ContainerWorkerResult consumeOutput(ContainerSession session,
												RunningContainer container) throws IOException {
		BufferedReader reader = session.output();
		// Starts at the current time, so the guard allows a full silence window before the first
		// line arrives.
		AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
		AtomicBoolean killed = new AtomicBoolean(false);
		Thread guard = startSilenceGuard(session, container, lastActivity, killed);

		ContainerWorkerResult result = null;
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line refreshes activity, including heartbeats and lines that do not parse.
				lastActivity.set(System.currentTimeMillis());

				if (ContainerWorkerResult.isHeartbeat(line)) continue;

				// A null parse means the line is not a result, such as merged stderr text. A later
				// result replaces an earlier one.
				ContainerWorkerResult parsed = ContainerWorkerResult.parseLine(line);
				if (parsed != null) {
					result = parsed;
				}
			}
		} finally {
			// Stops the guard once the stream ends, whether normally or by exception, so it issues
			// no further kills.
			guard.interrupt();
			reader.close();
		}

		// Reached when the stream ended normally after the guard's kill. The silence is reported
		// instead of a possibly parsed result.
		if (killed.get()) {
			throw new IOException("Container " + session.name() + " emitted no output for "
					+ outerSilenceGuardMillis + "ms and was killed");
		}
		return result;
	}

	private Thread startSilenceGuard(ContainerSession session, RunningContainer container,
									 AtomicLong lastActivity, AtomicBoolean killed) {
		Thread guard = new Thread(() -> {
			// Each pass kills the container if it is cancelled, then checks for silence, then
			// sleeps. With a 5-minute guard and a 15-second poll, silence is detected at most
			// about 15 seconds after the 5 minutes pass.
			while (!Thread.currentThread().isInterrupted()) {
				if (container.isCancelled()) {
					// Does not return, so the kill repeats every poll until the output ends and
					// consumeOutput interrupts this thread.
					launcher.kill(session.name());
				}

				if (System.currentTimeMillis() - lastActivity.get() > outerSilenceGuardMillis) {
					killed.set(true);
					launcher.kill(session.name());
					return;
				}

				try {
					Thread.sleep(Math.min(outerSilenceGuardMillis, GUARD_POLL_MILLIS));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}, "DockerNode Silence Guard " + session.name());
		// Daemon, so a guard still sleeping does not keep the JVM alive.
		guard.setDaemon(true);
		guard.start();
		return guard;
	}

	private void forwardOutput(Job j, ContainerWorkerResult result) {
		Consumer<JobOutput> consumer = j.getOutputConsumer();
		// Without a consumer, the result is dropped.
		if (consumer == null) return;

		try {
			consumer.accept(result.toJobOutput(j.getTaskId()));
		} catch (RuntimeException e) {
			warn("Could not deliver the output of job " + j.getTaskId()
					+ " to its output consumer", e);
		}
	}

	/**
	 * The name one launch uses for both its container and its transcript directory.
	 *
	 * <p>A retried task gets a fresh launch id, so a retry can neither collide
	 * with the failed attempt's unremoved container nor inherit its transcript.</p>
	 */
	static String launchId(String taskId) {
		// Takes the first 12 hex characters of a random UUID with its dashes removed. For example,
		// taskId "job 42/a" becomes "job-42-a-" followed by 12 hex characters.
		String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		return sanitize(taskId) + "-" + nonce;
	}

	private static String sanitize(String value) {
		if (value == null || value.isEmpty()) return "unnamed";
		// Anything other than a letter, digit, '_', '.' or '-' becomes '-', so the id works as
		// both a container name and a path segment.
		return value.replaceAll("[^A-Za-z0-9_.-]", "-");
	}

	private static String resolveTranscriptRoot(Map<String, String> environment) {
		String root = environment.get(TRANSCRIPT_ROOT_ENV);
		return root == null || root.isEmpty() ? DEFAULT_TRANSCRIPT_ROOT : root;
	}

	/** Copies each {@link #FORWARDED_ENV} variable that is set and non-empty. */
	private static Map<String, String> forwardedEnv(Map<String, String> environment) {
		Map<String, String> forwarded = new LinkedHashMap<>();
		// Follows the order of FORWARDED_ENV; unset or empty variables are left out, not sent
		// empty.
		for (String name : FORWARDED_ENV) {
			String value = environment.get(name);
			if (value != null && !value.isEmpty()) {
				forwarded.put(name, value);
			}
		}
		return forwarded;
	}

	/**
	 * A per-launch cancel flag shared by the launch thread, sendKill and the silence guard. The
	 * AtomicBoolean makes a cancel visible across those threads. Instances compare by identity, so
	 * unregister removes only this launch.
	 */
	private static final class RunningContainer {
		private final String name;
		private final AtomicBoolean cancelled = new AtomicBoolean(false);

		private RunningContainer(String name) {
			this.name = name;
		}

		String name() {
			return name;
		}

		void cancel() {
			cancelled.set(true);
		}

		boolean isCancelled() {
			return cancelled.get();
		}
	}
}
