package com.bi.common.utils;

import com.airhacks.afterburner.injection.Injector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Static access to afterburner's {@link Injector}, so objects fetched here are the same ones
 * {@code @Inject} fields receive (one instance per class). Writes no log: it is used before the
 * logging is configured.
 */
public final class DI {

    /** interface -> implementation, filled by configureClassForInterface */
    private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new ConcurrentHashMap<>();

    /**
     * Creates registered interfaces through their implementation and everything else as the
     * default supplier does (public no-arg constructor); afterburner then injects, initialises and
     * caches the object.
     */
    private static final Function<Class<?>, Object> INSTANCE_SUPPLIER = type -> {
        // Matches the exact requested class only. An implementation is registered per interface,
        // not per supertype.
        final Class<?> implementation = IMPLEMENTATIONS.getOrDefault(type, type);
        try {
            // Needs an accessible no-arg constructor; otherwise creation fails with
            // IllegalStateException.
            return implementation.getDeclaredConstructor().newInstance();
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + implementation.getName(), e);
        }
    };

    private DI() {
    }

    /**
     * The shared instance of type, created, injected and initialised on first use.
     */
    public static <T> T getInstance(final Class<T> type) {
        return Injector.instantiateModelOrService(type);
    }

    /**
     * Makes getInstance and {@code @Inject} fields of type iface create impl (once).
     */
    public static <T> void configureClassForInterface(final Class<? extends T> impl, final Class<T> iface) {
        // Must run before the first getInstance or injection of iface, because afterburner caches
        // the instance created then.
        IMPLEMENTATIONS.put(iface, impl);
        // set again each time: Injector.forgetAll resets the supplier
        Injector.setInstanceSupplier(INSTANCE_SUPPLIER);
    }

    /**
     * Registers an existing instance as the shared one for type; it is not injected.
     */
    public static <T> void configureInstanceForClass(final T instance, final Class<T> type) {
        // Same ordering rule: an instance already created for type before this call has already
        // been handed out.
        Injector.setModelOrService(type, instance);
    }
}
