package ch.tachyon.tunnel.plugin.opt.spec;

/**
 * Indicates a plugin performance, in terms that can be used for computations.
 * The greater the better.
 */
public enum PerformanceType {
    /**
     * Declaration order sets the ordinal, so any new constant must be placed by rank because
     * higher means better.
     */
    ZERO,
    NOT_SPECIFIED,
    NOT_APPLICABLE,
    VERY_BAD,
    BAD,
    MEDIUM,
    GOOD,
    VERY_GOOD,
}
