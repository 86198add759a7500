package com.brivitor.earthquakewarning.db.entity;

/**
 * A signature line for warnings shown in one area, as the server sends it and tb_signature keeps
 * it. A blank city makes it the province's default, a blank county the city's. key is the
 * server's id, the start of the next fetch.
 */
public class SignatureEntity {
    private int id;
    private String province;
    private String city;
    private String county;
    private String signature;
    private Integer key;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Integer getKey() {
        return key;
    }

    public void setKey(Integer key) {
        this.key = key;
    }
}
