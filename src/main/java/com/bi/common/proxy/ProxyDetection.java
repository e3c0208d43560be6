package com.bi.common.proxy;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tests connections through a proxy and looks up the operating system's proxy. Both calls block,
 * so they belong on worker threads.
 */
public class ProxyDetection {

    private static final Logger logger = LogManager.getLogger(ProxyDetection.class);
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * Sends a GET to url through proxy; successful when the answer is 2xx.
     */
    public ProxyCheckResult testConnection(final String url, final Proxy proxy) {
        HttpURLConnection connection = null;
        boolean successful = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final int status = connection.getResponseCode();
            successful = status >= 200 && status < 300;
            logger.debug("test connection to {} via {} answered {}", url, proxy, status);
        } catch (final Exception e) {
            logger.debug("test connection to {} via {} failed: {}", url, proxy, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new ProxyCheckResult(proxy, successful);
    }

    /**
     * Asks the default ProxySelector with system proxies switched on for url.
     *
     * @return the first proxy that is not DIRECT, empty when there is none
     */
    public Optional<Proxy> lookupSystemProxy(final String url) {
        try {
            // This changes a JVM-wide property. It must be set before the default selector first
            // reads it; later changes may have no effect.
            System.setProperty("java.net.useSystemProxies", "true");
            final ProxySelector selector = ProxySelector.getDefault();
            if (selector == null) {
                return Optional.empty();
            }
            // A URL without a scheme or with bad syntax throws, which ends in an empty result
            // below.
            final List<Proxy> proxies = selector.select(new URI(url));
            logger.debug("system proxies for {}: {}", url, proxies);
            // DIRECT entries are skipped, so a selector offering only DIRECT yields empty.
            return proxies.stream().filter(proxy -> proxy.type() != Proxy.Type.DIRECT).findFirst();
        } catch (final Exception e) {
            logger.debug("system proxy lookup for {} failed: {}", url, e.toString());
            return Optional.empty();
        }
    }
}
