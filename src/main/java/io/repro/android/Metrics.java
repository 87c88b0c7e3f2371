/*
 * Turns each fetch figure into one debug log line of the form "Metrics: name = value" through the
 * private record method. Each public recorder passes its own fixed name with its argument, and
 * enum values print as their constant names.
 */
package io.repro.android;

/**
 * Records the figures of the in-app message fetches. Each figure is logged; nothing is uploaded.
 */
public class Metrics {

    public enum FetchOutcome {
        FailedBeforeDownload,
        Cached,
        DownloadSuccess,
        DownloadFailure
    }

    public enum FetchEvent {
        OK,
        Failed,
        Timeout,
        Cancelled
    }

    private static void record(String name, Object value) {
        Logger.logDebug("Metrics: " + name + " = " + value);
    }

    public static void recordTimeout(String messageId) {
        record("timeout", messageId);
    }

    public static void recordCacheSize(int size) {
        record("cache size", size);
    }

    public static void recordDecideTime(long millis) {
        record("decide time", millis);
    }

    public static void recordOutcome(FetchOutcome outcome) {
        record("outcome", outcome);
    }

    public static void recordEvent(FetchEvent event) {
        record("event", event);
    }

    public static void recordDownloadTime(long millis) {
        record("download time", millis);
    }

    /**
     * A retry has no figure of its own, so each one logs the constant 1 and retries are counted by
     * their lines.
     */
    public static void recordRetry() {
        record("retry", 1);
    }
}
