/*
 * Builds one JSON snapshot for the agents query. It lists each available runner with its
 * capabilities, every phase, the models of the default runner, the default runner's name, and the
 * connected nodes of the server's node group. Everything is read fresh on each call from the
 * registry, the phase enum and the live node group, so nothing is kept between requests.
 */
package io.flowtree.api;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fi.iki.elonen.NanoHTTPD;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.Server;
import io.flowtree.jobs.agent.AgentRunnerRegistry;
import io.flowtree.jobs.agent.Phase;
import io.flowtree.msg.NodeProxy;
import io.flowtree.node.NodeGroup;

/**
 * Answers the agents query with the inventory of available agent runners
 * (named, with their capabilities), the known phases, the models the default
 * runner can target, the default runner selection, and the live set of
 * connected nodes ({@link NodeProxy}) known to the supplied {@link Server}.
 */
class AgentsQueryHandler {

	/**
	 * @param server the local {@link Server}, used for its
	 *               {@link Server#getNodeGroup() node group}; may be null
	 * @return JSON response describing the agents API surface
	 */
	NanoHTTPD.Response handle(Server server) {
		ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		json.put("ok", true);
		ArrayNode runners = json.putArray("runners");
		for (String name : AgentRunnerRegistry.available()) {
			ObjectNode r = runners.addObject();
			r.put("name", name);
			r.set("capabilities", AgentRunnerRegistry.get(name).capabilities().toJson());
		}
		ArrayNode phases = json.putArray("phases");
		for (Phase phase : Phase.values()) phases.add(phase.toJson());
		ArrayNode models = json.putArray("models");
		// The model list and defaultRunner both use the same literal runner name, so they agree
		// only while the two literals match.
		AgentRunnerRegistry.get("claude").capabilities().supportedModels().forEach(models::add);
		json.put("defaultRunner", "claude");

		ArrayNode nodes = json.putArray("nodes");
		// A null server, or a server without a node group, still yields an empty nodes array, so
		// the key is always present.
		NodeGroup group = server == null ? null : server.getNodeGroup();
		if (group != null) {
			for (NodeProxy proxy : group.getServers()) {
				nodes.add(proxy.toJson());
			}
		}
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
				"application/json", json.toString());
	}
}
