package com.install4j.api.launcher;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the install4j launcher API, which no public registry serves. The installer variables
 * are taken from the system properties that start with "install4j." (the launcher id among them),
 * which is what a start under the installer runtime passes to this program.
 */
public class Variables {

    private static final String PREFIX = "install4j.";

    private Variables() {
    }

    public static Map<String, Object> getInstallerVariables() {
        final Map<String, Object> variables = new TreeMap<>();
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith(PREFIX))
                .forEach(name -> variables.put(name.substring(PREFIX.length()), System.getProperty(name)));
        return variables;
    }
}
