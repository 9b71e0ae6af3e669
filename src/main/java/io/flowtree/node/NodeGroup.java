/*
 * The group of compute nodes a server runs: its name, its nodes (created from the typed nodes.<i>.*
 * configuration, or added directly), the peer servers it is connected to, and the relay of kill
 * orders between its nodes.
 */
package io.flowtree.node;

import io.flowtree.job.Job;
import io.flowtree.msg.NodeProxy;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group of compute nodes run by one server.
 */
public class NodeGroup {
	private final String name;
	private final List<Node> nodes = new CopyOnWriteArrayList<>();
	private final List<NodeProxy> servers = new CopyOnWriteArrayList<>();

	/**
	 * @param name the group's name
	 */
	public NodeGroup(String name) {
		this.name = name;
	}

	/** @return the group's name */
	public String getName() { return name; }

	/**
	 * Creates the nodes the typed configuration describes and labels them.
	 *
	 * @param p the properties holding {@code nodes.<i>.*} keys
	 * @param maxJobs the job limit of each node
	 * @param maxPeers the peer limit of each node
	 * @param hostLabels labels describing this host, applied to host-native nodes
	 * @return the created nodes
	 */
	public List<Node> createNodes(Properties p, int maxJobs, int maxPeers, Map<String, String> hostLabels) {
		List<Node> created = new CopyOnWriteArrayList<>();
		for (NodeConfig config : NodeConfig.parse(p)) {
			Node node = config.createNode(this, maxJobs, maxPeers);
			config.applyLabels(node, hostLabels);
			created.add(node);
		}
		return created;
	}

	/**
	 * Adds a node; nodes add themselves when created with this group.
	 *
	 * @param node the node
	 */
	public void addNode(Node node) {
		if (!nodes.contains(node)) nodes.add(node);
	}

	/** @return the nodes */
	public List<Node> getNodes() { return List.copyOf(nodes); }

	/**
	 * Offers a job to the nodes in order.
	 *
	 * @param job the job
	 * @return the node that took it, or null when none accepts it
	 */
	public Node submit(Job job) {
		for (Node node : nodes) {
			if (node.addJob(job) != null) return node;
		}
		return null;
	}

	/**
	 * Adds a connected peer server.
	 *
	 * @param server the peer
	 */
	public void addServer(NodeProxy server) { servers.add(server); }

	/** @return the connected peer servers */
	public List<NodeProxy> getServers() { return List.copyOf(servers); }

	/**
	 * Passes a kill order from one node to the others.
	 *
	 * @param from the node that received it
	 * @param task the task id
	 * @param relay how many more hops the order may travel
	 */
	void relayKill(Node from, String task, int relay) {
		for (Node node : nodes) {
			if (node != from && !node.isKilled(task)) node.sendKill(task, relay);
		}
	}
}
