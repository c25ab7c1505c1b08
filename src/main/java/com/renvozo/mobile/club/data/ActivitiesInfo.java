/*
 * Reads one joined-activity record from JSON. Absent strings become null and absent ints 0, so a
 * missing status reads as the first listed status and a missing express type matches no listed
 * company.
 */
package com.renvozo.mobile.club.data;

import org.json.JSONObject;

/**
 * 参加过的一个活动(activity/joined.json)
 */
public class ActivitiesInfo {

    private String activityId;
    private String activityName;
    private String activityImg;
    private int status;
    private String expressNo;
    private int expressType;
    private int isShow;

    public ActivitiesInfo(JSONObject pObject) {
        initData(pObject);
    }

    private void initData(JSONObject pObject) {
        try {
            // The null fallback keeps absent strings null rather than empty.
            activityId = pObject.optString("activity_id", null);
            activityName = pObject.optString("activity_name", null);
            activityImg = pObject.optString("activity_img", null);
            status = pObject.optInt("status");
            expressNo = pObject.optString("express_no", null);
            expressType = pObject.optInt("express_type");
            // isShow keeps the raw int; no meaning is applied to it here.
            isShow = pObject.optInt("is_show");
        } catch (Exception e) {
        }
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getActivityImg() {
        return activityImg;
    }

    /** 0.已中奖待发货 1.已领取 2.报名审核中 3.已发货 4.已收货 5.审核不通过 */
    public int getStatus() {
        return status;
    }

    public String getExpressNo() {
        return expressNo;
    }

    /** 1.顺丰 2.EMS 3.圆通 4.申通 */
    public int getExpressType() {
        return expressType;
    }

    public int getIsShow() {
        return isShow;
    }

}
