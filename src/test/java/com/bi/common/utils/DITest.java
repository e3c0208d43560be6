/*
 * Checks that DI's getInstance hands out one shared instance per class, the same one that @Inject
 * fields receive. It also checks that configureClassForInterface makes an interface resolve to the
 * configured class.
 */
package com.bi.common.utils;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.inject.Inject;

import org.junit.jupiter.api.Test;

class DITest {

    public static class SharedService {
    }

    public static class ServiceUser {
        @Inject
        SharedService sharedService;
    }

    public interface Greeter {
    }

    public static class GreeterImpl implements Greeter {
    }

    public static class GreeterUser {
        @Inject
        Greeter greeter;
    }

    @Test
    void getInstanceAndInjectShareOneInstance() {
        final ServiceUser user = DI.getInstance(ServiceUser.class);

        assertNotNull(user.sharedService);
        // The same object as the injected field, so getInstance and injection share a single
        // instance.
        assertSame(user.sharedService, DI.getInstance(SharedService.class));
        assertSame(user, DI.getInstance(ServiceUser.class));
    }

    @Test
    void configuredInterfaceResolvesToItsImplementation() {
        // The implementation class comes first and the interface second.
        DI.configureClassForInterface(GreeterImpl.class, Greeter.class);

        final Greeter greeter = DI.getInstance(Greeter.class);

        assertInstanceOf(GreeterImpl.class, greeter);
        assertSame(greeter, DI.getInstance(Greeter.class));
        // A field typed with the interface gets the very instance that is registered for Greeter.
        assertSame(greeter, DI.getInstance(GreeterUser.class).greeter);
    }
}
