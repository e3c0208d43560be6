package com.bi.common.utils;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Operating-system helpers. Writes no log: used before the logging is configured.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /**
     * The per-user application-data folder: %APPDATA% on Windows, ~/Library/Application Support on
     * macOS, otherwise $XDG_DATA_HOME or ~/.local/share. Nothing is created.
     *
     * @throws IOException when neither the variable nor the user's home folder is known
     */
    public static String getAppDataPath() throws IOException {
        // The empty default sends a missing os.name to the XDG branch. Locale.ROOT keeps the
        // lower-casing independent of the default locale, so the "windows" and "mac" prefixes
        // still match.
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        final String home = System.getProperty("user.home");
        if (os.startsWith("windows")) {
            final String appData = System.getenv("APPDATA");
            if (isSet(appData)) {
                return appData;
            }
            return Paths.get(requireHome(home), "AppData", "Roaming").toString();
        }
        if (os.startsWith("mac")) {
            return Paths.get(requireHome(home), "Library", "Application Support").toString();
        }
        final String dataHome = System.getenv("XDG_DATA_HOME");
        // A relative XDG_DATA_HOME is ignored, and the code falls back to ~/.local/share under the
        // home folder.
        if (isSet(dataHome) && Paths.get(dataHome).isAbsolute()) {
            return dataHome;
        }
        return Paths.get(requireHome(home), ".local", "share").toString();
    }

    private static String requireHome(final String home) throws IOException {
        if (!isSet(home)) {
            throw new IOException("no user home folder to derive the application-data folder from");
        }
        return home;
    }

    private static boolean isSet(final String value) {
        // A value of only whitespace counts as unset, just like null.
        return value != null && !value.trim().isEmpty();
    }
}
