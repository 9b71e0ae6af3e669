package io.flowtree.jobs;

/**
 * The decision reached when a falsification gate is evaluated.
 */
public enum FalsificationVerdict {

    /** No control was violated. */
    CONFIRMED,

    /** A control was violated. */
    REFUTED,

    /** The falsification run failed or could not be decided. */
    UNSETTLED,

    /** No gate was present. */
    NOT_GATED
}
