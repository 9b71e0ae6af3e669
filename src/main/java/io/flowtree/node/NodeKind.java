/*
 * Maps each compute-node kind to a lowercase configuration key and builds the matching node for a
 * group. forKey turns a configured string into a kind. create is then called on that kind with the
 * group, the job and peer counts, and the node's config. describesHost separates host-native kinds
 * from container kinds.
 */
package io.flowtree.node;

import java.util.Locale;

/**
 * The kind of a compute node in a {@link NodeGroup}.
 */
public enum NodeKind {
	/**
	 * A host-native FlowTree node.
	 */
	NATIVE("native") {
		@Override
		Node create(NodeGroup group, int jobs, int peers, NodeConfig config) {
			// Only the native kind reads config.index(); the container kinds pass the whole config
			// to their constructors.
			return new Node(group, config.index(), jobs, peers);
		}
	},
	/**
	 * A node backed by a {@link DockerNode}.
	 */
	DOCKER("docker") {
		@Override
		boolean describesHost() {
			return false;
		}

		@Override
		Node create(NodeGroup group, int jobs, int peers, NodeConfig config) {
			return new DockerNode(group, jobs, peers, config);
		}
	},
	/**
	 * A node backed by a {@link ColimaNode}.
	 */
	COLIMA("colima") {
		@Override
		boolean describesHost() {
			return false;
		}

		@Override
		Node create(NodeGroup group, int jobs, int peers, NodeConfig config) {
			return new ColimaNode(group, jobs, peers, config);
		}
	};

	/**
	 * Lowercase configuration key for this kind.
	 */
	private final String key;

	NodeKind(String key) { this.key = key; }

	/**
	 * Returns the configuration key for this node kind.
	 *
	 * @return configuration key for this node kind
	 */
	public String key() { return key; }

	/**
	 * Creates the concrete node type represented by this kind.
	 */
	abstract Node create(
			NodeGroup group, int jobs, int peers,
			NodeConfig config);

	/**
	 * Resolves a configuration key, ignoring case and surrounding whitespace.
	 *
	 * @param s serialized kind
	 * @return matching node kind
	 * @throws IllegalArgumentException if no kind matches
	 */
	static NodeKind forKey(String s) {
		// A null input becomes an empty key, which matches none of the three keys, so null ends in
		// the IllegalArgumentException rather than a NullPointerException; for example, " Docker "
		// trims and lowercases to "docker" and returns DOCKER.
		String k = s == null ? "" : s.trim()
				.toLowerCase(Locale.ROOT);
		for (NodeKind kind : values())
			if (kind.key.equals(k)) return kind;
		throw new IllegalArgumentException(
				"Unknown node kind: " + s);
	}

	/**
	 * Whether this kind describes a host.
	 *
	 * @return true for host-native kinds, false for container kinds
	 */
	boolean describesHost() { return true; }
}
