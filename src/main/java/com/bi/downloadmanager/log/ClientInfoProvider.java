/*
 * Logs the client's version and host details once at startup. After injection, init reads the OS
 * family, version, thread count and processor description through OSHI's SystemInfo. It does this
 * on a background task and packs the result into a ClientSystemInfo. That object is passed through
 * UI.callLater to logInfo, which logs it along with the version, build and debug/release flags
 * from the injected ConfigurationModel.
 */
package com.bi.downloadmanager.log;

import com.bi.downloadmanager.configuration.ConfigurationModel;
import com.bi.downloadmanager.utils.UI;

import java.util.concurrent.CompletableFuture;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import oshi.SystemInfo;
import oshi.software.os.OperatingSystem;

public class ClientInfoProvider {
    private static final Logger logger = LogManager.getLogger(ClientInfoProvider.class);

    @Inject
    ConfigurationModel configurationModel;

    @PostConstruct
    public void init() {
        // supplyAsync runs the query on the common fork-join pool, so init returns before any
        // system data is read. If the query throws, the future completes exceptionally, the
        // thenAccept step is skipped and nothing is logged.
        CompletableFuture.supplyAsync(() -> {
            SystemInfo systemInfo = new SystemInfo();
            OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
            return new ClientSystemInfo(operatingSystem.getFamily(), operatingSystem.getVersionInfo(),
                    operatingSystem.getThreadCount(), systemInfo.getHardware().getProcessor().toString());
        }).thenAccept(UI.callLater(ClientSystemInfo::logInfo));
    }

    /**
     * Non-static inner class, so logInfo can read the enclosing provider's configurationModel.
     * Each instance holds one snapshot of the host data.
     */
    private class ClientSystemInfo {
        private final String family;
        private final OperatingSystem.OSVersionInfo version;
        private final int threadCount;
        private final String cpu;


        public ClientSystemInfo(String family, OperatingSystem.OSVersionInfo version, int threadCount, String cpu) {
            this.family = family;
            this.version = version;
            this.threadCount = threadCount;
            this.cpu = cpu;
        }

        public void logInfo() {
            logger.info("starting client {} {} Build:{} isDebug:{} isRelease:{}", configurationModel.getVersionNumber(),
                    configurationModel.getVersionLabel(), configurationModel.getBuildNumber(), configurationModel.isDebug(),
                    configurationModel.getIsRelease());
            logger.info("OS:{}, version{}, threads{}", family, version, threadCount);
            logger.info("CPU:{}", cpu);
        }
    }
}
