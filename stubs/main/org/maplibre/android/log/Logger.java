// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.log;

public final class Logger {
    private static LoggerDefinition definition;

    private Logger() {}

    public static void setLoggerDefinition(LoggerDefinition loggerDefinition) {
        definition = loggerDefinition;
    }

    /** The map reports its own events through the installed definition. */
    public static void i(String tag, String msg) {
        if (definition != null) definition.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (definition != null) definition.e(tag, msg, tr);
    }
}
