package com.bi.common.utils;

/**
 * Text helpers for file names and sizes. Not final: ComandStringUtils extends it.
 */
public class StringUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
    private static final long UNIT_STEP = 1024;

    /**
     * Size in the largest unit (1 KB = 1024 B) that keeps the number at least 1, rounded to a
     * whole number: "0 B", "512 B", "1 KB", "12 MB", "2 GB". Whole numbers keep the table sorting
     * by digits correct within one unit.
     */
    public static String formatFileSize(final long bytes) {
        // Negative sizes also take this branch, e.g. "-5 B".
        if (bytes < UNIT_STEP) {
            return bytes + " " + UNITS[0];
        }
        int unit = 0;
        double value = bytes;
        // Rounds before comparing, so 1,048,500 bytes (1023.9 KB) shows "1 MB" instead of "1024
        // KB". At "EB" it stops dividing.
        while (unit < UNITS.length - 1 && Math.round(value) >= UNIT_STEP) {
            value /= UNIT_STEP;
            unit++;
        }
        return Math.round(value) + " " + UNITS[unit];
    }

    /**
     * The part after the last '/', without query or fragment, e.g. "http://h/a/b.bin?x=1" gives
     * "b.bin".
     */
    public static String extractFileName(final String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        final int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        final int fragment = path.indexOf('#');
        if (fragment >= 0) {
            path = path.substring(0, fragment);
        }
        // A URL ending in '/' gives an empty string; text without '/' is returned whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * "name (size)" of at most maxLength characters: a longer name is shortened in the middle
     * with ellipsis so its start and end (e.g. a part number) stay visible.
     */
    public static String getDisplayName(final String fileName, final long size, final int maxLength, final String ellipsis) {
        final String name = fileName == null ? "" : fileName;
        final String suffix = " (" + formatFileSize(size) + ")";
        if (name.length() + suffix.length() <= maxLength) {
            return name + suffix;
        }
        // Characters of the name that fit. Example: "abcdefghij" with " (512 B)", maxLength 15 and
        // "..." gives keep 4, so "ab...ij (512 B)".
        final int keep = maxLength - suffix.length() - ellipsis.length();
        // ellipsis must not be null. With fewer than two characters there is no room for both a
        // head and a tail.
        if (keep < 2) {
            // not even a short name fits next to the size: cut the whole text
            final String text = name + suffix;
            final int cut = Math.max(0, maxLength - ellipsis.length());
            return text.substring(0, Math.min(cut, text.length())) + ellipsis;
        }
        // For an odd keep the head gets the extra character.
        final int head = (keep + 1) / 2;
        final int tail = keep - head;
        return name.substring(0, head) + ellipsis + name.substring(name.length() - tail) + suffix;
    }
}
