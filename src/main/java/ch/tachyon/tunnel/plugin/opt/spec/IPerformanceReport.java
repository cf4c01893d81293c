package ch.tachyon.tunnel.plugin.opt.spec;

/**
 * Plugins may implement this interface
 * to report their performance in terms
 * of speed, quality and latency (good or bad).
 * The specified values are indicators for
 * the compression algorithms.
 */
public interface IPerformanceReport {
    /**
     * Each getter reports one axis of the plugin's performance as a PerformanceType level.
     */
    PerformanceType getSpeedPerf();
    PerformanceType getQualityPerf();
    PerformanceType getLatencyPerf();
}
