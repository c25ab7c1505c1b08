/*
 * Parses the data object of the update answer. url and info stay null when absent, and update
 * defaults to 0, so isUpToDate returns false unless the server sends 1.
 */
package com.renvozo.mobile.club.data;

import org.json.JSONObject;

/**
 * 检查更新的应答(app/update.json 的 data)
 */
public class UpdateAppInfo {

    private String url;
    private String info;
    private int update;

    public UpdateAppInfo(JSONObject pObject) {
        initData(pObject);
    }

    private void initData(JSONObject pObject) {
        // If pObject is null, the first optString throws, the catch absorbs it, and the object
        // keeps null strings and update 0.
        try {
            url = pObject.optString("url", null);
            info = pObject.optString("info", null);
            update = pObject.optInt("update");
        } catch (Exception e) {
        }
    }

    /**
     * 服务器是否提供了更新的版本(update == 1)
     */
    public boolean isUpToDate() {
        return update == 1;
    }

    /** 安装包的下载地址 */
    public String getUrl() {
        return url;
    }

    /** 更新说明 */
    public String getInfo() {
        return info;
    }

}
