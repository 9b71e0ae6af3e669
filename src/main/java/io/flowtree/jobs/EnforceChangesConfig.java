package io.flowtree.jobs;

import java.util.function.BiConsumer;

/**
 * Groups the {@link CodingAgentJob} fields that configure the enforce-changes
 * rule: whether it is enabled and how many retries it is granted.
 */
class EnforceChangesConfig extends WireConfig {

    /** Wire-setting key for the enable flag. */
    private static final String ENABLED_KEY = "enforceChanges";

    /** Wire-setting key for the retry budget. */
    private static final String MAX_RETRIES_KEY = "maxEnforceRetries";

    /** Whether the enforce-changes rule is active on the run. */
    private boolean enabled;

    /** Maximum number of corrective retries for enforce-changes. */
    private int maxRetries = 5;

    /** Creates a config that does not publish over the wire. */
    EnforceChangesConfig() {
        this(null);
    }

    /**
     * Creates a config that mirrors property changes into the given sink.
     *
     * @param propertySink Callback receiving (key, value) on every change
     */
    EnforceChangesConfig(BiConsumer<String, String> propertySink) {
        super(propertySink);
    }

    /** Returns true if enforce-changes applies to the run. */
    boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables or disables the enforce-changes rule, publishing the change.
     *
     * @param enabled Whether to enforce changes
     */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        publish(ENABLED_KEY, String.valueOf(enabled));
    }

    /** Returns the maximum number of corrective retries granted. */
    int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Sets the maximum number of corrective retries granted to
     * enforce-changes, publishing the change.
     *
     * @param maxRetries Retry budget; must not be negative
     * @throws IllegalArgumentException If {@code maxRetries} is negative
     */
    void setMaxRetries(int maxRetries) {
        // Validation runs before assignment, so a rejected value changes neither the field nor the
        // wire.
        if (maxRetries < 0) {
            throw new IllegalArgumentException(
                    "maxEnforceChangesRetries must not be negative, got: " + maxRetries);
        }
        this.maxRetries = maxRetries;
        publish(MAX_RETRIES_KEY, String.valueOf(maxRetries));
    }

    /**
     * Creates an {@link EnforceChangesRule} configured with this config's
     * retry budget.
     *
     * @return A rule using the configured maximum retries
     */
    EnforceChangesRule createRule() {
        // The rule takes a copy of the budget and counts its own attempts. Later config changes
        // don't reach rules already created.
        return new EnforceChangesRule(maxRetries);
    }

    /**
     * Copies this config's values onto another config, including the enable
     * flag and the retry budget.
     *
     * @param other The config to copy onto
     */
    void applyTo(EnforceChangesConfig other) {
        // Both values go through the setters, so the target publishes them to its own sink. The
        // retry setter cannot throw here, because the setter and applySetting both keep this value
        // at 0 or above.
        other.setEnabled(this.enabled);
        other.setMaxRetries(this.maxRetries);
    }

    /** Emits always-present keys and the optional, default-suppressed {@code maxEnforceRetries}. */
    @Override
    protected void writeWireProperties(BiConsumer<String, String> sink) {
        sink.accept(ENABLED_KEY, String.valueOf(enabled));
        // 5 matches the field initializer and the applySetting default, so a default budget is
        // sent as null and omitted. All three must stay in step.
        sink.accept(MAX_RETRIES_KEY, maxRetries != 5
                ? String.valueOf(maxRetries) : null);
    }

    /** Handles this domain's keys: {@code enforceChanges} → {@code enabled} (boolean), {@code maxEnforceRetries} → {@code maxRetries} (floor 0, default 5). */
    boolean applySetting(String key, String value) {
        switch (key) {
            // Fields are assigned directly rather than through the setters, so incoming settings
            // are not published back to the sink.
            case ENABLED_KEY:    enabled = Boolean.parseBoolean(value); return true;
            case MAX_RETRIES_KEY: maxRetries = parseAtLeastOrDefault(value, 0, 5); return true;
            default:             return false;
        }
    }
}
