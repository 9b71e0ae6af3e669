/*
 * Resolves the per-phase execution config of a submission from its layers, highest first: the
 * request, the workstream, the request's fallback and the workspace. It records which layer set each
 * phase (provenance) and which phases only the fallback decided, reports a runner this process does
 * not know as an error and a model the runner does not advertise as a warning, and writes the result
 * onto the job factory (the bundle, and the review, deduplication, falsification and retrospective
 * switches). The static helpers check and read the request body and append the JSON fragments the
 * phase-config preview returns.
 */
package io.flowtree.submission;

import com.fasterxml.jackson.databind.JsonNode;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.jobs.CodingAgentJobFactory;
import io.flowtree.jobs.agent.AgentRunner;
import io.flowtree.jobs.agent.AgentRunnerNotAvailableException;
import io.flowtree.jobs.agent.AgentRunnerRegistry;
import io.flowtree.jobs.agent.Phase;
import io.flowtree.jobs.agent.PhaseConfig;
import io.flowtree.jobs.agent.PhaseConfigBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phase-config resolution of one submission.
 */
public final class PhaseConfigResolver {
	/** Names of the layers, highest first. */
	static final List<String> LAYERS = List.of("request", "workstream", "fallback", "workspace");

	/** Request fields that were replaced by phaseConfig. */
	static final List<String> LEGACY_FIELDS = List.of("runner", "runners", "defaultRunner");

	private final PhaseConfigBundle resolved;
	private final Map<String, String> provenance;
	private final List<String> fallbackPhases;
	private final List<String> warnings;
	private final String error;

	private PhaseConfigResolver(PhaseConfigBundle resolved, Map<String, String> provenance,
								List<String> fallbackPhases, List<String> warnings, String error) {
		this.resolved = resolved;
		this.provenance = provenance;
		this.fallbackPhases = fallbackPhases;
		this.warnings = warnings;
		this.error = error;
	}

	/**
	 * Resolves the layers.
	 *
	 * @param request the request's bundle
	 * @param workstream the workstream's bundle
	 * @param fallback the request's fallback bundle
	 * @param workspace the workspace's bundle
	 * @return the resolution; check {@link #error()}
	 */
	public static PhaseConfigResolver resolve(PhaseConfigBundle request, PhaseConfigBundle workstream,
											  PhaseConfigBundle fallback, PhaseConfigBundle workspace) {
		List<PhaseConfigBundle> layers = new ArrayList<>();
		for (PhaseConfigBundle b : new PhaseConfigBundle[] {request, workstream, fallback, workspace}) {
			layers.add(b == null ? PhaseConfigBundle.EMPTY : b);
		}
		PhaseConfigBundle resolved = PhaseConfigBundle.EMPTY;
		for (int i = layers.size() - 1; i >= 0; i--) resolved = layers.get(i).overlayOn(resolved);

		Map<String, String> provenance = new LinkedHashMap<>();
		List<String> fallbackPhases = new ArrayList<>();
		provenance.put("default", firstSetting(layers, null));
		for (Phase phase : Phase.values()) {
			String from = firstSetting(layers, phase);
			if (from == null) continue;
			provenance.put(phase.wireName(), from);
			if ("fallback".equals(from)) fallbackPhases.add(phase.wireName());
		}
		provenance.values().removeIf(v -> v == null);

		String error = null;
		List<String> warnings = new ArrayList<>();
		for (Phase phase : Phase.values()) {
			PhaseConfig config = resolved.forPhase(phase);
			if (config.runner() == null) continue;
			AgentRunner runner;
			try {
				runner = AgentRunnerRegistry.get(config.runner());
			} catch (AgentRunnerNotAvailableException e) {
				if (error == null) error = "Unknown agent runner '" + config.runner() + "' for phase " + phase.wireName();
				continue;
			}
			if (!runner.isModelSupported(config.model())) {
				warnings.add("Runner " + runner.getName() + " does not advertise model " + config.model()
						+ " (phase " + phase.wireName() + ")");
			}
		}
		return new PhaseConfigResolver(resolved, provenance, fallbackPhases, warnings, error);
	}

	private static String firstSetting(List<PhaseConfigBundle> layers, Phase phase) {
		for (int i = 0; i < layers.size(); i++) {
			PhaseConfig c = phase == null ? layers.get(i).defaultPhaseConfig() : layers.get(i).phaseConfigs().get(phase);
			if (c != null && !c.isEmpty()) return LAYERS.get(i);
		}
		return null;
	}

	/** @return the validation error, or null */
	public String error() { return error; }

	/** @return the resolved bundle */
	public PhaseConfigBundle resolvedBundle() { return resolved; }

	/** @return the layer that set the default and each configured phase */
	public Map<String, String> provenance() { return new LinkedHashMap<>(provenance); }

	/** @return warnings about models the runners do not advertise */
	public List<String> capabilityWarnings() { return List.copyOf(warnings); }

	/**
	 * Writes the resolution onto a factory; does nothing when there is an error.
	 *
	 * @param factory the factory
	 */
	public void applyTo(CodingAgentJobFactory factory) {
		if (error != null) return;
		factory.setPhaseConfigBundle(resolved);
		Boolean review = resolved.forPhase(Phase.REVIEW).enabled();
		if (review != null) factory.setReviewEnabled(review);
		Boolean dedup = resolved.forPhase(Phase.DEDUPLICATION).enabled();
		if (dedup != null && !dedup) factory.setDeduplicationMode("none");
		Boolean falsification = resolved.forPhase(Phase.FALSIFICATION).enabled();
		if (falsification != null) factory.setFalsificationEnabled(falsification);
		Boolean retrospective = resolved.forPhase(Phase.RETROSPECTIVE).enabled();
		if (retrospective != null) factory.setRetrospectiveEnabled(retrospective);
	}

	// ---- Request body ----

	/**
	 * @param body the request body
	 * @return an error naming the first legacy runner field present, or null
	 */
	public static String rejectLegacyRequestFields(String body) {
		for (String field : LEGACY_FIELDS) {
			if (body != null && JsonFieldExtractor.hasField(body, field)) {
				return "The request field '" + field + "' is no longer accepted; use phaseConfig";
			}
		}
		return null;
	}

	/**
	 * @param body the request body
	 * @return an error when the body is not a JSON object, or phaseConfig / fallbackPhaseConfig is
	 *         not an object of known phases; else null
	 */
	public static String requestShapeError(String body) {
		JsonNode root = parse(body);
		if (root == null || !root.isObject()) return "The request body must be a JSON object";
		for (String field : List.of("phaseConfig", "fallbackPhaseConfig")) {
			JsonNode node = root.get(field);
			if (node == null || node.isNull()) continue;
			if (!node.isObject()) return field + " must be an object";
			JsonNode phases = node.get("phases");
			if (phases == null || phases.isNull()) continue;
			if (!phases.isObject()) return field + ".phases must be an object";
			for (Iterator<String> it = phases.fieldNames(); it.hasNext(); ) {
				String name = it.next();
				try {
					Phase.fromWireName(name);
				} catch (IllegalArgumentException e) {
					return "Unknown phase '" + name + "' in " + field;
				}
			}
		}
		return null;
	}

	/**
	 * @param body the request body
	 * @return the bundle of its phaseConfig field; empty when absent
	 */
	public static PhaseConfigBundle bundleFromRequest(String body) {
		JsonNode root = parse(body);
		return root == null ? PhaseConfigBundle.EMPTY : PhaseConfigBundle.fromJson(root.get("phaseConfig"));
	}

	/**
	 * @param body the request body
	 * @return the bundle of its fallbackPhaseConfig field; empty when absent
	 */
	public static PhaseConfigBundle fallbackBundleFromRequest(String body) {
		JsonNode root = parse(body);
		return root == null ? PhaseConfigBundle.EMPTY : PhaseConfigBundle.fromJson(root.get("fallbackPhaseConfig"));
	}

	private static JsonNode parse(String body) {
		if (body == null || body.isBlank()) return null;
		try {
			return JsonFieldExtractor.MAPPER.readTree(body);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- JSON fragments ----

	/**
	 * Appends {@code ,"phaseConfig":{...}}.
	 *
	 * @param json an open JSON object
	 * @param bundle the bundle
	 */
	public static void appendBundleJson(StringBuilder json, PhaseConfigBundle bundle) {
		json.append(",\"phaseConfig\":").append((bundle == null ? PhaseConfigBundle.EMPTY : bundle).toWire());
	}

	/**
	 * Appends {@code ,"phaseConfigProvenance":{"default":"<layer>","<phase>":"<layer>",...}}.
	 *
	 * @param json an open JSON object
	 */
	public void appendPhaseConfigResolutionJson(StringBuilder json) {
		json.append(",\"phaseConfigProvenance\":").append(JsonFieldExtractor.toJsonObject(provenance));
	}

	/**
	 * Appends {@code ,"fallbackPhases":[...]}: the phases only the fallback configured.
	 *
	 * @param json an open JSON object
	 */
	public void appendFallbackResolutionJson(StringBuilder json) {
		json.append(",\"fallbackPhases\":[");
		for (int i = 0; i < fallbackPhases.size(); i++) {
			if (i > 0) json.append(',');
			json.append('"').append(JsonFieldExtractor.escapeJson(fallbackPhases.get(i))).append('"');
		}
		json.append(']');
	}
}
