package com.bi.common.settings.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.junit.jupiter.api.Test;

class SettingsProxyTest {

    @Test
    void activeProxyWithHttpSchemeBecomesHttpProxyOnTheHost() {
        final SettingsProxy settings = new SettingsProxy();
        settings.active = true;
        settings.address = "http://proxy.example";
        settings.port = 3128;

        final Proxy proxy = settings.toJavaProxy();

        assertEquals(Proxy.Type.HTTP, proxy.type());
        final InetSocketAddress address = (InetSocketAddress) proxy.address();
        // The scheme is stripped: the socket address holds only the host name and port 3128.
        assertEquals("proxy.example", address.getHostString());
        assertEquals(3128, address.getPort());

        final SettingsProxy back = SettingsProxy.forProxy(proxy);
        assertTrue(back.active);
        assertEquals("proxy.example", back.address);
        assertEquals(3128, back.port);
    }

    @Test
    void directConnectionIsAnInactiveProxy() {
        final SettingsProxy settings = SettingsProxy.forProxy(Proxy.NO_PROXY);

        assertFalse(settings.active);
        assertEquals("", settings.address);
        // An inactive setting has an empty address and a null port, and converting it gives the
        // NO_PROXY instance itself.
        assertNull(settings.port);
        assertSame(Proxy.NO_PROXY, settings.toJavaProxy());
    }
}
