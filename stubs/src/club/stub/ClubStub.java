// Replaces the club API (club.api.example, preclub.api.example), doing the real work: activities from
// stubs/data/activities.json, details with the caller's join and default address, votes, sign-ups, prize
// claims, photo checks and submits, Qiniu upload tokens, addresses, joined activities with parcel tracking,
// feedback and the update check. Users are those the sign-in stand-in issued access tokens to; the clock is
// System.currentTimeMillis() (Robolectric's clock under tests) plus a settable skew.
package club.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClubStub implements StubServer.Handler {

    private static final List<String> USER_PATHS = Arrays.asList("/photo/check.json", "/photo/submit.json",
            "/upload/token.json", "/address/list.json", "/address/create.json", "/address/update.json",
            "/address/delete.json", "/activity/joined.json");
    private static final String CDN = "http://upload-cdn.example/";

    private final SignInStub signIn;
    private final StorageStub storage;
    private final List<JSONObject> activities = new ArrayList<JSONObject>();
    private final Map<String, List<JSONObject>> addresses = new HashMap<String, List<JSONObject>>();
    private final Map<String, Map<String, JSONObject>> joins = new HashMap<String, Map<String, JSONObject>>();
    private final Map<String, JSONArray> tracks = new HashMap<String, JSONArray>(); // waybill -> events
    private final Map<String, List<String[]>> photos = new HashMap<String, List<String[]>>(); // {md5, activity id, url}
    private final List<String[]> feedback = new ArrayList<String[]>(); // {message, contact, phone or ""}
    private final Map<Integer, String[]> area = new HashMap<Integer, String[]>(); // area id -> {name, zip}
    private boolean empty;
    private String latest = "1.0";
    private volatile long skew;
    private int nextAddressId = 1;

    ClubStub(SignInStub signIn, StorageStub storage) {
        this.signIn = signIn;
        this.storage = storage;
        try {
            InputStream in = ClubStub.class.getResourceAsStream("/activities.json");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            in.close();
            JSONArray list = new JSONArray(data.toString("UTF-8"));
            for (int i = 0; i < list.length(); i++) {
                activities.add(list.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException("activities.json not readable", e);
        }
    }

    // The activities as served (live: votes change their tallies; a test may alter them).
    public synchronized List<JSONObject> activities() {
        return activities;
    }

    // Makes activity/list.json answer an empty list (details and joins still work).
    public synchronized void setActivitiesEmpty(boolean isEmpty) {
        empty = isEmpty;
    }

    public void setClockSkew(long seconds) {
        skew = seconds;
    }

    public synchronized void setLatestVersion(String version) {
        latest = version;
    }

    public long now() {
        return System.currentTimeMillis() / 1000 + skew;
    }

    public synchronized List<String[]> feedback() {
        return new ArrayList<String[]>(feedback);
    }

    public synchronized List<JSONObject> addresses(String phone) {
        if (!addresses.containsKey(phone)) {
            addresses.put(phone, new ArrayList<JSONObject>());
        }
        return addresses.get(phone);
    }

    // Adds an address as address/create.json does (fields as its parameters); null when fields are missing.
    public synchronized JSONObject createAddress(String phone, Map<String, String> fields) {
        JSONObject address = fill(StubServer.json("id", String.valueOf(nextAddressId)), fields);
        if (address != null) {
            nextAddressId++;
            addresses(phone).add(address);
            StubServer.set(address, "is_default", "0");
            if (addresses(phone).size() == 1 || "1".equals(fields.get("is_default"))) {
                makeDefault(phone, address);
            }
        }
        return address;
    }

    // The caller's join of an activity ({activity_id, status, refuse_reason, is_voted, express_no, express_type}) or null.
    public synchronized JSONObject joined(String phone, String activityId) {
        return joins.containsKey(phone) ? joins.get(phone).get(activityId) : null;
    }

    public synchronized List<String[]> photos(String phone) {
        if (!photos.containsKey(phone)) {
            photos.put(phone, new ArrayList<String[]>());
        }
        return photos.get(phone);
    }

    // Sets a join's status (made if missing), e.g. 0 won, 5 not passed with a reason.
    public synchronized void setStatus(String phone, String activityId, int status, String refuseReason) {
        StubServer.set(record(phone, activityId), "status", status, "refuse_reason", refuseReason);
    }

    // Marks a join shipped (status 3) with a waybill, and gives the waybill two tracking events, oldest first.
    public synchronized void ship(String phone, String activityId, String waybill, int expressType) {
        StubServer.set(record(phone, activityId), "status", 3, "express_no", waybill, "express_type", expressType);
        String company = expressType >= 1 && expressType <= 4
                ? new String[] {"顺丰速运", "EMS", "圆通速递", "申通快递"}[expressType - 1] : "快递";
        tracks.put(waybill, new JSONArray()
                .put(StubServer.json("acceptTime", date(now() - 86400), "acceptType", "已揽收",
                        "remark", company + "：深圳市南山区科技园营业点已揽件"))
                .put(StubServer.json("acceptTime", date(now() - 5 * 3600), "acceptType", "运输中",
                        "remark", company + "：快件已从深圳转运中心发出，下一站北京转运中心")));
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        String phone = signIn.phoneFor(r.p("access_token"));
        String id = r.p("id");
        JSONObject activity = activity(id);
        if (!r.p("t").matches("-?\\d{1,12}") || Math.abs(Long.parseLong(r.p("t")) - now()) > 300) {
            return StubServer.error(10014, "time error");
        }
        if (phone == null && USER_PATHS.contains(r.path)) {
            return StubServer.error(10001, "请先登录");
        }
        if (r.path.equals("/activity/list.json")) {
            JSONArray list = new JSONArray();
            for (JSONObject a : empty ? new ArrayList<JSONObject>() : activities) {
                list.put(StubServer.json("id", a.getInt("id"), "name", a.getString("name"), "type", a.getInt("type"),
                        "image", a.optString("image"), "url", a.optString("url")));
            }
            return ok(list);
        } else if (r.path.equals("/activity/detail.json")) {
            if (activity == null) {
                return StubServer.error(10004, "活动不存在");
            }
            JSONObject detail = StubServer.set(new JSONObject(activity.toString()), "id", id);
            JSONObject join = joined(phone, id);
            if (join != null) {
                detail.put("join_info", StubServer.json("status", join.getInt("status"),
                        "refuse_reason", join.getString("refuse_reason"), "is_voted", join.getInt("is_voted")));
            }
            for (JSONObject address : phone == null ? new ArrayList<JSONObject>() : addresses(phone)) {
                if (address.getString("is_default").equals("1")) {
                    detail.put("delivery_address", address);
                }
            }
            return ok(detail);
        } else if (r.path.equals("/activity/join.json")) {
            return join(r, phone, activity);
        } else if (r.path.equals("/photo/check.json")) {
            JSONArray found = new JSONArray();
            List<String> md5s = split(r.p("md5"));
            for (String[] photo : photos(phone)) {
                if (md5s.contains(photo[0])) {
                    found.put(StubServer.json("md5", photo[0], "activity_id", photo[1], "url", photo[2]));
                }
            }
            return ok(found);
        } else if (r.path.equals("/photo/submit.json")) {
            List<String> urls = split(r.p("url"));
            List<String> md5s = split(r.p("md5"));
            if (activity == null) {
                return StubServer.error(10004, "活动不存在");
            }
            for (String url : urls) {
                if (!url.startsWith(CDN) || storage.file(url.substring(CDN.length())) == null) {
                    return StubServer.error(10009, "图片未上传");
                }
            }
            if (urls.isEmpty()) {
                return StubServer.error(10009, "图片未上传");
            }
            for (int i = 0; i < urls.size(); i++) {
                photos(phone).add(new String[] {i < md5s.size() ? md5s.get(i) : "", id, urls.get(i)});
            }
            return ok(new JSONObject());
        } else if (r.path.equals("/upload/token.json")) {
            String key = (r.p("type").isEmpty() ? "A" : r.p("type")) + "/"
                    + new SimpleDateFormat("yyyyMMdd").format(new Date(now() * 1000)) + "/" + SignInStub.random(16)
                    + "." + (r.p("suffix").isEmpty() ? "jpg" : r.p("suffix"));
            String token = storage.uploadToken(StorageStub.BUCKET + ":" + key, now() + 3600);
            return ok(StubServer.json("qiniu", StubServer.json("token", token, "key", key)));
        } else if (r.path.equals("/address/list.json")) {
            return ok(new JSONArray(addresses(phone)));
        } else if (r.path.equals("/address/create.json")) {
            JSONObject address = createAddress(phone, r.params);
            return address == null ? StubServer.error(10010, "地址信息不完整") : ok(address);
        } else if (r.path.equals("/address/update.json") || r.path.equals("/address/delete.json")) {
            JSONObject address = null;
            for (JSONObject a : addresses(phone)) {
                address = a.getString("id").equals(id) ? a : address;
            }
            if (address == null) {
                return StubServer.error(10011, "地址不存在");
            }
            if (r.path.equals("/address/delete.json")) {
                addresses(phone).remove(address);
                if (address.getString("is_default").equals("1") && !addresses(phone).isEmpty()) {
                    makeDefault(phone, addresses(phone).get(0));
                }
                return ok(new JSONObject());
            }
            if (r.params.containsKey("consignee_name") && fill(address, r.params) == null) {
                return StubServer.error(10010, "地址信息不完整");
            }
            if (r.p("is_default").equals("1")) {
                makeDefault(phone, address);
            }
            return ok(StubServer.json("id", Integer.parseInt(id)));
        } else if (r.path.equals("/activity/joined.json")) {
            JSONArray list = new JSONArray();
            for (JSONObject join : joins.containsKey(phone) ? joins.get(phone).values() : new ArrayList<JSONObject>()) {
                JSONObject a = activity(join.getString("activity_id"));
                list.put(StubServer.json("activity_id", join.getString("activity_id"),
                        "activity_name", a == null ? "" : a.getString("name"), "activity_img", a == null ? "" : a.optString("image"),
                        "status", join.getInt("status"), "express_no", join.getString("express_no"),
                        "express_type", join.getInt("express_type"), "is_show", a != null && a.getString("end_date").compareTo(date(now())) > 0 ? 1 : 0));
            }
            return ok(list);
        } else if (r.path.equals("/express/track.json")) {
            return ok(tracks.containsKey(r.p("waybill")) ? tracks.get(r.p("waybill")) : new JSONArray());
        } else if (r.path.equals("/feedback.json")) {
            if (r.p("message").isEmpty()) {
                return StubServer.error(10012, "反馈内容不能为空");
            }
            feedback.add(new String[] {r.p("message"), r.p("contact"), phone == null ? "" : phone});
            return ok(new JSONObject());
        } else if (r.path.equals("/app/update.json")) {
            return ok(StubServer.json("version", latest, "url", "http://download.club.example/club-" + latest + ".apk",
                    "info", "美图社区 " + latest + "：活动页加载更快，修复了已知问题。",
                    "update", newer(latest, r.p("version")) ? 1 : 0));
        }
        return new StubServer.Response(404, "text/plain", "not found".getBytes());
    }

    // activity/join.json: a vote (type 4, also without a user), a prize claim or photo entry (2, 3, 6: an
    // address of the caller), a sign-up (5: name, gender, phone).
    private StubServer.Response join(StubServer.Request r, String phone, JSONObject activity) throws Exception {
        if (activity == null) {
            return StubServer.error(10004, "活动不存在");
        }
        int type = activity.getInt("type");
        String id = r.p("id");
        if (phone == null && type != 4) {
            return StubServer.error(10001, "请先登录");
        }
        JSONObject old = joined(phone, id);
        if (old != null && old.getInt("status") != 5) {
            return StubServer.error(10006, "已经参加过了");
        }
        JSONObject answer = StubServer.json("type", type);
        if (type == 4) {
            JSONObject vote = activity.getJSONObject("vote");
            JSONArray items = vote.getJSONArray("items");
            List<JSONObject> chosen = new ArrayList<JSONObject>();
            for (String option : r.p("option").split(",")) {
                for (int i = 0; i < items.length(); i++) {
                    if (String.valueOf(items.getJSONObject(i).getInt("id")).equals(option.trim())) {
                        chosen.add(items.getJSONObject(i));
                    }
                }
            }
            int max = vote.optInt("max", 0);
            if (chosen.isEmpty() || chosen.size() < r.p("option").split(",").length
                    || (vote.optInt("module") == 0 && chosen.size() > 1) || (max > 0 && chosen.size() > max)) {
                return StubServer.error(10005, "投票选项不正确");
            }
            for (JSONObject item : chosen) {
                item.put("tickets", item.getInt("tickets") + 1);
            }
            answer.put("items", items);
        } else if ((type == 2 || type == 3 || type == 6) && !hasAddress(phone, r.p("address_id"))) {
            return StubServer.error(10007, "请选择收货地址");
        } else if (type == 5 && (r.p("name").isEmpty() || r.p("phone").isEmpty() || r.p("gender").isEmpty())) {
            return StubServer.error(10008, "报名信息不完整");
        }
        if (phone != null) {
            StubServer.set(record(phone, id), "status", type == 3 || type == 5 || type == 6 ? 2 : 1,
                    "refuse_reason", "", "is_voted", type == 4 ? 1 : 0);
        }
        return ok(answer);
    }

    private JSONObject activity(String id) {
        for (JSONObject a : activities) {
            if (a.optString("id").equals(id)) {
                return a;
            }
        }
        return null;
    }

    private JSONObject record(String phone, String activityId) {
        if (!joins.containsKey(phone)) {
            joins.put(phone, new LinkedHashMap<String, JSONObject>());
        }
        if (!joins.get(phone).containsKey(activityId)) {
            joins.get(phone).put(activityId, StubServer.json("activity_id", activityId, "status", 0, "refuse_reason", "",
                    "is_voted", 0, "express_no", "", "express_type", 0));
        }
        return joins.get(phone).get(activityId);
    }

    private boolean hasAddress(String phone, String addressId) {
        for (JSONObject a : addresses(phone)) {
            if (a.optString("id").equals(addressId)) {
                return true;
            }
        }
        return false;
    }

    private void makeDefault(String phone, JSONObject address) {
        for (JSONObject a : addresses(phone)) {
            StubServer.set(a, "is_default", a == address ? "1" : "0");
        }
    }

    // Puts the address fields into an address, names from the area data; null (nothing changed) when incomplete.
    private JSONObject fill(JSONObject address, Map<String, String> fields) {
        Map<String, String> f = new HashMap<String, String>();
        for (String key : new String[] {"consignee_name", "phone", "street", "province", "city", "district", "postcode"}) {
            f.put(key, fields.containsKey(key) ? fields.get(key).trim() : "");
            if (f.get(key).isEmpty() && !key.equals("postcode")
                    || !f.get(key).matches("\\d+") && key.matches("province|city|district")) {
                return null;
            }
        }
        loadArea();
        for (String key : new String[] {"province", "city", "district"}) {
            int areaId = Integer.parseInt(f.get(key));
            StubServer.set(address, key, areaId, key + "_name", area.containsKey(areaId) ? area.get(areaId)[0] : "");
        }
        String[] district = area.get(Integer.parseInt(f.get("district")));
        return StubServer.set(address, "consignee_name", f.get("consignee_name"), "phone", f.get("phone"),
                "street", f.get("street"), "postcode", !f.get("postcode").isEmpty() ? f.get("postcode")
                        : district != null ? district[1] : "");
    }

    // Reads the app's area data (src/main/assets/area.json) once it exists; names stay empty without it.
    private void loadArea() {
        File file = new File("src/main/assets/area.json");
        if (!area.isEmpty() || !file.isFile()) {
            return;
        }
        try {
            JSONArray provinces = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < provinces.length(); i++) {
                JSONObject province = provinces.getJSONObject(i);
                area.put(province.getInt("id"), new String[] {province.getString("name"), ""});
                JSONArray cities = province.optJSONArray("cities");
                for (int j = 0; cities != null && j < cities.length(); j++) {
                    JSONObject city = cities.getJSONObject(j);
                    area.put(city.getInt("id"), new String[] {city.getString("name"), ""});
                    JSONArray districts = city.optJSONArray("districts");
                    for (int k = 0; districts != null && k < districts.length(); k++) {
                        JSONObject d = districts.getJSONObject(k);
                        area.put(d.getInt("id"), new String[] {d.getString("name"), d.optString("zip")});
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("[stub] area.json not readable: " + e);
        }
    }

    private String date(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
    }

    private static List<String> split(String list) {
        List<String> parts = new ArrayList<String>();
        for (String part : list.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    // Whether dotted version a is newer than b.
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int v = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (u != v) {
                return u > v;
            }
        }
        return false;
    }

    private static StubServer.Response ok(Object data) {
        return StubServer.Response.json(200, StubServer.json("data", data));
    }
}
