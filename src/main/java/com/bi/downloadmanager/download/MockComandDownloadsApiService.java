/*
 * Serves products and download file lists from bundled JSON instead of a remote call, and parses
 * each mocked file with a new Jackson ObjectMapper on every request. getProducts reads
 * Products.json as a list, and getFileListForDownload goes through getJsonObject to read
 * Product.json as DownloadFiles. Neither method uses its session or product key, so each call
 * returns the same content.
 */
package com.bi.downloadmanager.download;

import com.bi.downloadmanager.utils.MockedFile;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.client.model.DownloadFiles;
import io.swagger.client.model.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MockComandDownloadsApiService implements DownloadsApiService {

    private static final Logger logger = LogManager.getLogger(MockComandDownloadsApiService.class);
    private static final String PRODUCTS_JSON_FILE_NAME = "Products.json";
    private static final String PRODUCT_FILE_JSON_FILE_NAME = "Product.json";

    @Override
    public List<Product> getProducts(String sessionKey) {
        List<Product> products;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            MockedFile file = new MockedFile(PRODUCTS_JSON_FILE_NAME);
            // The anonymous subclass keeps the List<Product> element type at runtime, so Jackson
            // builds Product objects rather than generic maps.
            TypeReference<List<Product>> listGenericType = new TypeReference<List<Product>>() {
            };
            products = objectMapper.readValue(file.open(), listGenericType);
        } catch (IOException e) {
            logger.error("getProducts", e);
            // A read or parse failure yields an empty list here, unlike getJsonObject, which
            // yields null.
            return new ArrayList<>();
        }
        return products;
    }

    @Override
    public DownloadFiles getFileListForDownload(String sessionKey, String productKey) {
        return getJsonObject(PRODUCT_FILE_JSON_FILE_NAME, DownloadFiles.class);
    }

    private <T> T getJsonObject(String mockFileName, Class<T> clazz) {
        T res;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            MockedFile file = new MockedFile(mockFileName);
            res = objectMapper.readValue(file.open(), clazz);
        } catch (IOException e) {
            logger.error("getJsonObject", e);
            return null;
        }
        return res;
    }
}
