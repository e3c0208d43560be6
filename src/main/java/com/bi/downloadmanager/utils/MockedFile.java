/*
 * Opens a named mock file as a stream. A file in the working directory wins over a bundled
 * resource under /mock/.
 */
package com.bi.downloadmanager.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MockedFile {

    public static final String MOCK_PATH = "/mock/";
    private final String fileName;

    public MockedFile(String fileName) {
        this.fileName = fileName;
    }

    public InputStream open() throws IOException {
        return lookupMockFile(fileName);
    }

    private InputStream lookupMockFile(String fileName) throws IOException {
        InputStream resourceAsStream;
        // a file relative to the working directory wins over the bundled mock resource
        Path path = Paths.get("").resolveSibling(fileName);
        if (Files.exists(path)) {
            resourceAsStream = Files.newInputStream(path);
        } else {
            // Class.getResourceAsStream returns null when the resource is missing, so open returns
            // null when neither source exists.
            resourceAsStream = getClass().getResourceAsStream(MOCK_PATH + fileName);
        }
        return resourceAsStream;
    }
}
