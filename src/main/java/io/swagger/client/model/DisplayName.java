/*
 * Holds a JSON-mapped pair of a locale and the name text in that locale. Equality, hashing and the
 * multi-line toString all use both fields.
 */
package io.swagger.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * A name in one language
 */
@ApiModel(description = "A name in one language")

public class DisplayName {
    /**
     * Jackson fills the private fields directly through these annotations, since the class has no
     * setters.
     */
    @JsonProperty("lang")
    private String lang = null;

    @JsonProperty("value")
    private String value = null;


    /**
     * Locale of the name, e.g. de_DE
     * @return lang
     **/
    @ApiModelProperty(example = "null", value = "Locale of the name, e.g. de_DE")
    public String getLang() {
        return lang;
    }

    /**
     * The localised name
     * @return value
     **/
    @ApiModelProperty(example = "null", value = "The localised name")
    public String getValue() {
        return value;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass comparison means an instance of a subclass is never equal to a DisplayName,
        // even with the same fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DisplayName displayName = (DisplayName) o;
        return Objects.equals(this.lang, displayName.lang) &&
            Objects.equals(this.value, displayName.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal objects share a hash.
        return Objects.hash(lang, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DisplayName {\n");

        sb.append("    lang: ").append(toIndentedString(lang)).append("\n");
        sb.append("    value: ").append(toIndentedString(value)).append("\n");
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
        // Every line break in the nested text gains four spaces, so multi-line values stay
        // indented under their label.
        return o.toString().replace("\n", "\n    ");
    }
}
