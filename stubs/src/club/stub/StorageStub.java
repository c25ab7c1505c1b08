// Stands in for Qiniu's form upload (upload.qiniu.com, up.qiniu.com: multipart token/key/file, the token
// checked like Qiniu does), the CDN serving uploads back (upload-cdn.example/KEY), the club's image host
// (img.club.example: generated PNGs) and its download host (download.club.example: generated apk bytes).
package club.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Uploads are judged only on the token's signature, scope and deadline; any other upload-policy
 * fields that Qiniu honours, such as returnBody or fsizeLimit, are ignored here.
 */
public final class StorageStub implements StubServer.Handler {

    public static final String BUCKET = "club";
    private static final String ACCESS_KEY = "stub-access-key";
    private static final String SECRET_KEY = "stub-secret-key";

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> types = new HashMap<String, String>();

    // An uploaded file by key, or null.
    public synchronized byte[] file(String key) {
        return files.get(key);
    }

    // How many uploads are stored.
    public synchronized int stored() {
        return files.size();
    }

    // A Qiniu upload token: AK:urlsafe_b64(hmac_sha1(SK, encodedPolicy)):encodedPolicy.
    public String uploadToken(String scope, long deadline) {
        String policy = b64(StubServer.json("scope", scope, "deadline", deadline).toString()
                .getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(policy) + ":" + policy;
    }

    @Override
    public synchronized StubServer.Response handle(StubServer.Request r) throws Exception {
        StubServer.Response res = answer(r);
        res.headers.put("X-Reqid", SignInStub.random(16));
        return res;
    }

    private StubServer.Response answer(StubServer.Request r) throws Exception {
        Matcher apk = Pattern.compile("/club-(.+)\\.apk").matcher(r.path);
        if (r.host.endsWith("qiniu.com") && r.method.equals("POST")) {
            return upload(r);
        } else if (r.host.equals("upload-cdn.example") && files.containsKey(r.path.substring(1))) {
            return new StubServer.Response(200, types.get(r.path.substring(1)), files.get(r.path.substring(1)));
        } else if (r.host.equals("img.club.example") && r.path.endsWith(".png")) {
            return new StubServer.Response(200, "image/png", png(r.path));
        } else if (r.host.equals("download.club.example") && apk.matches()) {
            // Only the first four bytes match a zip local header; the rest are pseudo-random,
            // seeded by the name's hash, so a given name always gives the same bytes but never a
            // readable package.
            byte[] bytes = new byte[4096];
            new Random(apk.group(1).hashCode()).nextBytes(bytes);
            System.arraycopy(new byte[] {'P', 'K', 3, 4}, 0, bytes, 0, 4);
            return new StubServer.Response(200, "application/vnd.android.package-archive", bytes);
        }
        return new StubServer.Response(404, "text/plain", "not found".getBytes());
    }

    private StubServer.Response upload(StubServer.Request r) throws Exception {
        String[] token = r.p("token").split(":");
        byte[] data = r.files.get("file");
        if (data == null) {
            return StubServer.Response.json(400, StubServer.json("error", "file not specified"));
        }
        String hash = etag(data);
        String key = r.params.containsKey("key") ? r.params.get("key") : hash;
        JSONObject policy = token.length == 3 && token[1].equals(sign(token[2]))
                ? new JSONObject(new String(Base64.getUrlDecoder().decode(token[2]), StandardCharsets.UTF_8)) : null;
        if (policy == null || policy.optLong("deadline") < SignInStub.now()
                || !(policy.optString("scope").equals(BUCKET) || policy.optString("scope").equals(BUCKET + ":" + key))) {
            return StubServer.Response.json(401, StubServer.json("error", "bad token"));
        }
        // A token with the bucket-only scope may replace an existing key here, whereas Qiniu
        // refuses to overwrite an existing key with different content under that scope.
        files.put(key, data);
        types.put(key, r.fileTypes.get("file"));
        System.out.println("[stub] stored " + key + " (" + data.length + " bytes)");
        return StubServer.Response.json(200, StubServer.json("key", key, "hash", hash));
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    // Qiniu's etag: 0x16 + sha1(data) up to 4 MB; beyond, 0x96 + sha1 of the 4 MB blocks' sha1s.
    static String etag(byte[] data) throws Exception {
        int block = 4 << 20;
        ByteArrayOutputStream sums = new ByteArrayOutputStream();
        for (int at = 0; at < data.length || at == 0; at += block) {
            sums.write(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, at, Math.min(data.length, at + block))));
        }
        boolean one = sums.size() == 20;
        byte[] digest = one ? sums.toByteArray() : MessageDigest.getInstance("SHA-1").digest(sums.toByteArray());
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(one ? 0x16 : 0x96);
        tag.write(digest);
        return b64(tag.toByteArray());
    }

    // A 64x64 PNG in a colour taken from the path, with a lighter band so it is not flat.
    static byte[] png(String seed) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = new Color(seed.hashCode() & 0xFFFFFF);
        g.setColor(color);
        g.fillRect(0, 0, 64, 64);
        g.setColor(color.brighter());
        g.fillRect(0, 24, 64, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
