package com.bi.common.settings.xml;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Proxy part of the settings file (element names = field names). An inactive proxy stands for a
 * direct connection.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SettingsProxy {

    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";
    /** Used for an active proxy without port, as the settings view does for an empty port field. */
    private static final int DEFAULT_PORT = 80;

    /**
     * Defaults to false, so a file without the active element reads as a direct connection. A null
     * value is treated as inactive too.
     */
    public Boolean active = false;
    /** Host name or address; may carry an http:// prefix. */
    public String address;
    /** null when unknown. */
    public Integer port;

    public SettingsProxy() {
    }

    /**
     * DIRECT gives an inactive proxy with an empty address and no port; any other proxy gives an
     * active one with its host and port.
     */
    public static SettingsProxy forProxy(final Proxy proxy) {
        final SettingsProxy settingsProxy = new SettingsProxy();
        final SocketAddress socketAddress = proxy.address();
        // A proxy whose address is not an InetSocketAddress is stored as direct, since no host and
        // port can be taken from it.
        if (proxy.type() == Proxy.Type.DIRECT || !(socketAddress instanceof InetSocketAddress)) {
            settingsProxy.active = false;
            settingsProxy.address = "";
            settingsProxy.port = null;
        } else {
            final InetSocketAddress inetAddress = (InetSocketAddress) socketAddress;
            settingsProxy.active = true;
            // getHostString returns the host as given and does not start a reverse lookup.
            settingsProxy.address = inetAddress.getHostString();
            settingsProxy.port = inetAddress.getPort();
        }
        return settingsProxy;
    }

    /**
     * An active proxy becomes an HTTP proxy on the address without its http:// or https:// prefix
     * (left unresolved, port 80 when none is set); an inactive one becomes {@link Proxy#NO_PROXY}.
     */
    public Proxy toJavaProxy() {
        if (!Boolean.TRUE.equals(active)) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(hostWithoutScheme(), port == null ? DEFAULT_PORT : port));
    }

    private String hostWithoutScheme() {
        final String host = address == null ? "" : address.trim();
        final String lowerCase = host.toLowerCase(Locale.ROOT);
        // The prefix is matched case-insensitively but cut from the original text, so the host
        // keeps its case.
        if (lowerCase.startsWith(HTTP_SCHEME)) {
            return host.substring(HTTP_SCHEME.length());
        }
        if (lowerCase.startsWith(HTTPS_SCHEME)) {
            return host.substring(HTTPS_SCHEME.length());
        }
        return host;
    }

    @Override
    public String toString() {
        return "SettingsProxy{active=" + active + ", address=" + address + ", port=" + port + "}";
    }
}
