/*
 * Which agent runner and phase settings a job uses, as carried on the job-request wire: the legacy
 * single runner ("runner"), the default runner ("defaultRunner"), a runner per phase ("runners", a
 * JSON object keyed by phase wire name) and the per-run phase config bundle ("phaseConfigBundle").
 * The runner of a phase is its own override, else the bundle's, else the default, else the legacy
 * runner, else "claude".
 */
package io.flowtree.jobs;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.jobs.agent.ClaudeCodeRunner;
import io.flowtree.jobs.agent.Phase;
import io.flowtree.jobs.agent.PhaseConfigBundle;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The runner and phase-config selection of a job.
 */
public class PhaseRunnerConfig extends WireConfig {
	private static final String RUNNER_KEY = "runner";
	private static final String DEFAULT_RUNNER_KEY = "defaultRunner";
	private static final String RUNNERS_KEY = "runners";
	private static final String BUNDLE_KEY = "phaseConfigBundle";

	private String runnerName;
	private String defaultRunner;
	private final Map<Phase, String> runnerByPhase = new EnumMap<>(Phase.class);
	private PhaseConfigBundle phaseConfigBundle = PhaseConfigBundle.EMPTY;

	/**
	 * @param propertySink receives (key, value) on every change
	 */
	public PhaseRunnerConfig(BiConsumer<String, String> propertySink) {
		super(propertySink);
	}

	/** @return the legacy single runner, or null */
	public String getRunnerName() { return runnerName; }

	/** @param runnerName the legacy single runner, or null */
	public void setRunnerName(String runnerName) {
		applyLegacyRunner(runnerName);
		publish(RUNNER_KEY, this.runnerName);
	}

	/** @return the default runner, or null */
	public String getDefaultRunner() { return defaultRunner; }

	/** @param runnerName the default runner, or null */
	public void setDefaultRunner(String runnerName) {
		applyDefaultRunner(runnerName);
		publish(DEFAULT_RUNNER_KEY, this.defaultRunner);
	}

	/**
	 * @param phase a phase
	 * @return the runner that phase uses
	 */
	public String getRunnerForPhase(Phase phase) {
		String own = runnerByPhase.get(phase);
		if (own != null) return own;
		String bundled = phaseConfigBundle.forPhase(phase).runner();
		if (bundled != null && !bundled.isEmpty()) return bundled;
		if (defaultRunner != null) return defaultRunner;
		if (runnerName != null) return runnerName;
		return ClaudeCodeRunner.NAME;
	}

	/**
	 * @param phase a phase
	 * @param runner its runner, or null/empty to clear the override
	 */
	public void setRunnerForPhase(Phase phase, String runner) {
		if (runner == null || runner.isEmpty()) {
			runnerByPhase.remove(phase);
		} else {
			runnerByPhase.put(phase, runner);
		}
		publish(RUNNERS_KEY, runnersWire());
	}

	/** @return the per-phase overrides */
	public Map<Phase, String> getRunnerByPhase() {
		return new EnumMap<>(runnerByPhase);
	}

	/** @return the per-run bundle; never null */
	public PhaseConfigBundle getPhaseConfigBundle() { return phaseConfigBundle; }

	/** @param bundle the per-run bundle, or null for none */
	public void setPhaseConfigBundle(PhaseConfigBundle bundle) {
		applyPhaseConfigBundle(bundle);
		publish(BUNDLE_KEY, phaseConfigBundle.isEmpty() ? null : phaseConfigBundle.toWire());
	}

	/** @param value the legacy runner read from the wire */
	public void applyLegacyRunner(String value) {
		runnerName = value == null || value.isEmpty() ? null : value;
	}

	/** @param value the default runner read from the wire */
	public void applyDefaultRunner(String value) {
		defaultRunner = value == null || value.isEmpty() ? null : value;
	}

	/**
	 * Reads the per-phase runner map from the wire.
	 *
	 * @param value a JSON object keyed by phase wire name
	 * @param warn receives a note for each unknown phase name
	 */
	public void applyRunnerMap(String value, Consumer<String> warn) {
		runnerByPhase.clear();
		JsonFieldExtractor.parseStringObject(value).forEach((name, runner) -> {
			try {
				if (runner != null && !runner.isEmpty()) runnerByPhase.put(Phase.fromWireName(name), runner);
			} catch (IllegalArgumentException e) {
				warn.accept("Ignoring the runner of unknown phase " + name);
			}
		});
	}

	/** @param bundle the bundle read from the wire, or null */
	public void applyPhaseConfigBundle(PhaseConfigBundle bundle) {
		phaseConfigBundle = bundle == null ? PhaseConfigBundle.EMPTY : bundle;
	}

	/**
	 * Copies this selection onto another.
	 *
	 * @param other the target
	 */
	public void applyTo(PhaseRunnerConfig other) {
		other.setRunnerName(runnerName);
		other.setDefaultRunner(defaultRunner);
		other.runnerByPhase.clear();
		other.runnerByPhase.putAll(runnerByPhase);
		other.publish(RUNNERS_KEY, other.runnersWire());
		other.setPhaseConfigBundle(phaseConfigBundle);
	}

	private String runnersWire() {
		if (runnerByPhase.isEmpty()) return null;
		Map<String, String> byName = new LinkedHashMap<>();
		runnerByPhase.forEach((p, r) -> byName.put(p.wireName(), r));
		return JsonFieldExtractor.toJsonObject(byName);
	}

	@Override
	protected void writeWireProperties(BiConsumer<String, String> sink) {
		sink.accept(RUNNER_KEY, runnerName);
		sink.accept(DEFAULT_RUNNER_KEY, defaultRunner);
		sink.accept(RUNNERS_KEY, runnersWire());
		sink.accept(BUNDLE_KEY, phaseConfigBundle.isEmpty() ? null : phaseConfigBundle.toWire());
	}

	/**
	 * @param key a wire key
	 * @param value its value
	 * @return whether the key belongs to this group
	 */
	boolean applySetting(String key, String value) {
		switch (key) {
			case RUNNER_KEY -> applyLegacyRunner(value);
			case DEFAULT_RUNNER_KEY -> applyDefaultRunner(value);
			case RUNNERS_KEY -> applyRunnerMap(value, msg -> { });
			case BUNDLE_KEY -> applyPhaseConfigBundle(PhaseConfigBundle.fromWire(value));
			default -> { return false; }
		}
		return true;
	}
}
