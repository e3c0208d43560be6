/*
 * Data object that Jackson writes to and reads from the update marker file. It records the action
 * UUID, the download manager UUID and the product.
 */
package com.bi.downloadmanager.update;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.client.model.Product;

import java.util.UUID;

/**
 * Null fields are left out of the JSON, so a marker with no product is written without a product
 * key.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductUpdateMarker {

    /**
     * The field is public and also has a getter and setter, so its value can be set either way;
     * the JSON name is fixed by the annotation.
     */
    @JsonProperty("actionUuid")
    public UUID actionUuid;

    @JsonProperty("downloadManagerUuid")
    public UUID downloadManagerUuid;

    @JsonProperty("product")
    public Product product;

    public UUID getActionUuid() {
        return actionUuid;
    }

    public void setActionUuid(UUID actionUuid) {
        this.actionUuid = actionUuid;
    }

    public UUID getDownloadManagerUuid() {
        return downloadManagerUuid;
    }

    public void setDownloadManagerUuid(UUID downloadManagerUuid) {
        this.downloadManagerUuid = downloadManagerUuid;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
