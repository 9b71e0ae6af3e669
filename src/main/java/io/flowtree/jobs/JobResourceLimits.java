/*
 * Holds a job's four resource caps and moves them three ways: each setter stores a value and
 * immediately publishes it to the property sink, writeWireProperties writes all four at once, and
 * applySetting parses one key at a time back into the fields. applyTo then pushes the stored caps
 * onto a CodingAgentJob and its restart governor. Turn and budget always have a value. The
 * wall-clock and inactivity caps may be null, meaning unset. applySetting assigns fields directly
 * without publishing, so reading settings back never echoes them into the sink.
 */
package io.flowtree.jobs;

import java.time.Duration;
import java.util.function.BiConsumer;

/**
 * The resource caps a {@link GitManagedJob job} enforces on the agent
 * process: the turn and budget limits, and the governor's
 * wall-clock/inactivity caps. This holder owns the four fields (plus their
 * defaults) and their serialization, deserialization, and
 * {@link CodingAgentJob} application.
 *
 * <p>The four settings are written through {@link #writeWireProperties} and
 * read back through {@link #applySetting}. {@link #publish} additionally
 * mirrors every setter change into the job's configuration the moment it is
 * made. The getters/setters and default constants are the job's
 * per-setting API.
 *
 * <p>The maxTurns/maxBudget setters do not validate; any value, including
 * <code>0</code>, is stored and published as given.
 */
class JobResourceLimits extends WireConfig {
    /**
     * These four keys are shared by publish, writeWireProperties and applySetting, so a key
     * renamed in one place alone would stop the written values from being read back.
     */
    private static final String MAX_TURNS_KEY = "maxTurns";
    private static final String MAX_BUDGET_KEY = "maxBudget";
    private static final String MAX_WALL_CLOCK_HOURS_KEY = "maxWallClockHours";
    private static final String INACTIVITY_TIMEOUT_SECONDS_KEY = "inactivityTimeoutSeconds";

    /** Default turn limit. */
    static final int DEFAULT_MAX_TURNS = 50;

    /** Default cost ceiling in USD. */
    static final double DEFAULT_MAX_BUDGET_USD = 10.0;

    /** Maximum number of agent turns. */
    private int maxTurns = DEFAULT_MAX_TURNS;

    /** Maximum budget in USD. */
    private double maxBudgetUsd = DEFAULT_MAX_BUDGET_USD;

    /** Wall-clock runtime cap in hours on the governor, or null (disabled). */
    private Integer maxWallClockHours;

    /** Inactivity timeout in seconds on the governor, or null (disabled). */
    private Integer inactivityTimeoutSeconds;

    /**
     * Creates a resource caps holder.
     *
     * @param propertySink receiver for every setting change
     */
    JobResourceLimits(BiConsumer<String, String> propertySink) {
        super(propertySink);
    }

    /**
     * Returns the turn limit.
     *
     * @return the maximum number of agent turns
     */
    int getMaxTurns() {
        return maxTurns;
    }

    /**
     * Sets the turn limit, overriding the default of {@value #DEFAULT_MAX_TURNS}.
     * Intentionally unvalidated.
     *
     * @param maxTurns maximum number of agent turns
     */
    void setMaxTurns(int maxTurns) {
        this.maxTurns = maxTurns;
        // The sink always receives the decimal text of whatever was stored; for example,
        // setMaxTurns(0) publishes "0".
        publish(MAX_TURNS_KEY, String.valueOf(maxTurns));
    }

    /**
     * Returns the budget cap in USD.
     *
     * @return the maximum budget in USD
     */
    double getMaxBudgetUsd() {
        return maxBudgetUsd;
    }

    /**
     * Sets the budget cap in USD, overriding the default of {@value #DEFAULT_MAX_BUDGET_USD}.
     * Intentionally unvalidated.
     *
     * @param maxBudgetUsd maximum budget in USD
     */
    void setMaxBudgetUsd(double maxBudgetUsd) {
        this.maxBudgetUsd = maxBudgetUsd;
        publish(MAX_BUDGET_KEY, String.valueOf(maxBudgetUsd));
    }

    /**
     * Returns the wall-clock runtime cap in hours, or null when unlimited.
     * This cap is applied to the job's restart governor.
     *
     * @return the wall-clock cap in hours, or null
     */
    Integer getMaxWallClockHours() {
        return maxWallClockHours;
    }

    /**
     * Sets the wall-clock runtime cap in hours, or clears it with null.
     *
     * @param maxWallClockHours cap in hours, or null for unlimited
     */
    void setMaxWallClockHours(Integer maxWallClockHours) {
        this.maxWallClockHours = maxWallClockHours;
        // A cleared cap is published as an empty string rather than null, and applySetting reads
        // an empty string back as null.
        publish(MAX_WALL_CLOCK_HOURS_KEY,
                maxWallClockHours == null ? "" : String.valueOf(maxWallClockHours));
    }

    /**
     * Returns the inactivity timeout in seconds, or null when disabled.
     * This timeout is applied to the job's restart governor.
     *
     * @return the timeout in seconds, or null
     */
    Integer getInactivityTimeoutSeconds() {
        return inactivityTimeoutSeconds;
    }

    /**
     * Sets the inactivity timeout in seconds, or clears it with null.
     *
     * @param inactivityTimeoutSeconds timeout in seconds, or null to disable
     * @throws IllegalArgumentException when the value is non-null and not positive
     */
    void setInactivityTimeoutSeconds(Integer inactivityTimeoutSeconds) {
        // The check runs before assignment, so a rejected value such as 0 or -5 leaves both the
        // field and the sink unchanged.
        if (inactivityTimeoutSeconds != null && inactivityTimeoutSeconds <= 0) {
            throw new IllegalArgumentException(
                    "inactivityTimeoutSeconds must be positive, got: "
                            + inactivityTimeoutSeconds);
        }
        this.inactivityTimeoutSeconds = inactivityTimeoutSeconds;
        // Unlike the wall-clock cap, a cleared timeout is published as a null value rather than an
        // empty string.
        publish(INACTIVITY_TIMEOUT_SECONDS_KEY,
                inactivityTimeoutSeconds == null ? null
                        : String.valueOf(inactivityTimeoutSeconds));
    }

    /**
     * Applies the resource caps to the job, setting the job's own max-turns
     * and budget and replacing the governor's wall-clock / inactivity caps.
     * Null wall-clock/timeout fields leave the governor untouched.
     *
     * @param job the job to apply the caps to
     */
    void applyTo(CodingAgentJob job) {
        job.setMaxTurns(maxTurns);
        job.setMaxBudgetUsd(maxBudgetUsd);
        // A null cap skips the governor call entirely, so any cap already on the governor stays. A
        // value of 2 becomes a two-hour Duration.
        if (maxWallClockHours != null) {
            job.restartGovernor().setMaxWallClock(
                    Duration.ofHours(maxWallClockHours));
        }
        if (inactivityTimeoutSeconds != null) {
            job.restartGovernor().setInactivityTimeout(
                    Duration.ofSeconds(inactivityTimeoutSeconds));
        }
    }

    // ---- Serialization ----

    @Override
    protected void writeWireProperties(BiConsumer<String, String> sink) {
        // All four keys are written every time, with unset governor caps sent as null values
        // rather than omitted.
        sink.accept(MAX_TURNS_KEY, String.valueOf(maxTurns));
        sink.accept(MAX_BUDGET_KEY, String.valueOf(maxBudgetUsd));
        sink.accept(MAX_WALL_CLOCK_HOURS_KEY,
                maxWallClockHours == null ? null : String.valueOf(maxWallClockHours));
        sink.accept(INACTIVITY_TIMEOUT_SECONDS_KEY, inactivityTimeoutSeconds == null
                ? null : String.valueOf(inactivityTimeoutSeconds));
    }

    /**
     * Returns true when the key belongs to this holder and false otherwise, so a caller can offer
     * each key to several holders in turn. Malformed numbers for turns, budget or hours throw
     * NumberFormatException from the standard parsers.
     */
    boolean applySetting(String key, String value) {
        switch (key) {
            case MAX_TURNS_KEY:
                maxTurns = Integer.parseInt(value);
                return true;
            case MAX_BUDGET_KEY:
                maxBudgetUsd = Double.parseDouble(value);
                return true;
            case MAX_WALL_CLOCK_HOURS_KEY:
                // Null or empty means unset; any other text must parse as an int, so "3" gives 3.
                maxWallClockHours = (value == null || value.isEmpty())
                        ? null : Integer.parseInt(value);
                return true;
            case INACTIVITY_TIMEOUT_SECONDS_KEY: {
                // Any result of 0 or less, including the default 0, is stored as null. This keeps
                // the setter's positive-only rule without throwing.
                int seconds = parsePositiveOrDefault(value, 0);
                inactivityTimeoutSeconds = seconds > 0 ? seconds : null;
                return true;
            }
            // An unknown key changes no field.
            default:
                return false;
        }
    }
}
