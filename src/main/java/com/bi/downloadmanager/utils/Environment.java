/*
 * Reads runtime facts from system properties and from the install4j launcher variables.
 */
package com.bi.downloadmanager.utils;

import com.install4j.api.launcher.Variables;

import java.util.Map;
import java.util.stream.Collectors;

public class Environment {

    public static boolean isDebugMode() {
        // An unset "debug" property parses as false, and so does any value other than "true",
        // ignoring case.
        return Boolean.parseBoolean(System.getProperty("debug", null));
    }

    public static String getApplicationID() {
        // Joins each installer variable as key:value, one entry per line.
        return Variables.getInstallerVariables().entrySet().stream()
            .map(stringObjectEntry -> stringObjectEntry.getKey() + ":" + stringObjectEntry.getValue())
            .collect(Collectors.joining("\n"));
    }

    public static boolean isInstallerRuntimeAvailable() {
        return System.getProperty("install4j.launcherId") != null;
    }

    public static Map<String, Object> getInstallerVars() {
        return Variables.getInstallerVariables();
    }
}
