package io.repro.android;

/**
 * Reports a state the SDK should never be in.
 */
public class ErrorReporter {

    public static void report(String message) {
        Log2.logError("internal error: " + message, null);
    }
}
