// Stands in for the sign-in service (id.api.example, preid.api.example) and its captcha image service
// (id.api.vendor.example, preid.api.vendor.example): phone users in memory, log-in with the MD5 password,
// registration and password reset with SMS verify codes, captcha images. Codes and captcha texts are made
// at random, printed to the log and readable from this object.
package club.stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public final class SignInStub implements StubServer.Handler {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>(); // phone -> user
    private final Map<String, String> passwords = new HashMap<String, String>(); // phone -> MD5 hex
    private final Map<String, Boolean> mustReset = new HashMap<String, Boolean>();
    private final Map<String, Integer> failures = new HashMap<String, Integer>();
    private final Map<String, String[]> codes = new HashMap<String, String[]>(); // phone/type -> {code, sent at}
    private final Map<String, Long> lastSent = new HashMap<String, Long>();
    private final Map<String, String> captchas = new HashMap<String, String>(); // uuid -> text
    private final Map<String, String[]> pending = new HashMap<String, String[]>(); // initial_login_token -> {phone, MD5}
    private final Map<String, String> tokens = new HashMap<String, String>(); // access_token -> phone
    private String lastCaptcha;
    private Map<String, String> lastParams;
    private int nextId = 1001;

    public synchronized void addUser(String phone, String password) {
        createUser(phone, md5(password), phone, 2);
    }

    public synchronized void requireReset(String phone) {
        mustReset.put(phone, true);
    }

    public synchronized boolean hasUser(String phone) {
        return users.containsKey(phone);
    }

    public synchronized String lastCode(String phone, String type) {
        String[] code = codes.get(phone + "/" + type);
        return code == null ? null : code[0];
    }

    public synchronized String captchaFor(String uuid) {
        return captchas.get(uuid);
    }

    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    // The parameters of the last request, as they arrived.
    public synchronized Map<String, String> lastParams() {
        return lastParams;
    }

    // The phone of the user an access token was issued to, or null.
    public synchronized String phoneFor(String accessToken) {
        return tokens.get(accessToken);
    }

    // Signs a user in without the app: the log-in answer (with a new access token), as the app receives it.
    public synchronized String loginAnswer(String phone) {
        String token = random(32);
        tokens.put(token, phone);
        return StubServer.json("access_token", token, "expires_at", now() + 30 * 86400, "user", users.get(phone))
                .toString();
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        String phone = r.p("phone");
        lastParams = r.params;
        if (r.path.equals("/v2/common/appcaptcha")) {
            return captcha(r.p("uuid"));
        } else if (r.path.equals("/v2/oauth/access_token.json") && r.params.containsKey("verify_type")) {
            if (users.containsKey(phone)) {
                return error(20106, "手机号已注册");
            }
            if (!takeCode(phone, r.p("verify_type"), r.p("verify_code"))) {
                return error(20105, "验证码错误或已过期");
            }
            String token = random(32);
            pending.put(token, new String[] {phone, r.p("password")});
            return ok(StubServer.json("initial_login_token", token));
        } else if (r.path.equals("/v2/oauth/access_token.json")) {
            int failed = failures.containsKey(phone) ? failures.get(phone) : 0;
            if (failed >= 3 && !captchaOk(r)) {
                return error(21019, "需要图片验证码");
            }
            if (!users.containsKey(phone) || !passwords.get(phone).equalsIgnoreCase(r.p("password"))) {
                failures.put(phone, failed + 1);
                return error(20003, "手机号或密码错误");
            }
            failures.remove(phone);
            if (mustReset.containsKey(phone)) {
                return ok(StubServer.json("initial_bind_token", random(32)));
            }
            return ok(loginAnswer(phone));
        } else if (r.path.equals("/v2/users/create_in_initial_login.json")) {
            String[] account = pending.remove(r.p("initial_login_token"));
            if (account == null) {
                return error(20107, "登录凭证无效");
            }
            createUser(account[0], account[1], r.p("name").isEmpty() ? account[0] : r.p("name"),
                    r.p("gender").matches("\\d+") ? Integer.parseInt(r.p("gender")) : 0);
            return ok(loginAnswer(account[0]));
        } else if (r.path.equals("/v2/users/send_verify_code_to_phone.json")) {
            String type = r.p("type");
            if (type.equals("register") && users.containsKey(phone)) {
                return error(20106, "手机号已注册");
            }
            if (!type.equals("register") && !users.containsKey(phone)) {
                return error(20003, "手机号未注册");
            }
            Long last = lastSent.get(phone);
            if (last != null && now() - last < 60 && !captchaOk(r)) {
                return error(21021, "需要图片验证码");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            codes.put(phone + "/" + type, new String[] {code, String.valueOf(now())});
            lastSent.put(phone, now());
            System.out.println("[stub] verify code for " + phone + " (" + type + "): " + code);
            return ok(StubServer.json("result", true));
        } else if (r.path.equals("/v2/users/reset_password_by_phone_verify_code.json")) {
            if (!users.containsKey(phone)) {
                return error(20003, "手机号未注册");
            }
            if (!takeCode(phone, "reset_password", r.p("verify_code"))) {
                return error(20105, "验证码错误或已过期");
            }
            passwords.put(phone, r.p("password"));
            mustReset.remove(phone);
            failures.remove(phone);
            return ok(StubServer.json("result", true));
        }
        return new StubServer.Response(404, "text/plain", "not found".getBytes());
    }

    private void createUser(String phone, String md5, String name, int gender) {
        users.put(phone, StubServer.json("id", nextId, "name", name, "phone", phone, "phone_cc", "86",
                "avatar", "http://img.club.example/avatar/" + nextId + ".png", "gender", gender, "created_at", now(),
                "is_auto_name", name.equals(phone) ? 1 : 0));
        nextId++;
        passwords.put(phone, md5);
    }

    private boolean captchaOk(StubServer.Request r) {
        String text = captchas.get(r.p("uuid"));
        return text != null && text.equalsIgnoreCase(r.p("captcha_code"));
    }

    // A verify code is good once, for 10 minutes.
    private boolean takeCode(String phone, String type, String given) {
        String[] code = codes.get(phone + "/" + type);
        if (code == null || !code[0].equals(given) || now() - Long.parseLong(code[1]) > 600) {
            return false;
        }
        codes.remove(phone + "/" + type);
        return true;
    }

    private StubServer.Response captcha(String uuid) throws Exception {
        String text = random(4).toUpperCase();
        captchas.put(uuid, text);
        lastCaptcha = text;
        System.out.println("[stub] captcha for " + uuid + ": " + text);
        BufferedImage image = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 120, 44);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(RANDOM.nextInt(0xFFFFFF)));
            g.drawLine(RANDOM.nextInt(120), RANDOM.nextInt(44), RANDOM.nextInt(120), RANDOM.nextInt(44));
        }
        g.setColor(new Color(0x333366));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(text, 18, 33);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new StubServer.Response(200, "image/png", png.toByteArray());
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Random lowercase letters and digits, without the look-alikes 0/o and 1/l.
    static String random(int length) {
        String chars = "23456789abcdefghijkmnpqrstuvwxyz";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return s.toString();
    }

    private static StubServer.Response ok(Object json) {
        return StubServer.Response.json(200, json);
    }

    private static StubServer.Response error(int code, String message) {
        return StubServer.error(code, message);
    }
}
