/*
 * Holds one shipment tracking record, made up of an accept time, an accept type and a remark read
 * from a JSON object. A missing key leaves that value null.
 */
package com.renvozo.mobile.club.data;

import java.io.Serializable;

import org.json.JSONObject;

public class ExpressInfo implements Serializable{

    private String acceptTime;
    private String acceptType;
    private String remark;

    public ExpressInfo(JSONObject pObject) {
        initData(pObject);
    }

    /**
     * Lets a record be built empty and filled through the setters.
     */
    public ExpressInfo() {
    }

    private void initData(JSONObject pObject) {
        // If pObject is null, the catch leaves all three fields null.
        try {
            acceptTime = pObject.optString("acceptTime", null);
            acceptType = pObject.optString("acceptType", null);
            remark = pObject.optString("remark", null);
        } catch (Exception e) {
        }

    }

    public String getAcceptTime() {
        return acceptTime;
    }

    public void setAcceptTime(String acceptTime) {
        this.acceptTime = acceptTime;
    }

    public String getAcceptType() {
        return acceptType;
    }

    public void setAcceptType(String acceptType) {
        this.acceptType = acceptType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

}
