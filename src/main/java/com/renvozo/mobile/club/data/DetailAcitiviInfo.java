/*
 * Holds the details of one activity parsed from a JSON object: basic fields, the sign-up region,
 * vote settings and items, the allowed image count range, a delivery address, and the current
 * user's join state. The JSON constructor parses everything once through initData, and the getters
 * and setters then expose plain values. A missing key inside a present section usually becomes -1
 * or null. A whole missing section leaves its fields at Java defaults of 0, false or null, so
 * callers see different sentinels depending on which level is absent.
 */
package com.renvozo.mobile.club.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailAcitiviInfo {

    private String id = null;
    private String name = null;
    private int type;
    private String startDate = null;
    private String endDate = null;
    private String bannerImageUrl = null;
    private String content = null;
    private int awardId;
    private int isShowAddress;
    /**
     * These are -1 when signUpInfo exists but lacks the key, and 0 when signUpInfo is absent
     * altogether.
     */
    private int provinceId, cityId;
    private String provinceName;
    private String cityName;
    /**
     * Comes from join_info. It stays 0 when join_info is absent and is -1 when join_info lacks
     * "status".
     */
    private int status;
    private AddressInfo addressInfo;
    private String voteName;
    /**
     * Kept as the server's int, but exposed only as a boolean through isModule and setModule.
     */
    private int module;
    private boolean allowDefine;
    private int max;
    /**
     * Null when there is no vote section or its items array is missing or empty. It is never an
     * empty list.
     */
    private List<VoteItemsInfo> voteItemsList;
    private int denyReuse;
    private int minNum;
    private int maxNum;
    /**
     * The raw join_info object is kept so callers can read keys that are not copied into fields.
     */
    private JSONObject mJoinInfoObject;
    private int isVoted;
    private String refuseReason;

    public int getDenyReuse() {
        return denyReuse;
    }

    public void setDenyReuse(int denyReuse) {
        this.denyReuse = denyReuse;
    }

    public JSONObject getmJoinInfoObject() {
        return mJoinInfoObject;
    }

    public void setmJoinInfoObject(JSONObject pJoinInfoObject) {
        mJoinInfoObject = pJoinInfoObject;
    }



    public int getMinNum() {
        return minNum;
    }

    public void setMinNum(int minNum) {
        this.minNum = minNum;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int pMaxNum) {
        maxNum = pMaxNum;
    }

    public DetailAcitiviInfo(JSONObject pObject) {
        initData(pObject);
    }

    private void initData(JSONObject pObject) {
        // If pObject is null, the first optString throws, and the catch leaves every field at its
        // default.
        try {
            id = pObject.optString("id", null);
            name = pObject.optString("name", null);
            // type and awardId use -1 for a missing key, which distinguishes them from the 0 left
            // by absent sections.
            type = pObject.optInt("type", -1);
            startDate = pObject.optString("start_date", null);
            endDate = pObject.optString("end_date", null);
            bannerImageUrl = pObject.optString("banner", null);
            content = pObject.optString("content", null);
            awardId = pObject.optInt("award_id", -1);
            JSONObject signUpInfoObject = pObject.optJSONObject("signUpInfo");
            if (signUpInfoObject != null) {
                isShowAddress = signUpInfoObject.optInt("is_show_address", -1);
                provinceId = signUpInfoObject.optInt("province_id", -1);
                cityId = signUpInfoObject.optInt("city_id", -1);
                provinceName = signUpInfoObject.optString("province_name", null);
                cityName = signUpInfoObject.optString("city_name", null);
            }

            JSONObject voteObject = pObject.optJSONObject("vote");
            if (voteObject != null) {
                voteName = voteObject.optString("name", null);
                // optInt here has no fallback, so a missing "module" gives 0 and isModule returns
                // false.
                module = voteObject.optInt("module");
                allowDefine = voteObject.optBoolean("allow_define");
                max = voteObject.optInt("max", -1);
                voteItemsList = getVoteItemsList(voteObject);
            }

            denyReuse = pObject.optInt("deny_reuse", -1);

            JSONObject imgNumObject = pObject.optJSONObject("imgNumRange");
            if (imgNumObject != null) {
                minNum = imgNumObject.optInt("minNum", -1);
                maxNum = imgNumObject.optInt("maxNum", -1);
            }

            JSONObject deliveryObject = pObject.optJSONObject("delivery_address");
            if (deliveryObject != null) {
                addressInfo = new AddressInfo(deliveryObject);
            }

            JSONObject joinInfoObject = pObject.optJSONObject("join_info");
            // Assigned before the null check, so getmJoinInfoObject returns null when join_info is
            // absent.
            mJoinInfoObject = joinInfoObject;
            if (joinInfoObject != null) {
                status = joinInfoObject.optInt("status", -1);
                // optString without a fallback yields "" for a missing key. refuseReason is
                // therefore "" when join_info lacks it, but null when join_info is absent.
                refuseReason = joinInfoObject.optString("refuse_reason");
                isVoted = joinInfoObject.optInt("is_voted", -1);
            }
        } catch (Exception e) {
        }

    }



    public AddressInfo getAddressInfo() {
        return addressInfo;
    }

    public void setAddressInfo(AddressInfo addressInfo) {
        this.addressInfo = addressInfo;
    }

    public String getVoteName() {
        return voteName;
    }

    public void setVoteName(String voteName) {
        this.voteName = voteName;
    }

    /**
     * Any non-zero value counts as true, so a server value of 2 reads as true.
     */
    public boolean isModule() {
        return module == 0 ? false : true;
    }

    /**
     * Normalises to 1 or 0, so after this call the original server value, such as 2, is gone.
     */
    public void setModule(boolean module) {
        if (module) {
            this.module = 1;
        } else {
            this.module = 0;
        }
    }

    public boolean isAllowDefine() {
        return allowDefine;
    }

    public void setAllowDefine(boolean allowDefine) {
        this.allowDefine = allowDefine;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public List<VoteItemsInfo> getVoteItemsList() {
        return voteItemsList;
    }

    public void setVoteItemsList(List<VoteItemsInfo> voteItemsList) {
        this.voteItemsList = voteItemsList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public void setBannerImageUrl(String bannerImageUrl) {
        this.bannerImageUrl = bannerImageUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getAwardId() {
        return awardId;
    }

    public void setAwardId(int awardId) {
        this.awardId = awardId;
    }

    public int getIsShowAddress() {
        return isShowAddress;
    }

    public void setIsShowAddress(int isShowAddress) {
        this.isShowAddress = isShowAddress;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Builds one VoteItemsInfo per array element in order. For example, three items give a list of
     * size 3, while [] gives null.
     */
    private List<VoteItemsInfo> getVoteItemsList(JSONObject pObject) {
        if (pObject == null) {
            return null;
        }

        JSONArray voteItems = pObject.optJSONArray("items");

        if (voteItems == null || voteItems.length() == 0) {
            return null;
        }

        int size = voteItems.length();
        List<VoteItemsInfo> dataList = new ArrayList<VoteItemsInfo>(size);

        for (int index = 0; index < size; index++) {
            // optJSONObject returns null for an element that is not an object, and that null is
            // passed straight to VoteItemsInfo.
            dataList.add(new VoteItemsInfo(voteItems.optJSONObject(index)));
        }

        return dataList;
    }

    public int getIsVoted() {
        return isVoted;
    }

    public void setIsVoted(int pIsVoted) {
        isVoted = pIsVoted;
    }

    public String getRefuseReason() {
        return refuseReason;
    }

    public void setRefuseReason(String pRefuseReason) {
        refuseReason = pRefuseReason;
    }
}
