/*
 * Checks that LocalCacheService, taken from DI after a program start, picks the newest cached
 * product with the same ntg and market as the selected one. It also checks that deleting that
 * product removes its folder, so the next lookup returns the older remaining match. The FX toolkit
 * starts once for the class. Before each test a server starts on a fresh temporary home folder and
 * the program starts against it, and the server is stopped after each test.
 */
package com.bi.downloadmanager.localcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.bi.common.utils.DI;
import com.bi.downloadmanager.AppStartHarness;
import com.bi.downloadmanager.DeviceTestSupport;
import com.sun.net.httpserver.HttpServer;

import io.swagger.client.Configuration;
import io.swagger.client.model.Product;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An older cached version of the selected product (same market and ntg) is found in
 * the local cache; deleting it removes its folder.
 */
class LocalCacheServiceTest {

    /**
     * JUnit gives each test its own empty home folder, which is passed to both the server start
     * and the program start.
     */
    @TempDir
    Path home;
    @TempDir
    Path storages;

    private HttpServer server;
    /**
     * Local cache folder returned by the program start; the test writes product folders into it
     * directly.
     */
    private Path localCache;
    private LocalCacheService localCacheService;

    @BeforeAll
    static void startFx() {
        // Runs once, before any test's startProgram, so each program start finds the toolkit
        // already running.
        AppStartHarness.startToolkit();
    }

    @BeforeEach
    void startProgram() throws Exception {
        server = DeviceTestSupport.startServer(home);
        localCache = DeviceTestSupport.startProgram(home, server, storages);
        // Looked up only after the program has started, so the test uses the service instance the
        // program itself wired.
        localCacheService = DI.getInstance(LocalCacheService.class);
    }

    @AfterEach
    void stopProgram() {
        DeviceTestSupport.stopProgram(server);
    }

    @Test
    void olderVersionOfTheSameProductIsFoundAndCanBeDeleted() throws Exception {
        // cached as the update leaves it: <cache>/<product id>/ with the product file
        cache(product("A2139069300", "NTG5", "ECE", "2021/1"));
        // Only this product and the 2021/1 one share NTG5 and ECE with the selected product; the
        // 2022/3 one differs in ntg and the 2022/4 one in market.
        cache(product("A2139069400", "NTG5", "ECE", "2022/2"));
        cache(product("A2139069450", "NTG6", "ECE", "2022/3"));
        cache(product("A2229061100", "NTG5", "NAR", "2022/4"));
        // A folder with a data file but no saved product file; the expected results show it is
        // never returned as a product.
        Files.writeString(Files.createDirectories(localCache.resolve("unfinished")).resolve("navigation.dat"), "x");
        final Product selected = product("A2139069500", "NTG5", "ECE", "2023/1");

        final LocalCacheProduct previous = localCacheService.findProductPreviousVersion(selected);
        // Of the two matches, 2022/2 is expected over 2021/1, so the later version wins.
        assertEquals(List.of("A2139069400", "2022/2"), List.of(previous.getPartNumber(), previous.getVersion()));

        localCacheService.deleteCachedProducts(List.of(previous));
        assertFalse(Files.exists(localCache.resolve("A2139069400")));
        // With the 2022/2 folder gone, the only match left is 2021/1.
        assertEquals("A2139069300", localCacheService.findProductPreviousVersion(selected).getPartNumber());
    }

    private void cache(final Product product) throws Exception {
        // The folder named by the product id must exist before saveCachedProductFile runs for that
        // product.
        Files.writeString(Files.createDirectories(localCache.resolve(product.getId())).resolve("navigation.dat"), "map");
        localCacheService.saveCachedProductFile(product);
    }

    private static Product product(final String id, final String ntg, final String market, final String version)
            throws Exception {
        final String json = String.format("{\"id\":\"%s\",\"ntg\":\"%s\",\"market\":\"%s\",\"version\":\"%s\","
                + "\"packetSize\":\"3\"}", id, ntg, market, version);
        // Deserialising through the swagger client's own JSON context builds the Product the same
        // way the API client does for a server response.
        return Configuration.getDefaultApiClient().getJSON().getContext(Product.class).readValue(json, Product.class);
    }
}
