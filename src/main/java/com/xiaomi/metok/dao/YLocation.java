package com.xiaomi.metok.dao;

/**
 * Entity mapped to table "ylocation": one record waiting for upload. Flag tells its kind (0, 1,
 * 3 and 4 are locations, 2 a discovered device), json is the payload, spare1 its creation time
 * and spare3 whether it was already sent.
 */
public class YLocation {

    private Long id;
    private String json;
    private Integer flag;
    private String spare1;
    private boolean spare3;

    public YLocation(Long id, String json, Integer flag, String spare1, boolean spare3) {
        this.id = id;
        this.json = json;
        this.flag = flag;
        this.spare1 = spare1;
        this.spare3 = spare3;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public Integer getFlag() {
        return flag;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    public String getSpare1() {
        return spare1;
    }

    public void setSpare1(String spare1) {
        this.spare1 = spare1;
    }

    public boolean getSpare3() {
        return spare3;
    }

    public void setSpare3(boolean spare3) {
        this.spare3 = spare3;
    }

}
