/*
 * Bean for one node as returned by the server and parsed with fastjson in HttpService. The list
 * renderer shows its name and tcPing, and toString returns the name so plain Swing lists and combo
 * boxes display it.
 */
package com.mj.leapvpn.model;

/**
 * 节点。locationDetails 是带 url 和 port 的 JSON 文本，tcPing 单位为毫秒（-1 表示不可达）。
 */
public class Location {
    private int locationId;
    private int locationType;
    private String locationName;
    private String locationDetails;
    /**
     * Stays 0 until set; the renderer treats only -1 as unreachable.
     */
    private long tcPing;

    /**
     * No-argument form needed for bean-style construction, as in HttpService's JSON parsing.
     */
    public Location() {
    }

    /**
     * Leaves locationDetails null and tcPing 0.
     */
    public Location(int locationId, int locationType, String locationName) {
        this.locationId = locationId;
        this.locationType = locationType;
        this.locationName = locationName;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationDetails() {
        return locationDetails;
    }

    public void setLocationDetails(String locationDetails) {
        this.locationDetails = locationDetails;
    }

    public long getTcPing() {
        return tcPing;
    }

    public void setTcPing(long tcPing) {
        this.tcPing = tcPing;
    }

    @Override
    public String toString() {
        return locationName;
    }
}
