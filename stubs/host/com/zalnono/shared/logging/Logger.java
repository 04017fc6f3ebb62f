/*
 * Stand-in for the host application's framework, which is not part of this project: only the
 * members that the connector calls or overrides.
 */
package com.zalnono.shared.logging;

/**
 * Writes every message to standard error.
 */
public final class Logger {

    private Logger() {
    }

    public static void trace(String msg) {
        log("TRACE", msg, null);
    }

    public static void debug(String msg) {
        log("DEBUG", msg, null);
    }

    public static void debug(String msg, Throwable t) {
        log("DEBUG", msg, t);
    }

    public static void warn(String msg) {
        log("WARN", msg, null);
    }

    public static void error(String msg) {
        log("ERROR", msg, null);
    }

    public static void error(String msg, Throwable t) {
        log("ERROR", msg, t);
    }

    public static void error(Throwable t) {
        log("ERROR", String.valueOf(t), null);
    }

    private static void log(String level, String msg, Throwable t) {
        System.err.println(level + " " + msg + (t == null ? "" : " (" + t + ")"));
    }
}
