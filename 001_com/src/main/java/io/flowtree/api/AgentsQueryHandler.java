package io.flowtree.api;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fi.iki.elonen.NanoHTTPD;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.jobs.agent.AgentRunnerRegistry;
import io.flowtree.jobs.agent.Phase;

/**
 * Reports the agent runners this flowtree process knows about: each runner's
 * name and its declared capabilities, the {@link Phase} vocabulary a remote
 * caller can reference, and the model aliases the default {@code claude}
 * runner accepts.
 *
 * <p>
 * This is a capability-advertisement surface, not a dispatch surface: it lets
 * a caller discover what this instance's runners support and which models it
 * accepts before submitting a job.
 * </p>
 */
class AgentsQueryHandler {

	/**
	 * Builds the response from {@link AgentRunnerRegistry#available()},
	 * {@link AgentRunnerRegistry#get}, {@link Phase#values()}, and the default
	 * runner's supported model aliases.
	 *
	 * @return a 200 JSON response describing every registered runner, the
	 *         {@link Phase} vocabulary, and the accepted model aliases
	 */
	NanoHTTPD.Response handle() {
		ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		json.put("ok", true);

		ArrayNode runners = json.putArray("runners");
		for (String name : AgentRunnerRegistry.available()) {
			ObjectNode runner = runners.addObject();
			runner.put("name", name);
			// Each name from available() is looked up again, so the capabilities reported are
			// those of the runner currently registered under that name.
			runner.set("capabilities", AgentRunnerRegistry.get(name).capabilities().toJson());
		}

		ArrayNode phases = json.putArray("phases");
		// Every Phase constant is listed, in declaration order, whether or not any runner uses it.
		for (Phase phase : Phase.values()) {
			phases.add(phase.toJson());
		}

		ArrayNode models = json.putArray("models");
		// The model list always comes from the runner registered as "claude", the same name
		// reported as defaultRunner below, so changing the default means changing both strings.
		AgentRunnerRegistry.get("claude").capabilities().supportedModels()
				.forEach(models::add);

		json.put("defaultRunner", "claude");

		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json",
				json.toString());
	}
}
