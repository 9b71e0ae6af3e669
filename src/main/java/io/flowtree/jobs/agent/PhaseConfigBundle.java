/*
 * The per-run phase settings: a default config and a config per phase. Bundles are immutable and
 * travel on the wire as JSON {"default":{...},"phases":{"<wireName>":{...}}}. The legacy form (a
 * default runner and a runner per phase name) converts into a bundle.
 */
package io.flowtree.jobs.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.flowtree.JsonFieldExtractor;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A default {@link PhaseConfig} and per-phase overrides.
 *
 * @param defaultPhaseConfig the config of phases without an override; never null
 * @param phaseConfigs the overrides; never null
 */
public record PhaseConfigBundle(PhaseConfig defaultPhaseConfig, Map<Phase, PhaseConfig> phaseConfigs) {
	/** A bundle with nothing set. */
	public static final PhaseConfigBundle EMPTY = new PhaseConfigBundle(PhaseConfig.EMPTY, Map.of());

	/** Normalises nulls and freezes the map. */
	public PhaseConfigBundle {
		defaultPhaseConfig = defaultPhaseConfig == null ? PhaseConfig.EMPTY : defaultPhaseConfig;
		Map<Phase, PhaseConfig> copy = new EnumMap<>(Phase.class);
		if (phaseConfigs != null) {
			phaseConfigs.forEach((p, c) -> {
				if (p != null && c != null && !c.isEmpty()) copy.put(p, c);
			});
		}
		phaseConfigs = Collections.unmodifiableMap(copy);
	}

	/** @return whether neither the default nor any phase sets anything */
	public boolean isEmpty() {
		return defaultPhaseConfig.isEmpty() && phaseConfigs.isEmpty();
	}

	/**
	 * @param config the new default
	 * @return a copy with that default
	 */
	public PhaseConfigBundle withDefault(PhaseConfig config) {
		return new PhaseConfigBundle(config, phaseConfigs);
	}

	/**
	 * @param phase a phase
	 * @param config its config
	 * @return a copy with that phase's config replaced
	 */
	public PhaseConfigBundle withPhase(Phase phase, PhaseConfig config) {
		Map<Phase, PhaseConfig> copy = new EnumMap<>(Phase.class);
		copy.putAll(phaseConfigs);
		copy.put(phase, config);
		return new PhaseConfigBundle(defaultPhaseConfig, copy);
	}

	/**
	 * @param phase a phase
	 * @return the phase's override laid over the default
	 */
	public PhaseConfig forPhase(Phase phase) {
		PhaseConfig own = phaseConfigs.get(phase);
		return own == null ? defaultPhaseConfig : own.overlayOn(defaultPhaseConfig);
	}

	/**
	 * Lays this bundle over a lower one, default over default and phase over phase.
	 *
	 * @param base the lower bundle
	 * @return the combined bundle
	 */
	public PhaseConfigBundle overlayOn(PhaseConfigBundle base) {
		if (base == null) return this;
		Map<Phase, PhaseConfig> merged = new EnumMap<>(Phase.class);
		merged.putAll(base.phaseConfigs);
		phaseConfigs.forEach((p, c) -> merged.merge(p, c, (lower, upper) -> upper.overlayOn(lower)));
		return new PhaseConfigBundle(defaultPhaseConfig.overlayOn(base.defaultPhaseConfig), merged);
	}

	/**
	 * Converts the legacy runner settings.
	 *
	 * @param defaultRunner the default runner, or null
	 * @param runners runner per phase wire name, or null; unknown names are skipped
	 * @return the bundle
	 */
	public static PhaseConfigBundle fromLegacyRunners(String defaultRunner, Map<String, String> runners) {
		Map<Phase, PhaseConfig> phases = new EnumMap<>(Phase.class);
		if (runners != null) {
			runners.forEach((name, runner) -> {
				try {
					phases.put(Phase.fromWireName(name), PhaseConfig.ofRunner(runner));
				} catch (IllegalArgumentException ignored) {
					// an unknown phase name configures nothing
				}
			});
		}
		return new PhaseConfigBundle(PhaseConfig.ofRunner(defaultRunner), phases);
	}

	/**
	 * Writes this bundle into a config container (a workspace or workstream entry).
	 *
	 * @param container the container
	 */
	public void applyTo(PhaseConfigContainer container) {
		container.setDefaultPhaseConfig(defaultPhaseConfig);
		Map<String, PhaseConfig> byName = new LinkedHashMap<>();
		phaseConfigs.forEach((p, c) -> byName.put(p.wireName(), c));
		container.setPhaseConfigs(byName);
	}

	/** @return the bundle as a JSON object */
	public ObjectNode toJson() {
		ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		json.set("default", defaultPhaseConfig.toJson());
		ObjectNode phases = json.putObject("phases");
		phaseConfigs.forEach((p, c) -> phases.set(p.wireName(), c.toJson()));
		return json;
	}

	/** @return the wire text of this bundle */
	public String toWire() {
		return toJson().toString();
	}

	/**
	 * @param node a bundle JSON object
	 * @return the bundle; unknown phase names are skipped
	 */
	public static PhaseConfigBundle fromJson(JsonNode node) {
		if (node == null || !node.isObject()) return EMPTY;
		Map<Phase, PhaseConfig> phases = new EnumMap<>(Phase.class);
		JsonNode p = node.get("phases");
		if (p != null && p.isObject()) {
			p.fields().forEachRemaining(e -> {
				try {
					phases.put(Phase.fromWireName(e.getKey()), PhaseConfig.fromJson(e.getValue()));
				} catch (IllegalArgumentException ignored) {
					// an unknown phase name configures nothing
				}
			});
		}
		return new PhaseConfigBundle(PhaseConfig.fromJson(node.get("default")), phases);
	}

	/**
	 * @param wire the wire text, or null
	 * @return the bundle; empty for null, blank or unreadable text
	 */
	public static PhaseConfigBundle fromWire(String wire) {
		if (wire == null || wire.isBlank()) return EMPTY;
		try {
			return fromJson(JsonFieldExtractor.MAPPER.readTree(wire));
		} catch (Exception e) {
			return EMPTY;
		}
	}
}
