package com.renvozo.mobile.club.data;

import org.json.JSONObject;

/**
 * 检查更新的应答(app/update.json 的 data)
 */
public class UpdateAppInfo {

    private String version;
    private String url;
    private String info;
    private int update;

    public UpdateAppInfo(JSONObject pObject) {
        initData(pObject);
    }

    private void initData(JSONObject pObject) {
        try {
            version = pObject.isNull("version") ? null : pObject.optString("version", null);
            url = pObject.isNull("url") ? null : pObject.optString("url", null);
            info = pObject.isNull("info") ? "" : pObject.optString("info", "");
            update = pObject.optInt("update");
        } catch (Exception e) {
        }
    }

    /**
     * 服务器是否提供了更新的版本(update == 1)
     */
    public boolean isUpToDate() {
        return update == 1 && url != null && url.length() > 0;
    }

    /** 最新的版本号 */
    public String getVersion() {
        return version;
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
