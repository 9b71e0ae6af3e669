/*
 * The execution settings of one phase: whether it runs, the agent runner, the model and the effort
 * level. A null field means "not set here", so one config can be laid over another (request over workstream
 * over workspace).
 */
package io.flowtree.jobs.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.flowtree.JsonFieldExtractor;

/**
 * Enablement, runner, model and effort for one phase; null fields are unset.
 *
 * @param enabled whether the phase runs
 * @param runner the agent runner name
 * @param model the model name
 * @param effort the effort level
 */
public record PhaseConfig(Boolean enabled, String runner, String model, String effort) {
	/** A config with nothing set. */
	public static final PhaseConfig EMPTY = new PhaseConfig(null, null, null, null);

	/**
	 * @param runner the agent runner name
	 * @return a config naming only the runner
	 */
	public static PhaseConfig ofRunner(String runner) {
		return new PhaseConfig(null, runner, null, null);
	}

	/** @return whether no field is set */
	public boolean isEmpty() {
		return enabled == null && blank(runner) && blank(model) && blank(effort);
	}

	/**
	 * Lays this config over a base: fields set here win, unset ones come from the base.
	 *
	 * @param base the lower layer, or null
	 * @return the combined config
	 */
	public PhaseConfig overlayOn(PhaseConfig base) {
		if (base == null) return this;
		return new PhaseConfig(enabled != null ? enabled : base.enabled, pick(runner, base.runner), pick(model, base.model), pick(effort, base.effort));
	}

	/** @return the set fields as a JSON object */
	public ObjectNode toJson() {
		ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		if (enabled != null) json.put("enabled", enabled);
		if (!blank(runner)) json.put("runner", runner);
		if (!blank(model)) json.put("model", model);
		if (!blank(effort)) json.put("effort", effort);
		return json;
	}

	/**
	 * @param node a JSON object with optional enabled, runner, model and effort
	 * @return the config; empty for null or a non-object
	 */
	public static PhaseConfig fromJson(JsonNode node) {
		if (node == null || !node.isObject()) return EMPTY;
		JsonNode enabled = node.get("enabled");
		return new PhaseConfig(enabled == null || enabled.isNull() ? null : enabled.asBoolean(), text(node, "runner"), text(node, "model"), text(node, "effort"));
	}

	private static String text(JsonNode node, String field) {
		JsonNode v = node.get(field);
		return v == null || v.isNull() ? null : v.asText();
	}

	private static String pick(String top, String base) {
		return blank(top) ? base : top;
	}

	private static boolean blank(String s) {
		return s == null || s.isEmpty();
	}
}
