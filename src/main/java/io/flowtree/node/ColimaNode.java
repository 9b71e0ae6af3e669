/*
 * Points an inherited DockerNode at a chosen docker context: the public constructor builds a
 * DockerCliContainerLauncher from context(config), and everything after that (launching, output
 * reading, cancellation and transcripts) is inherited unchanged. The test constructor bypasses the
 * context lookup entirely and uses whatever launcher it is given.
 */
package io.flowtree.node;

/**
 * Runs each Flowtree job in an ephemeral container, exactly as
 * {@link DockerNode} does, but against the Docker engine reached through a
 * named {@code docker context}.
 *
 * <p>Every {@code docker} invocation, including the ones {@link DockerNode}
 * inherits, carries {@link NodeConfig#context() the configured context}, or
 * {@link #DEFAULT_CONTEXT} when none is named.</p>
 *
 * @see DockerNode
 */
public class ColimaNode extends DockerNode {
	/** The {@code docker context} used when the configuration names none. */
	static final String DEFAULT_CONTEXT = "colima";

	/**
	 * @param parent   The parent node group.
	 * @param maxJobs  The maximum number of jobs this node runs at once.
	 * @param maxPeers The maximum number of peers this node connects to.
	 * @param config   The configuration for the node at {@link NodeConfig#index()};
	 *                 its {@link NodeConfig#image() image} is required, and its
	 *                 {@link NodeConfig#context() context} names the
	 *                 {@code docker context} handed to every {@code docker} invocation.
	 */
	public ColimaNode(NodeGroup parent, int maxJobs, int maxPeers, NodeConfig config) {
		// context(config) runs as an argument expression before the superclass constructor. That
		// is why it must be static. It replaces DockerNode's own choice, which passes
		// config.context() through unchanged.
		super(parent, maxJobs, maxPeers, config, new DockerCliContainerLauncher(context(config)));
	}

	/** Package-private hook letting a test substitute the engine. */
	ColimaNode(NodeGroup parent, int maxJobs, int maxPeers, NodeConfig config,
			   ContainerLauncher launcher) {
		super(parent, maxJobs, maxPeers, config, launcher);
	}

	/** The configured context, or {@link #DEFAULT_CONTEXT} when none is named. */
	static String context(NodeConfig config) {
		String configured = config.context();
		// Null and empty are treated alike. For example, null or "" gives "colima", while "work"
		// stays "work".
		return configured == null || configured.isEmpty() ? DEFAULT_CONTEXT : configured;
	}
}
