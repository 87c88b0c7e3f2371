package io.repro.android;

/**
 * Reports a state the SDK should never be in.
 */
public class ErrorReporter {

    /**
     * Logs at error level with no throwable; it neither throws nor uploads.
     */
    public static void report(String message) {
        Logger.logError("internal error: " + message, null);
    }
}
