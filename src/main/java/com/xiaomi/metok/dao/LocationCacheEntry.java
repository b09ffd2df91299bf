package com.xiaomi.metok.dao;

/**
 * Entity mapped to table "locationcache": one cached cell or wifi location, encrypted under its
 * digest key, with the date it was stored or last refreshed.
 */
public class LocationCacheEntry {

    private Long id;
    private String key;
    private byte[] loc;
    private java.util.Date date;

    public LocationCacheEntry(Long id, String key, byte[] loc, java.util.Date date) {
        this.id = id;
        this.key = key;
        this.loc = loc;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public byte[] getLoc() {
        return loc;
    }

    public void setLoc(byte[] loc) {
        this.loc = loc;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

}
