/*
 * Holds one row of the geofence table with no checks or conversion. GeoFenceDao fills it through
 * the constructor or the setters when reading a cursor, and reads the getters when binding an
 * insert or update.
 */
package com.xiaomi.metok.dao;

/**
 * Entity mapped to table "geofence". Cells and wifi_bssids are text lists that the checkers search
 * with contains() for a cell key or BSSID; lat, lon and radius are kept as text too.
 */
public class GeoFence {

    /**
     * Null until the row is inserted. A null id is left unbound so SQLite picks the row id, which
     * GeoFenceDao then writes back here.
     */
    private Long id;
    private String name;
    private String fence_id;
    private String cells_key;
    private String cells;
    private String wifi_ssids;
    private String wifi_bssids;
    private String owner;
    private String type;
    /**
     * No parsing happens here: whatever text is set for lat, lon or radius is the text stored.
     */
    private String lat;
    private String lon;
    private String radius;
    /**
     * Boxed so that a NULL column reads back as null rather than false.
     */
    private Boolean integrity;

    /**
     * The argument order follows the column ordinals 0 to 12 that GeoFenceDao.readEntity passes,
     * so a new column must go into both at the same place.
     */
    public GeoFence(Long id, String name, String fence_id, String cells_key, String cells, String wifi_ssids, String wifi_bssids, String owner, String type, String lat, String lon, String radius, Boolean integrity) {
        this.id = id;
        this.name = name;
        this.fence_id = fence_id;
        this.cells_key = cells_key;
        this.cells = cells;
        this.wifi_ssids = wifi_ssids;
        this.wifi_bssids = wifi_bssids;
        this.owner = owner;
        this.type = type;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        this.integrity = integrity;
    }

    public Long getId() {
        return id;
    }

    /**
     * Also called by GeoFenceDao after an insert and when it refills the entity from a cursor.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFence_id() {
        return fence_id;
    }

    public void setFence_id(String fence_id) {
        this.fence_id = fence_id;
    }

    public String getCells_key() {
        return cells_key;
    }

    public void setCells_key(String cells_key) {
        this.cells_key = cells_key;
    }

    public String getCells() {
        return cells;
    }

    public void setCells(String cells) {
        this.cells = cells;
    }

    public String getWifi_ssids() {
        return wifi_ssids;
    }

    public void setWifi_ssids(String wifi_ssids) {
        this.wifi_ssids = wifi_ssids;
    }

    public String getWifi_bssids() {
        return wifi_bssids;
    }

    public void setWifi_bssids(String wifi_bssids) {
        this.wifi_bssids = wifi_bssids;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public Boolean getIntegrity() {
        return integrity;
    }

    public void setIntegrity(Boolean integrity) {
        this.integrity = integrity;
    }

}
