/*
 * Immutable launch description assembled by Builder. The builder collects settings in mutable
 * fields and insertion-ordered maps, and build() copies them into the request, so builder calls
 * made after build() do not change a request already built. DockerCliContainerLauncher turns the
 * maps into command-line flags in the same insertion order.
 */
package io.flowtree.node;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A container-per-job launch request -- the vocabulary a node uses to ask a
 * {@link ContainerLauncher} to run one job in an ephemeral container.
 *
 * <h2>The wire contract</h2>
 *
 * <p>A job travels <i>into</i> the container on the container's stdin --
 * {@link #encodedJob()} holds exactly what {@code Job.toWire} produced -- and a
 * {@link io.flowtree.jobs.ContainerWorkerResult} leaves it on the container's
 * stdout.</p>
 *
 * <p>Construction is via {@link Builder}.</p>
 *
 * @see ContainerLauncher
 * @see ContainerSession
 */
public class ContainerRequest {
	private final String name;
	private final String image;
	private final String cpus;
	private final String memory;
	/**
	 * Keyed by variable name. Setting the same key twice keeps the last value in the key's
	 * original position.
	 */
	private final Map<String, String> env;
	/**
	 * Keyed by host path, so mounting one host path at two container paths keeps only the last
	 * one.
	 */
	private final Map<String, String> readOnlyMounts;
	/**
	 * Null when no transcript was requested. The launcher then adds no transcript mount and
	 * creates no directory.
	 */
	private final String transcriptHostDir;
	private final String transcriptMountPath;
	private final List<String> command;
	private final String encodedJob;

	private ContainerRequest(Builder builder) {
		this.name = builder.name;
		this.image = builder.image;
		this.cpus = builder.cpus;
		this.memory = builder.memory;
		// Fresh copies wrapped as unmodifiable views, so neither the builder nor a caller of env()
		// or readOnlyMounts() can change these maps.
		this.env = Collections.unmodifiableMap(new LinkedHashMap<>(builder.env));
		this.readOnlyMounts = Collections.unmodifiableMap(new LinkedHashMap<>(builder.readOnlyMounts));
		this.transcriptHostDir = builder.transcriptHostDir;
		this.transcriptMountPath = builder.transcriptMountPath;
		// List.copyOf rejects a null list or null elements with NullPointerException, so a bad
		// command fails here at build() rather than at launch.
		this.command = List.copyOf(builder.command);
		this.encodedJob = builder.encodedJob;
	}

	public String name() { return name; }
	public String image() { return image; }
	public String cpus() { return cpus; }
	public String memory() { return memory; }
	public Map<String, String> env() { return env; }
	public Map<String, String> readOnlyMounts() { return readOnlyMounts; }
	public String transcriptHostDir() { return transcriptHostDir; }
	public String transcriptMountPath() { return transcriptMountPath; }
	public List<String> command() { return command; }
	public String encodedJob() { return encodedJob; }

	/** Fluent construction for {@link ContainerRequest}. */
	public static class Builder {
		private final String name;
		private final String image;
		/**
		 * Stay null unless set. The launcher adds a limit flag only when the value is non-null and
		 * non-empty.
		 */
		private String cpus;
		private String memory;
		private final Map<String, String> env = new LinkedHashMap<>();
		private final Map<String, String> readOnlyMounts = new LinkedHashMap<>();
		private String transcriptHostDir;
		private String transcriptMountPath;
		/**
		 * An empty command means the image's own entrypoint and arguments are used.
		 */
		private List<String> command = List.of();
		/**
		 * Defaults to an empty string, so a request built without a job writes no bytes to the
		 * container's stdin.
		 */
		private String encodedJob = "";

		public Builder(String name, String image) {
			this.name = name;
			this.image = image;
		}

		public Builder cpus(String cpus) {
			this.cpus = cpus;
			return this;
		}

		public Builder memory(String memory) {
			this.memory = memory;
			return this;
		}

		public Builder env(String key, String value) {
			this.env.put(key, value);
			return this;
		}

		public Builder readOnlyMount(String hostPath, String containerPath) {
			this.readOnlyMounts.put(hostPath, containerPath);
			return this;
		}

		/**
		 * The host directory and mount path are set as a pair. The launcher uses the mount path
		 * only when the host directory is non-null.
		 */
		public Builder transcript(String hostDir, String mountPath) {
			this.transcriptHostDir = hostDir;
			this.transcriptMountPath = mountPath;
			return this;
		}

		/**
		 * Holds the caller's list as given; it is copied only in build().
		 */
		public Builder command(List<String> command) {
			this.command = command;
			return this;
		}

		public Builder encodedJob(String encodedJob) {
			this.encodedJob = encodedJob;
			return this;
		}

		public ContainerRequest build() {
			return new ContainerRequest(this);
		}
	}
}
