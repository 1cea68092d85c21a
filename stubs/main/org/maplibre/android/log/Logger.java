// Stand-in for the MapLibre Android SDK, whose renderer is native code that cannot run here:
// it keeps the map's real state (style, sources, layers, images, camera) and draws nothing.
package org.maplibre.android.log;

public final class Logger {
    private static LoggerDefinition definition;

    private Logger() {}

    public static void setLoggerDefinition(LoggerDefinition loggerDefinition) {
        // The definition is stored, but nothing here logs through it, unlike the real Logger,
        // whose static methods forward to it.
        definition = loggerDefinition;
    }
}
