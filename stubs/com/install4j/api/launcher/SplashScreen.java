package com.install4j.api.launcher;

/**
 * Stand-in for the install4j launcher API, which no public registry serves. Outside an install4j
 * launcher there is no splash screen to hide, so hide() returns and does nothing.
 */
public class SplashScreen {

    private SplashScreen() {
    }

    public static void hide() throws ConnectionException {
    }

    public static class ConnectionException extends Exception {
    }
}
