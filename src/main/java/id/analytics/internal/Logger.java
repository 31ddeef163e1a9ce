package id.analytics.internal;

import android.util.Log;

/**
 * Abstracts Android SDK standard {@code Log} class.
 *
 * Supports logging unimplemented methods and parameters.
 *
 */
public final class Logger {

    /// Format to log, first argument is a tag
    private static final String CLASS_FORMAT = "iD Analytics: {%s}";

    /// Method annotation to log: method name, line number
    private static final String METHOD_FORMAT = "%s(%d): ";

    /// Fallback logging attributes
    private static final String[] DEFAULT_ATTRIBUTES = new String[]{"Unknown", "Unknown"};

    /// Debug messages flag
    private static final boolean IS_ENABLED = false;

    /**
     * Always returns the same fallback pair, so every tag and method name logs as "Unknown".
     */
    static String[] getLoggingAttributes() {
        return DEFAULT_ATTRIBUTES;
    }

    /**
     * String format that skips formatting when no arguments are given
     *
     * @param string format string
     * @param objects list of objects to format with
     * @return formatted string
     */
    static String format(String string, Object... objects) {
        // With no arguments the string is returned unformatted, so a message such as "100%" is not
        // parsed as a format pattern.
        if (objects == null || objects.length == 0) {
            return string;
        }

        return String.format(string, objects);
    }

    /**
     * @return value of the {@code IS_ENABLED} flag
     */
    static boolean isEnabled() {
        // A compile-time false, so every output method below does nothing.
        return IS_ENABLED;
    }

    /**
     * Debug output
     *
     * @param string pattern
     * @param objects extra values
     */
    public static void d(String string, Object... objects) {
        if (Logger.isEnabled()) {
            String[] data = getLoggingAttributes();
            Log.d(String.format(CLASS_FORMAT, data[0]), String.format(METHOD_FORMAT, data[1], data[2]) + format(string, objects));
        }
    }

    /**
     * Information output
     *
     * @param string pattern
     * @param objects extra values
     */
    public static void i(String string, Object... objects) {
        if (Logger.isEnabled()) {
            String[] data = getLoggingAttributes();
            Log.i(String.format(CLASS_FORMAT, data[0]), String.format(METHOD_FORMAT, data[1], data[2]) + format(string, objects));
        }
    }

    /**
     * Warning output
     *
     * @param string pattern
     * @param objects extra values
     */
    public static void w(String string, Object... objects) {
        if (Logger.isEnabled()) {
            String[] data = getLoggingAttributes();
            Log.w(String.format(CLASS_FORMAT, data[0]), String.format(METHOD_FORMAT, data[1], data[2]) + format(string, objects));
        }
    }

    /**
     * Error output
     *
     * @param string pattern
     * @param objects extra values
     */
    public static void e(String string, Object... objects) {
        if (Logger.isEnabled()) {
            String[] data = getLoggingAttributes();
            Log.e(String.format(CLASS_FORMAT, data[0]), String.format(METHOD_FORMAT, data[1], data[2]) + format(string, objects));
        }
    }

    /**
     * Warns that the call of method is unimplemented
     */
    public static void unimplemented(Object... objects) {
        if (Logger.isEnabled()) {
            String[] data = getLoggingAttributes();
            Log.w(String.format(CLASS_FORMAT, data[0]), String.format(METHOD_FORMAT, data[1], data[2]) + "Unimplemented");
        }
    }

    /**
     * Warns that the call of method with possibly impactful parameters occurs
     * Parameters must be name/value pairs
     */
    public static void parameters(Object... objects) {
        // Fewer than two objects cannot form a name/value pair. This returns before the enabled
        // check.
        if (objects == null || objects.length <= 1) {
            return;
        }

        if (Logger.isEnabled()) {
            StringBuilder string = new StringBuilder();

            // The length - 1 bound keeps i + 1 in range. An odd trailing element is ignored, e.g.
            // with 5 objects, pairs 0-1 and 2-3 are logged and element 4 is dropped. Pairs whose
            // name is not a String are skipped.
            for (int i = 0, length = objects.length - 1; i < length; i += 2) {
                if (objects[i] instanceof String) {
                    string.append(" ").append(objects[i]).append(": ").append(objects[i + 1]);
                }
            }

            String[] data = getLoggingAttributes();
            Log.w(String.format(CLASS_FORMAT, data[0]), String.format(METHOD_FORMAT, data[1], data[2]) + string);
        }
    }


    /**
     * Especially prints an {@link Exception}
     *
     * @param e exception to log
     */
    public static void e(Exception e) {
        if (Logger.isEnabled()) {
            String[] data = getLoggingAttributes();
            // The %s argument renders the exception through its toString().
            Log.e(String.format(CLASS_FORMAT, data[0]), String.format(METHOD_FORMAT, data[1], data[2]) + format("Details: %s", e));

            // The stack trace goes to standard error in addition to the log line.
            e.printStackTrace();
        }
    }

}
