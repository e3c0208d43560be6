/*
 * Closes any object that has a public no-argument close method, using reflection, and logs a
 * warning instead of throwing when it fails.
 */
package com.bi.downloadmanager.utils;

import java.lang.reflect.Method;

import org.apache.logging.log4j.Logger;

public interface ExceptionHelper {

    static void closeWithoutException(Object closable, Logger logger) {
        try {
            if (closable == null) {
                return;
            }
            Method method = closable.getClass().getMethod("close");
            if (method == null) {
                return;
            }
            method.invoke(closable);
        } catch (Exception e) {
            logger.warn("Error while closing", e);
        }
    }
}
