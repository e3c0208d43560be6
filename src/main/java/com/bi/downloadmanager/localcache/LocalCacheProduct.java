/*
 * Describes one product directory in the local cache: its part number, market, ntg, version string
 * and on-disk size. Only the size can change after construction.
 */
package com.bi.downloadmanager.localcache;

public class LocalCacheProduct {

    private final String partNumber;
    private final String ntg;
    private final String market;
    private final String version;
    private long packetSize;

    public LocalCacheProduct(String partNumber, String ntg, String market, String version, long packetSize) {
        this.partNumber = partNumber;
        this.ntg = ntg;
        this.market = market;
        this.version = version;
        this.packetSize = packetSize;
    }

    public void setPacketSize(long packetSize) {
        this.packetSize = packetSize;
    }

    public String getPartNumber() {
        return partNumber;
    }


    public String getMarket() {
        return market;
    }


    public long getPacketSize() {
        return packetSize;
    }

    public String getNtg() {
        return ntg;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionNumber(){
        // Keeps only the digits of the version and parses them, so "v12.3" gives 123. A version
        // with no digits, or too many for an int, throws NumberFormatException.
        return Integer.parseInt(version.replaceAll("[^0-9]", ""));
    }
}
