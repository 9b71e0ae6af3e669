package io.flowtree.jobs.agent;

import java.util.Map;

/**
 * Interface for configuration classes that hold per-phase agent configuration.
 *
 * <p>Unifies the per-phase runner fields ({@code defaultRunner},
 * {@code runners}) with the per-phase generation-parameter fields
 * ({@code defaultPhaseConfig}, {@code phaseConfigs}) under one roof.</p>
 *
 * <p>The legacy {@code defaultRunner} / {@code runners} fields are preserved
 * for backward compatibility. The default
 * {@link #toPhaseConfigBundle()} method converts these, together with the
 * newer fields, into a {@link PhaseConfigBundle}, so callers can
 * read per-phase configs in one place.</p>
 */
public interface PhaseConfigContainer {

	/** Returns the default runner name (legacy {@code defaultRunner} field). */
	String getDefaultRunner();

	/** Sets the default runner name. */
	void setDefaultRunner(String defaultRunner);

	/** Returns the per-phase runner map (legacy {@code runners} field). */
	Map<String, String> getRunners();

	/** Sets the per-phase runner map. */
	void setRunners(Map<String, String> runners);

	/** Returns the default {@link PhaseConfig}. */
	PhaseConfig getDefaultPhaseConfig();

	/** Sets the default {@link PhaseConfig}. */
    void setDefaultPhaseConfig(PhaseConfig defaultPhaseConfig);

	/** Returns the per-phase config map keyed by phase wire name. */
	Map<String, PhaseConfig> getPhaseConfigs();

	/** Sets the per-phase config map. */
	void setPhaseConfigs(Map<String, PhaseConfig> phaseConfigs);

	/**
	 * Build a {@link PhaseConfigBundle} projecting the legacy
	 * {@code defaultRunner} / {@code runners} fields together with the
	 * new {@code defaultPhaseConfig} / {@code phaseConfigs} fields.
	 * Non-empty new fields overlay on top of the legacy projection;
	 * entries whose key is not a known phase wire name are skipped.
	 */
	default PhaseConfigBundle toPhaseConfigBundle() {
		// The legacy projection is the base layer, and the newer fields are overlaid on it so they
		// win wherever they are set.
		PhaseConfigBundle bundle =
			PhaseConfigBundle.fromLegacyRunners(getDefaultRunner(), getRunners());
		PhaseConfig newDefault = getDefaultPhaseConfig();
		// A null or empty default is skipped so it cannot replace the legacy default.
		if (newDefault != null && !newDefault.isEmpty()) {
			bundle = bundle.withDefault(newDefault.overlayOn(bundle.defaultPhaseConfig()));
		}
		Map<String, PhaseConfig> newPhaseConfigs = getPhaseConfigs();
		if (newPhaseConfigs != null) {
			for (Map.Entry<String, PhaseConfig> e : newPhaseConfigs.entrySet()) {
				// Null or empty entries leave any legacy runner for that phase in place.
				if (e.getValue() == null || e.getValue().isEmpty()) continue;
				Phase phase;
				// An unknown wire name drops only that entry instead of failing the whole bundle.
				try { phase = Phase.fromWireName(e.getKey()); }
				catch (IllegalArgumentException ex) { continue; }
				PhaseConfig existing = bundle.phaseConfigs().get(phase);
				// A phase with no legacy entry takes the new config as is.
				bundle = bundle.withPhase(phase, existing == null ? e.getValue() : e.getValue().overlayOn(existing));
			}
		}
		return bundle;
	}

	/**
	 * Migrate the legacy {@code defaultRunner} / {@code runners} values
	 * into the unified {@code defaultPhaseConfig} / {@code phaseConfigs}
	 * fields, then clear the legacy fields.
	 */
	default void migrateLegacyConfigToPhaseConfig() {
		PhaseConfigBundle migrated = toPhaseConfigBundle();
		migrated.applyTo(this);
		// The legacy fields are cleared only after applyTo, because the bundle was built from
		// them.
		setDefaultRunner(null);
		setRunners(null);
	}
}
