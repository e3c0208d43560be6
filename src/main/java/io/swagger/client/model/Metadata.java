package io.swagger.client.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import io.swagger.annotations.ApiModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Metadata of an OTA regions answer. Its fields are not evaluated anywhere, so every JSON
 * property is kept as it was read and written back unchanged.
 */
@ApiModel(description = "Metadata of an OTA regions answer")

public class Metadata {
    /**
     * LinkedHashMap keeps the order the properties were read in, so they are written back in that
     * order.
     */
    private Map<String, Object> properties = new LinkedHashMap<String, Object>();


    /**
     * All metadata properties by JSON name
     * @return properties
     **/
    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        // The live map, not a copy: changes made through it reach the written JSON.
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String key, Object value) {
        // A repeated key replaces the value but keeps its first position. Null values are stored
        // too.
        this.properties.put(key, value);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Metadata metadata = (Metadata) o;
        // Map equality ignores order, so the same properties read in another order are equal.
        return Objects.equals(this.properties, metadata.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(properties);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class Metadata {\n");

        sb.append("    properties: ").append(toIndentedString(properties)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
