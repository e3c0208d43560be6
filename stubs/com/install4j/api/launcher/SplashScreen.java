package com.install4j.api.launcher;

/**
 * Stand-in for the install4j launcher API, which no public registry serves. Outside an install4j
 * launcher there is no splash screen to talk to, so hide() always reports a ConnectionException,
 * as the launcher API does when it can't reach one.
 */
public class SplashScreen {

    private SplashScreen() {
    }

    public static void hide() throws ConnectionException {
        throw new ConnectionException("no installer splash screen available");
    }

    public static class ConnectionException extends Exception {

        public ConnectionException(final String message) {
            super(message);
        }
    }
}
