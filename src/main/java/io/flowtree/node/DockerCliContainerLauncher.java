/*
 * launch creates the transcript directory, builds a docker run argument list, starts the process
 * with stderr merged into stdout, and hands the job bytes to a feeder thread. It returns a
 * ProcessContainerSession holding the process and the feeder's delivery future. The caller reads
 * output while the feeder writes stdin, and awaitExit then combines the exit status with the
 * delivery outcome. kill runs docker rm -f with the same context prefix, so both commands reach
 * the same engine.
 */
package io.flowtree.node;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.galbenia.io.ConsoleFeatures;

/**
 * Launches and removes Flowtree job containers through the {@code docker} CLI,
 * optionally against a named {@code docker context}. {@link ColimaNode} pairs it
 * with its configured context, {@link DockerNode} with the node's configured
 * context or the default engine.
 */
public class DockerCliContainerLauncher implements ContainerLauncher, ConsoleFeatures {
	private static final String DOCKER = "docker";
	/**
	 * When null or empty, no --context flag is added, so the CLI's current default context
	 * applies.
	 */
	private final String context;

	/** Launches containers against the Docker CLI's default context. */
	public DockerCliContainerLauncher() {
		this(null);
	}

	/**
	 * Launches containers against the named Docker CLI context, or the default
	 * context when {@code context} is {@code null} or empty.
	 */
	public DockerCliContainerLauncher(String context) {
		this.context = context;
	}

	@Override
	public ContainerSession launch(ContainerRequest request) throws IOException {
		prepareTranscriptDirectory(request);
		ProcessBuilder builder = new ProcessBuilder(runCommand(request));
		// Merging stderr means a single reader drains both streams. As a result, stderr lines
		// reach the caller interleaved with result lines.
		builder.redirectErrorStream(true);
		Process process = builder.start();

		// Feeding starts only after the process exists. If the write fails, the container is
		// removed by its request name.
		CompletableFuture<Void> delivered = feedInput(request, process.getOutputStream(),
				() -> kill(request.name()));
		return new ProcessContainerSession(request.name(), process, delivered);
	}

	/**
	 * Feeds the request's encoded job to the container's standard input on a
	 * background daemon thread, so a job larger than the pipe buffer does not
	 * block the caller. On failure the container is removed via {@code onFailure}
	 * and the returned future completes exceptionally.
	 */
	CompletableFuture<Void> feedInput(ContainerRequest request, OutputStream stdin,
									  Runnable onFailure) {
		CompletableFuture<Void> delivered = new CompletableFuture<>();
		byte[] payload = request.encodedJob().getBytes(StandardCharsets.UTF_8);
		Thread feeder = new Thread(() -> {
			// Try-with-resources closes stdin after the single write, which gives the container
			// end-of-input. Without the close, a worker reading stdin to its end would wait
			// forever.
			try (OutputStream out = stdin) {
				out.write(payload);
			} catch (IOException e) {
				warn("Could not feed the encoded job to container " + request.name(), e);
				onFailure.run();
				delivered.completeExceptionally(e);
				return;
			}
			delivered.complete(null);
		}, "DockerCli Input " + request.name());
		// Daemon, so a write still blocked on the pipe does not keep the JVM alive.
		feeder.setDaemon(true);
		feeder.start();
		return delivered;
	}

	List<String> runCommand(ContainerRequest request) {
		// The encoded job travels on stdin, so -i is required.
		List<String> command = dockerCommand();
		// Example: with context "colima", name "n", cpus "2", no env and command [java, -cp, x,
		// W], the result is docker --context colima run --rm -i --name n --cpus 2 --entrypoint
		// java IMAGE -cp x W.
		command.add("run");
		command.add("--rm");
		command.add("-i");
		command.add("--name");
		command.add(request.name());

		if (request.cpus() != null && !request.cpus().isEmpty()) {
			command.add("--cpus");
			command.add(request.cpus());
		}
		if (request.memory() != null && !request.memory().isEmpty()) {
			command.add("--memory");
			command.add(request.memory());
		}

		for (Map.Entry<String, String> e : request.env().entrySet()) {
			command.add("-e");
			// Each pair is passed as one argument and ProcessBuilder runs no shell, so values
			// containing spaces need no quoting.
			command.add(e.getKey() + "=" + e.getValue());
		}
		for (Map.Entry<String, String> m : request.readOnlyMounts().entrySet()) {
			command.add("-v");
			// For example, /host/cfg mapped to /etc/cfg becomes "/host/cfg:/etc/cfg:ro".
			command.add(m.getKey() + ":" + m.getValue() + ":ro");
		}
		if (request.transcriptHostDir() != null) {
			command.add("-v");
			// Unlike the other mounts, the transcript mount has no :ro, so the container can write
			// transcripts onto the host.
			command.add(request.transcriptHostDir() + ":" + request.transcriptMountPath());
		}

		// The first element of an explicit command overrides the image's
		// entrypoint; the rest become its arguments.
		List<String> containerCommand = request.command();
		if (!containerCommand.isEmpty()) {
			command.add("--entrypoint");
			command.add(containerCommand.get(0));
		}

		// Docker options must come before the image, and everything after it goes to the
		// entrypoint. That is why the order is entrypoint flag, image, then the remaining command
		// elements.
		command.add(request.image());

		if (containerCommand.size() > 1) {
			command.addAll(containerCommand.subList(1, containerCommand.size()));
		}
		return command;
	}

	private List<String> dockerCommand() {
		List<String> command = new ArrayList<>();
		command.add(DOCKER);
		// --context is a global docker flag, so it goes before the subcommand. Both run and rm
		// build on this list.
		if (context != null && !context.isEmpty()) {
			command.add("--context");
			command.add(context);
		}
		return command;
	}

	/**
	 * Creates the request's transcript directory on the host, if one is named,
	 * before the container bind-mounts it.
	 */
	void prepareTranscriptDirectory(ContainerRequest request) throws IOException {
		if (request.transcriptHostDir() != null) {
			// Runs before the process starts, so an IOException here aborts launch before any
			// container exists. createDirectories also succeeds when the directory is already
			// present.
			Files.createDirectories(Path.of(request.transcriptHostDir()));
		}
	}

	List<String> killCommand(String containerName) {
		List<String> command = dockerCommand();
		command.add("rm");
		command.add("-f");
		command.add(containerName);
		return command;
	}

	@Override
	public void kill(String containerName) {
		// --rm already removes the container on a normal exit, so this may find nothing to remove.
		try {
			// Blocks until docker rm exits, so removal has finished or failed by the time kill
			// returns. The exit status is not checked, so removing an already-gone container goes
			// unreported.
			Process process = new ProcessBuilder(killCommand(containerName))
					.redirectErrorStream(true).start();
			process.waitFor();
		} catch (IOException e) {
			warn("Could not remove container " + containerName, e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so a looping caller, such as DockerNode's silence guard,
			// sees it and stops.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Streams the output of a {@code docker run -i} process back to the node, and
	 * after the process exits reports a failed delivery of the encoded job as an
	 * {@link IOException}.
	 */
	private static final class ProcessContainerSession implements ContainerSession {
		private final String name;
		private final Process process;
		private final BufferedReader output;
		private final CompletableFuture<Void> delivered;

		private ProcessContainerSession(String name, Process process,
										CompletableFuture<Void> delivered) {
			this.name = name;
			this.process = process;
			this.delivered = delivered;
			this.output = new BufferedReader(
					new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		}

		@Override
		public BufferedReader output() {
			return output;
		}

		@Override
		public int awaitExit() throws InterruptedException, IOException {
			// Waits for the process exit first, then for the feeder's outcome. An exit status is
			// returned only when delivery succeeded.
			int exit = process.waitFor();

			try {
				delivered.get();
			} catch (ExecutionException e) {
				// Unwraps the ExecutionException, so the caller sees the original write failure as
				// the cause.
				throw new IOException("The encoded job was not delivered to container " + name,
						e.getCause());
			}
			return exit;
		}

		@Override
		public String name() {
			return name;
		}
	}
}
