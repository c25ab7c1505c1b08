// Stands in for the internet the app talks to: a forward HTTP proxy on 127.0.0.1 that answers by host
// (sign-in, captcha, club API, Qiniu upload, CDN, images, downloads). https arrives as CONNECT and is
// answered with TLS under a certificate made at start with keytool, which this JVM is made to trust.
package club.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    public static final String[] HOSTS = {"id.api.example", "preid.api.example", "id.api.vendor.example",
            "preid.api.vendor.example", "club.api.example", "preclub.api.example", "upload.qiniu.com",
            "up.qiniu.com", "upload-cdn.example", "img.club.example", "download.club.example"};
    private static final String PASS = "stubpass";
    private static StubServer running;

    private final SignInStub signIn = new SignInStub();
    private final StorageStub storage = new StorageStub();
    private final ClubStub club = new ClubStub(signIn, storage);
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final Set<String> down = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> broken = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final List<String> hosts = Collections.synchronizedList(new ArrayList<String>());
    private final ServerSocket server;
    private final SSLSocketFactory tls;

    interface Handler {
        Response handle(Request r) throws Exception;
    }

    public static synchronized StubServer start() {
        if (running == null) {
            try {
                running = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        return running;
    }

    private StubServer() throws Exception {
        System.setProperty("java.awt.headless", "true");
        for (int i = 0; i < HOSTS.length; i++) {
            handlers.put(HOSTS[i], i < 4 ? signIn : i < 6 ? club : storage);
        }
        tls = makeTls();
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        String port = String.valueOf(server.getLocalPort());
        for (String scheme : new String[] {"http", "https"}) {
            // With these properties set, the JVM's default URL connections go through this proxy,
            // so requests from this process do not reach the real hosts.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "stub-conn");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "stub-accept");
        accept.setDaemon(true);
        accept.start();
        System.out.println("[stub] proxy on 127.0.0.1:" + port);
    }

    // Makes a key and self-signed certificate for every host served; returns the server-side factory and
    // makes the JVM's default TLS context trust that certificate.
    private static SSLSocketFactory makeTls() throws Exception {
        File dir = Files.createTempDirectory("stub-tls").toFile();
        File file = new File(dir, "stub.p12");
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) {
            san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        }
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stub",
                "-ext", san.toString(), "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", PASS, "-keypass", PASS).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        keys.load(in, PASS.toCharArray());
        in.close();
        file.delete();
        dir.delete();
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("stub", keys.getCertificate("stub"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext serverSide = SSLContext.getInstance("TLS");
        serverSide.init(kmf.getKeyManagers(), null, null);
        SSLContext clientSide = SSLContext.getInstance("TLS");
        clientSide.init(null, tmf.getTrustManagers(), null);
        // The trust store given to the JVM-wide default context and to HttpsURLConnection holds
        // only the stub certificate, so after start those default clients reject certificates
        // issued by real certificate authorities.
        SSLContext.setDefault(clientSide);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.getSocketFactory());
        return serverSide.getSocketFactory();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void setDown(String host, boolean isDown) {
        if (isDown) {
            down.add(host);
        } else {
            down.remove(host);
        }
    }

    // A broken host answers every request with a gateway's HTML page instead of its own answer.
    public void setBroken(String host, boolean isBroken) {
        if (isBroken) {
            broken.add(host);
        } else {
            broken.remove(host);
        }
    }

    public List<String> hosts() {
        return hosts;
    }

    public SignInStub signIn() {
        return signIn;
    }

    public ClubStub club() {
        return club;
    }

    public StorageStub storage() {
        return storage;
    }

    public void stop() {
        synchronized (StubServer.class) {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
            for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
                System.clearProperty(key);
            }
            running = null;
        }
    }

    // One connection: HTTP/1.1 requests with keep-alive; a CONNECT switches the socket to TLS for that host.
    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(120000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            String tunnelHost = null;
            while (true) {
                String line = readLine(in);
                if (line == null) {
                    break;
                }
                if (line.isEmpty()) {
                    continue;
                }
                String[] first = line.split(" ");
                Map<String, String> headers = new HashMap<String, String>();
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
                if (first[0].equals("CONNECT")) {
                    String host = first[1].replaceFirst(":\\d+$", "");
                    // A real forward proxy would open a tunnel to any reachable host; here a
                    // CONNECT to a host without a handler is refused with 502 and the connection
                    // is closed.
                    if (!handlers.containsKey(host)) {
                        hosts.add(host);
                        log("CONNECT", first[1], "", 502);
                        write(out, new Response(502, "text/plain", "unknown host".getBytes()), false);
                        break;
                    }
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    SSLSocket ssl = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), true);
                    ssl.setUseClientMode(false);
                    in = new DataInputStream(new BufferedInputStream(ssl.getInputStream()));
                    out = ssl.getOutputStream();
                    tunnelHost = host;
                    continue;
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                Request r = new Request(first[0], first[1], tunnelHost, headers, readBody(in, headers));
                // HTTP/1.0 requests are always closed after one answer, even when they ask for
                // keep-alive, which an HTTP/1.0 server may honour.
                boolean keep = first.length > 2 && first[2].equals("HTTP/1.1") && !"close".equalsIgnoreCase(headers.get("connection"));
                write(out, answer(r), keep);
                if (!keep) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private Response answer(Request r) {
        hosts.add(r.host);
        Handler h = handlers.get(r.host);
        Response res;
        if (h == null) {
            // A plain request for a host without a handler also gets 502 instead of being
            // forwarded upstream.
            res = new Response(502, "text/plain", "unknown host".getBytes());
        } else if (down.contains(r.host)) {
            // Down is checked only per request, so a CONNECT to a down host still succeeds and the
            // 503 arrives inside the tunnel, where a real proxy could not reach the host and would
            // fail the CONNECT itself.
            res = new Response(503, "text/plain", "down".getBytes());
        } else if (broken.contains(r.host)) {
            res = new Response(200, "text/html", "<html>502 Bad Gateway</html>".getBytes());
        } else {
            try {
                res = h.handle(r);
            } catch (Exception e) {
                e.printStackTrace();
                res = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
        log(r.method, r.host, r.path, res.status);
        return res;
    }

    // Puts key, value, key, value... into a JSON object; the checked JSONException becomes unchecked.
    static JSONObject set(JSONObject o, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject json(Object... keysAndValues) {
        return set(new JSONObject(), keysAndValues);
    }

    static Response error(int code, String message) {
        return Response.json(200, json("error_code", code, "error", message));
    }

    static void log(String method, String host, String path, int status) {
        System.out.println("[stub] " + method + " " + host + path + " -> " + status);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static byte[] readBody(DataInputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                byte[] chunk = new byte[size];
                in.readFully(chunk);
                body.write(chunk);
            }
            for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                // trailers are not used
            }
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        in.readFully(body);
        return body;
    }

    private static void write(OutputStream out, Response res, boolean keep) throws IOException {
        // Every status other than 200 and 404 gets the reason phrase Error rather than its
        // standard phrase, such as Service Unavailable for 503.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(res.status).append(' ')
                .append(res.status == 200 ? "OK" : res.status == 404 ? "Not Found" : "Error").append("\r\n")
                .append("Content-Type: ").append(res.type).append("\r\n")
                .append("Content-Length: ").append(res.body.length).append("\r\n")
                .append("Connection: ").append(keep ? "keep-alive" : "close").append("\r\n");
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(res.body);
        out.flush();
    }

    // A request with its host, path, and parameters from the query, a form body or a multipart body.
    static final class Request {
        final String method;
        final String host;
        final String path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final Map<String, String> fileTypes = new HashMap<String, String>();

        Request(String method, String target, String tunnelHost, Map<String, String> headers, byte[] body)
                throws IOException {
            this.method = method;
            Matcher m = Pattern.compile("^(?:https?://([^/:?]+)(?::\\d+)?)?([^?]*)(?:\\?(.*))?$").matcher(target);
            m.matches();
            String hostHeader = headers.containsKey("host") ? headers.get("host").replaceFirst(":\\d+$", "") : "";
            host = m.group(1) != null ? m.group(1).toLowerCase(Locale.ROOT) : tunnelHost != null ? tunnelHost : hostHeader;
            path = m.group(2).isEmpty() ? "/" : m.group(2);
            parseForm(m.group(3));
            String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/form-data") && boundary.find()) {
                parseMultipart(body, boundary.group(1));
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parseForm(String form) throws IOException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (part.startsWith("--") || split < 0 || !part.endsWith("\r\n")) {
                    continue;
                }
                String head = part.substring(0, split);
                byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) {
                    continue;
                }
                Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
                if (head.contains("filename=")) {
                    files.put(name.group(1), content);
                    fileTypes.put(name.group(1), type.find() ? type.group(1) : "application/octet-stream");
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
        }

        // A parameter, trimmed; "" when absent.
        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }
    }

    static final class Response {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response json(int status, Object json) {
            return new Response(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
