package io.swagger.client.model;

import io.swagger.annotations.ApiModel;

/**
 * Installation status of one OTA region. OTARegions only holds it in its lists, so it has no
 * members of its own.
 */
@ApiModel(description = "Installation status of one OTA region")

public class OTARegionStatus {
}
