package com.bi.downloadmanager.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Resource-bundle texts with {0}, {1}, ... placeholders.
 */
public final class Messages {

    private Messages() {
    }

    /**
     * The text of key formatted with params by {@link MessageFormat}; without params the text is
     * returned as it is (MessageFormat would drop single quotes).
     */
    public static String getString(final ResourceBundle bundle, final String key, final Object... params) {
        // A missing key throws MissingResourceException.
        final String text = bundle.getString(key);
        // A null array reaches here only when a caller passes null explicitly.
        if (params == null || params.length == 0) {
            return text;
        }
        return MessageFormat.format(text, params);
    }
}
