/*
 * An immutable value: both fields are final and set once in the constructor, so ProxyDetection can
 * return a result from its worker thread without it changing afterwards.
 */
package com.bi.common.proxy;

import java.net.Proxy;

/**
 * Result of a connection test through one proxy.
 */
public class ProxyCheckResult {

    private final Proxy proxy;
    private final boolean connectionSuccessful;

    public ProxyCheckResult(final Proxy proxy, final boolean connectionSuccessful) {
        this.proxy = proxy;
        this.connectionSuccessful = connectionSuccessful;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public boolean isConnectionSuccessful() {
        return connectionSuccessful;
    }
}
