package com.bi.common.system;

/**
 * Values the application starts with. Only the root context (server URL) is set by the
 * application; session id and locale are not supplied by anything and stay null, which keeps the
 * current session and the default locale.
 */
public class StartParameters {

    /**
     * The server URL; null until set.
     */
    private String rootContext;

    public String getRootContext() {
        return rootContext;
    }

    public void setRootContext(final String rootContext) {
        this.rootContext = rootContext;
    }

    /** Always null: no start parameter supplies a session id. */
    public String getSessionID() {
        return null;
    }

    /** Always null: no start parameter supplies a locale (format would be ll_CC). */
    public String getLocale() {
        return null;
    }
}
