package com.bi.downloadmanager.log;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bi.downloadmanager.AppStartHarness;
import com.bi.downloadmanager.settings.SettingsModel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * User-action state and log lines uploaded to the server's log endpoint.
 */
class UserActionLogUploadTest extends AppStartHarness {

    @Test
    void theLoginActionAndTheLogLinesReachTheServersLogEndpoint() throws Exception {
        startServer();
        startProgram();

        final Path received = data.resolve("received-log.txt");
        // The wait is on the succeeded state rather than on the file alone, so the reads below see
        // the completed login report.
        await("login reported to the server",
                () -> Files.exists(received) && Files.readString(received).contains("actionState=succeeded"));
        final String log = Files.readString(received);
        assertTrue(log.contains("actionType=login"), log);
        assertTrue(log.contains("module=COMAND"), log);
        // The UUID is read on the FX thread and must equal the one the program keeps in its
        // settings.
        assertTrue(log.contains("downloadManagerUuid=" + onFx(() -> get(SettingsModel.class).downloadManagerUuidProperty().get())), log);
        // a line of the program's own log, sent Base64-encoded; the stand-in writes it decoded and indented
        assertTrue(log.lines().anyMatch(line -> line.startsWith("    ") && line.contains("Login successful, sessionId")), log);
    }
}
