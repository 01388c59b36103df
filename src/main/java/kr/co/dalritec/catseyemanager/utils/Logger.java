/*
 * Logging entry points with empty bodies, so every message is discarded.
 */
package kr.co.dalritec.catseyemanager.utils;

// Logging calls are no-ops.
public class Logger {
    public static void logError(String message) {
    }

    public static void logWarning(String message) {
    }

    public static void logDebug(String message) {
    }
}
