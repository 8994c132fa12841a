package stub;

/*
 * Stands in for the vendor's backend, which is not here: one small HTTP server on this machine that
 * answers everything the kiosk app reaches through its server setting (CommonUtils.serverOverride):
 *  - POST /api/<method>               the Retrofit API (app.network.ApiService, 21 server jobs), see Api
 *  - GET|POST /webService/{qrmaster,vms,qfmaster}_webservice.php?sAction=...   INB/ITT/VMS, see WebService
 *  - GET /webService/developerAPI.php  the Wellenia BLE SDK licence server: it always refuses
 *  - GET .../applications_info*.txt, .../*.apk, .../userphoto/<file>   app versions, APK, user photos
 *  - PUT|GET /s3/<bucket>/<key>        the S3 bucket the app's TransferUtility uploads to (path-style)
 * Answers are worked out from the stored state, loaded from a JSON data file (stubs/backend/data.json);
 * what the app posts is kept in that state (and listed by posted()) and shows up in later answers.
 * Nothing is written back to the data file.
 *
 * Visitor (VMS and INB visitation) status values used in the data and in the replies:
 *   PENDING     registered, not yet checked in (VMS HelperState.status before CHECKIN)
 *   CHECKED_IN  checked in; ENTRY (coming back) keeps it, CHECKOUT moves on
 *   CHECKED_OUT checked out; RECHECKOUT is accepted only when the visitation's checkOut is "Y"
 * A visitation's visitDate/visitTime and departDate/departTime ("yyyy-MM-dd", "HH:mm:ss") give the
 * visit window the app reads into HelperState.visitDateTime/departDateTime; checkOut is "Y" or "N".
 * Access times number days as the app does (1 = Monday ... 7 = Sunday, 8 = a holiday of the user's division)
 * and use "HH:mm" times.
 *
 * Failure switches for tests: state().failures {"<method or sAction>": code} (or fail(name, code)):
 * code 500 answers HTTP 500, any other code answers code != 0 ({"code":n} / status or message "fail").
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubBackend {

    public static final String PENDING = "PENDING", CHECKED_IN = "CHECKED_IN", CHECKED_OUT = "CHECKED_OUT";

    /** The AES keys the app may use (app.api.PayloadEncryptor.KEY); each body is tried with all of them. */
    public static final String[] KEYS = {"AES_KEY_16_BYTES", "YOUR_AES_KEY_16B", "REPLACE_WITH_KEY"};

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final JsonObject store;
    private final List<JsonObject> posted = new ArrayList<>();
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    /** The key the app's last encrypted body was made with (null before the first one). */
    volatile String keyInUse;

    private StubBackend(int port, JsonObject store) throws IOException {
        this.store = store;
        for (String section : new String[]{"devices", "failures", "tokens", "antiPassback"}) {
            if (!store.has(section)) store.add(section, new JsonObject());
        }
        for (String section : new String[]{"admins", "companies", "users", "doors", "accessGroups", "accessTimes",
                "workCodes", "holidays", "visitors", "visitations", "ittUsers", "transactions", "statusLogs",
                "enrolments", "permissionChecks", "entryLogs", "s3Objects"}) {
            if (!store.has(section)) store.add(section, new JsonArray());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) with the state read from dataFile. */
    public static StubBackend start(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        return new StubBackend(port, data);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/backend/data.json");
        StubBackend backend = start(port, data);
        System.out.println("Stub backend at " + backend.url() + " (data " + data + ")");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live store (the data file's content plus everything posted). Lock on it when changing it. */
    public JsonObject state() {
        return store;
    }

    /** Every request that carried data, oldest first: {time, method, path, name, query, body}. */
    public List<JsonObject> posted() {
        synchronized (store) {
            return new ArrayList<>(posted);
        }
    }

    /** The posted requests of one API method or sAction. */
    public List<JsonObject> posted(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : posted()) if (name.equals(p.get("name").getAsString())) out.add(p);
        return out;
    }

    /** An object uploaded to the S3 stand-in ("bucket/key"), or null. */
    public byte[] object(String bucketAndKey) {
        synchronized (store) {
            return objects.get(bucketAndKey);
        }
    }

    /** Makes every later call of name fail: 500 = HTTP 500, otherwise reply code / "fail". */
    public void fail(String name, int code) {
        synchronized (store) {
            store.getAsJsonObject("failures").addProperty(name, code);
        }
    }

    public void clearFailures() {
        synchronized (store) {
            store.add("failures", new JsonObject());
        }
    }

    /** Encrypts JSON as the app does (for tests that build request bodies). */
    public static String encrypt(String json, String key) {
        try {
            byte[] plain = json.getBytes(StandardCharsets.UTF_8);
            byte[] padded = new byte[(plain.length + 15) / 16 * 16];
            System.arraycopy(plain, 0, padded, 0, plain.length);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            byte[] enc = c.doFinal(padded);
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16 + enc.length).put(iv).put(enc).array());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts an encryptedData value with whichever key gives JSON; null when none does. */
    JsonElement decrypt(String b64) {
        byte[] raw;
        try {
            raw = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (raw.length < 32 || raw.length % 16 != 0) return null;
        List<String> order = new ArrayList<>();
        if (keyInUse != null) order.add(keyInUse);
        for (String k : KEYS) if (!order.contains(k)) order.add(k);
        for (String key : order) {
            try {
                Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(raw, 0, 16));
                byte[] plain = c.doFinal(raw, 16, raw.length - 16);
                int n = plain.length;
                while (n > 0 && plain[n - 1] == 0) n--;
                String text = new String(plain, 0, n, StandardCharsets.UTF_8).trim();
                if (!text.startsWith("{") && !text.startsWith("[")) continue;
                JsonElement json = JsonParser.parseString(text);
                keyInUse = key;
                return json;
            } catch (Exception ignored) {
                // wrong key: try the next one
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- requests

    /** One request: its name is the API method or the sAction. */
    static final class Req {
        String method, path, name;
        final Map<String, String> query = new LinkedHashMap<>();
        byte[] body = new byte[0];
        JsonElement json;

        String q(String k) {
            String v = query.get(k);
            return v == null ? "" : v;
        }
    }

    /** A reply that ends a handler early with a non-zero code (or an sAction failure reason). */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            parseQuery(ex.getRequestURI().getRawQuery(), r.query);
            r.body = ex.getRequestBody().readAllBytes();
            String path = URLDecoder.decode(r.path, StandardCharsets.UTF_8);
            if (path.startsWith("/s3/")) {
                s3(ex, r, path.substring(4));
                return;
            }
            synchronized (store) {
                if (path.startsWith("/api/")) {
                    r.name = path.substring(5);
                    r.json = parseBody(r.body);
                    record(r);
                    if (forcedHttp500(ex, r.name)) return;
                    send(ex, 200, "application/json", GSON.toJson(new Api(this).call(r)));
                } else if (path.matches("/webService/(qrmaster|vms|qfmaster)_webservice\\.php")) {
                    r.json = parseBody(r.body);
                    if (r.json != null && r.json.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> e : r.json.getAsJsonObject().entrySet()) {
                            if (!r.query.containsKey(e.getKey()) && e.getValue().isJsonPrimitive()) {
                                r.query.put(e.getKey(), e.getValue().getAsString());
                            }
                        }
                    }
                    r.name = r.q("sAction");
                    record(r);
                    if (forcedHttp500(ex, r.name)) return;
                    String service = path.substring(12, path.indexOf('_'));
                    send(ex, 200, "application/json", GSON.toJson(new WebService(this).call(service, r)));
                } else if (path.equals("/webService/developerAPI.php")) {
                    r.name = "licence:" + r.q("sAction");
                    record(r);
                    // The Wellenia SDK licence server stand-in: every login is refused, nothing else is served.
                    send(ex, 200, "application/json", "{\"status\":\"failed\",\"data\":\"\"}");
                } else if (path.matches(".*/applications_info[^/]*\\.txt")) {
                    send(ex, 200, "text/plain", GSON.toJson(appVersion(path.substring(path.lastIndexOf('/') + 1))));
                } else if (path.endsWith(".apk")) {
                    String apk = store.has("apk") ? store.get("apk").getAsString() : "";
                    send(ex, 200, "application/vnd.android.package-archive", apk.getBytes(StandardCharsets.UTF_8));
                } else if (path.contains("/userphoto/")) {
                    String file = path.substring(path.lastIndexOf('/') + 1);
                    byte[] photo = null;
                    for (Map.Entry<String, byte[]> o : objects.entrySet()) {
                        if (o.getKey().endsWith("/" + file)) photo = o.getValue();
                    }
                    send(ex, 200, "image/png", photo != null ? photo : png(file.hashCode()));
                } else {
                    send(ex, 404, "text/plain", "not found: " + path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private boolean forcedHttp500(HttpExchange ex, String name) throws IOException {
        JsonElement f = store.getAsJsonObject("failures").get(name);
        if (f != null && f.getAsInt() == 500) {
            send(ex, 500, "text/plain", "forced failure");
            return true;
        }
        return false;
    }

    /** The forced reply code of name, or 0. */
    int forcedCode(String name) {
        JsonElement f = store.getAsJsonObject("failures").get(name);
        return f == null ? 0 : f.getAsInt();
    }

    private JsonElement parseBody(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return null;
        try {
            JsonElement json = JsonParser.parseString(text);
            if (json.isJsonObject() && json.getAsJsonObject().has("encryptedData")) {
                JsonElement plain = decrypt(json.getAsJsonObject().get("encryptedData").getAsString());
                JsonObject wrapped = new JsonObject();
                wrapped.add("decrypted", plain);
                return wrapped;
            }
            return json;
        } catch (Exception e) {
            JsonObject form = new JsonObject();
            Map<String, String> fields = new LinkedHashMap<>();
            parseQuery(text, fields);
            fields.forEach(form::addProperty);
            return form;
        }
    }

    private void record(Req r) {
        JsonObject p = new JsonObject();
        p.addProperty("time", now());
        p.addProperty("method", r.method);
        p.addProperty("path", r.path);
        p.addProperty("name", r.name);
        p.add("query", GSON.toJsonTree(r.query));
        p.add("body", r.json);
        posted.add(p);
    }

    private JsonObject appVersion(String file) {
        JsonObject versions = store.has("appVersions") ? store.getAsJsonObject("appVersions") : new JsonObject();
        if (versions.has(file) && versions.get(file).isJsonObject()) return versions.getAsJsonObject(file);
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : versions.entrySet()) {
            if (!e.getValue().isJsonObject()) out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    private void s3(HttpExchange ex, Req r, String bucketAndKey) throws IOException {
        synchronized (store) {
            if (r.method.equals("PUT")) {
                byte[] data = r.body;
                String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
                if ((sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"))) {
                    data = unchunk(data);
                }
                objects.put(bucketAndKey, data);
                String md5 = hex(md5Bytes(data));
                JsonObject o = new JsonObject();
                o.addProperty("bucket", bucketAndKey.substring(0, Math.max(0, bucketAndKey.indexOf('/'))));
                o.addProperty("key", bucketAndKey.substring(bucketAndKey.indexOf('/') + 1));
                o.addProperty("size", data.length);
                o.addProperty("md5", md5);
                o.addProperty("time", now());
                store.getAsJsonArray("s3Objects").add(o);
                r.name = "s3:PUT";
                r.json = o;
                record(r);
                ex.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
                send(ex, 200, "application/xml", new byte[0]);
            } else {
                byte[] data = objects.get(bucketAndKey);
                if (data == null) {
                    send(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>");
                } else {
                    ex.getResponseHeaders().add("ETag", "\"" + hex(md5Bytes(data)) + "\"");
                    send(ex, 200, "application/octet-stream", r.method.equals("HEAD") ? new byte[0] : data);
                }
            }
        }
    }

    /** Removes the aws-chunked framing ("<hex size>;chunk-signature=...\r\n<data>\r\n" ... "0;...") of a PUT body. */
    static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            String header = new String(in, i, eol - i, StandardCharsets.US_ASCII);
            int semi = header.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    static byte[] md5Bytes(byte[] data) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) {
        return hex(md5Bytes(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject o, String k) {
        String v = s(o, k);
        try {
            return v.isEmpty() ? 0 : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean b(JsonObject o, String k) {
        String v = s(o, k);
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("Y") || v.equals("1");
    }

    static Iterable<JsonObject> objs(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return Collections.unmodifiableList(out);
    }

    JsonArray arr(String section) {
        return store.getAsJsonArray(section);
    }

    /** The first object of a section whose field equals value (compared as text), or null. */
    JsonObject find(String section, String field, String value) {
        for (JsonObject o : objs(arr(section))) if (s(o, field).equals(value) && !value.isEmpty()) return o;
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** A small solid-colour 16x16 PNG (the colour comes from seed), made in code. */
    static byte[] png(int seed) {
        try {
            int w = 16, h = 16;
            byte[] raw = new byte[h * (1 + w * 3)];
            for (int y = 0; y < h; y++) {
                int row = y * (1 + w * 3);
                for (int x = 0; x < w; x++) {
                    raw[row + 1 + x * 3] = (byte) (seed >> 16);
                    raw[row + 2 + x * 3] = (byte) (seed >> 8);
                    raw[row + 3 + x * 3] = (byte) seed;
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw);
            d.finish();
            byte[] buf = new byte[raw.length + 64];
            int n = d.deflate(buf);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                    .put((byte) 0).put((byte) 0).put((byte) 0).array());
            byte[] idat = new byte[n];
            System.arraycopy(buf, 0, idat, 0, n);
            chunk(out, "IDAT", idat);
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
