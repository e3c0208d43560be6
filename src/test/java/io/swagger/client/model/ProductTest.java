package io.swagger.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class ProductTest {

    private static FileSystemType type(String name) {
        FileSystemType type = new FileSystemType();
        type.setFileSystemType(name);
        return type;
    }

    @Test
    void plainObjectMapperRoundTripKeepsTheJsonFieldsOnly() throws Exception {
        Product product = new Product().id("A2C123").ntg("NTG6").market("EU").version("2024.1")
            .packetSize("12582912").availableSince("05.03.2024").diskNote("disk.note.usb")
            .addFileSystemTypesItem(type("vfat")).addFileSystemTypesItem(type("exfat"));
        ObjectMapper mapper = new ObjectMapper();

        String json = mapper.writeValueAsString(product);
        Product read = mapper.readValue(json, Product.class);

        Set<String> names = new TreeSet<>();
        mapper.readTree(json).fieldNames().forEachRemaining(names::add);
        assertEquals(new TreeSet<>(Set.of("id", "ntg", "market", "version", "packetSize", "availableSince",
                                          "fileSystemTypes", "diskNote")), names);
        assertEquals(product, read);
        assertEquals("vfat, exfat", read.getFileSystemTypesAsString());
        assertEquals("disk.note.usb", read.getDiskNote().get());

        read.getDiskNote().set("disk.note.sd");
        JsonNode rewritten = mapper.readTree(mapper.writeValueAsString(read));
        assertEquals("disk.note.sd", rewritten.get("diskNote").asText());
    }
}
