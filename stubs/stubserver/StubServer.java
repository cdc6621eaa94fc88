// Stand-in for the app's backend and the NIM cloud relay (neither server can be had): a JDK HTTP server on
// 127.0.0.1 that answers every "methodName" path from its data, stores uploads, serves files, the APK update
// list and the H5 bundle, relays NIM items between accounts and acts for the door pad, the property office and shops.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
    interface H {
        JSONObject handle(Req r) throws Exception;
    }

    /** One request: path without leading "/", form fields (and query), an uploaded file if any. */
    static class Req {
        String path;
        final Map<String, String> params = new HashMap<>();
        byte[] file;
        String fileName;

        String p(String k) {
            String v = params.get(k);
            return v == null ? "" : v.trim();
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(p(k));
            } catch (Exception e) {
                return def;
            }
        }
    }

    private static StubServer instance;

    final Store db;
    final Relay relay = new Relay();
    final Map<String, H> routes = new HashMap<>();
    final Parties parties;
    final File filesDir;
    final File h5Dir;
    final File romDir;
    private final HttpServer http;
    private final int port;

    private StubServer(int port) throws IOException {
        this.port = port;
        db = new Store(Store.readSeed());
        filesDir = dir("stubserver.files", new File(System.getProperty("java.io.tmpdir"), "stubserver-files-" + port));
        h5Dir = System.getProperty("stubserver.h5") != null ? new File(System.getProperty("stubserver.h5")) : new File("stubs/stubserver/h5");
        romDir = dir("stubserver.rom", new File(filesDir, "rom"));
        parties = new Parties(this);
        new Accounts(this).register(routes);
        new Families(this).register(routes);
        new Boards(this).register(routes);
        new Shop(this).register(routes);
        parties.register(routes);
        Api.seedImages(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        Thread starter = new Thread(http::start); // its dispatcher thread inherits daemon: a test JVM may exit without stop()
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.out.println("stubserver: listening on " + baseUrl());
    }

    private static File dir(String prop, File def) {
        File f = System.getProperty(prop) != null ? new File(System.getProperty(prop)) : def;
        f.mkdirs();
        return f;
    }

    // ---- Java API for tests and the start command ----

    /** Starts the server on 127.0.0.1:port, or returns the running one. */
    public static synchronized StubServer start(int port) {
        if (instance == null) {
            try {
                instance = new StubServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("stubserver: cannot listen on " + port, e);
            }
        }
        return instance;
    }

    public static synchronized StubServer get() {
        return instance;
    }

    /** Stops the server; the next start() begins again from the seed. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public Store store() {
        return db;
    }

    public void push(String fromAccid, String toAccid, String kind, String bodyJson) {
        synchronized (db) {
            deliver(fromAccid, toAccid, kind, bodyJson);
        }
    }

    /** Sends one of the app's custom notifications (the JSON that CustomNotificationHandler reads). */
    public void notify(String fromAccid, String toAccid, JSONObject content) {
        JSONObject body = new JSONObject();
        body.put("content", JSON.toJSONString(content, SerializerFeature.DisableCircularReferenceDetect));
        push(fromAccid, toAccid, "notify", body.toJSONString());
    }

    /** Items waiting for accid (not removed). */
    public List<JSONObject> pending(String accid) {
        return relay.pending(accid);
    }

    /** The last SMS code sent to mobile for scene ("register", "retrieve"...), or null. */
    public String lastCaptcha(String mobile, String scene) {
        JSONObject c = db.find("captchas", "key", mobile + "/" + scene);
        return c == null ? null : c.getString("code");
    }

    public boolean online(String accid) {
        return relay.online(accid);
    }

    /** The door pad of padAccid rings every member of its family from deviceName; answers the call's session. */
    public long padCall(String padAccid, String deviceName) {
        synchronized (db) {
            return parties.padCall(padAccid, deviceName);
        }
    }

    /** The door pad of padAccid ends its present call (door code 2 to the family). */
    public void padHangup(String padAccid) {
        synchronized (db) {
            parties.padHangup(padAccid);
        }
    }

    /** The pad sends a smart-home alarm (door code 101) to its family. */
    public void padAlarm(String padAccid, int status, String name, String value) {
        synchronized (db) {
            parties.padAlarm(padAccid, status, name, value);
        }
    }

    /** Door unlocks done by the pad, newest last: {padAccid, by, device, time}. */
    public List<JSONObject> unlocks(String padAccid) {
        return db.rows("unlocks", "padAccid", padAccid);
    }

    /** The property office of communityId posts a notice; answers the stored message. */
    public JSONObject postNotice(String communityId, String title, String text) {
        synchronized (db) {
            return parties.postNotice(communityId, title, text);
        }
    }

    /** The property office makes memberId the owner of family homeId (custom notification type 10). */
    public void setOwner(String homeId, String memberId) {
        synchronized (db) {
            parties.setOwner(homeId, memberId);
        }
    }

    /** The pad of padAccid adds (type 106) or removes (type 105) memberId in its room. */
    public void padRoom(String padAccid, String memberId, boolean join) {
        synchronized (db) {
            parties.padRoom(padAccid, memberId, join);
        }
    }

    /** A plain system message (custom notification type 107) from fromAccid. */
    public void systemMessage(String fromAccid, String toAccid, String text) {
        JSONObject n = new JSONObject(true);
        n.put("type", "107");
        n.put("content", text);
        notify(fromAccid, toAccid, n);
    }

    /** The shop moves an order (by id or order number) to a new state; answers the order. */
    public JSONObject moveOrder(String orderIdOrNo, int orderStatus) {
        synchronized (db) {
            return parties.moveOrder(orderIdOrNo, orderStatus);
        }
    }

    /** What the acted-for accounts (pad, property office, shop) received: {accid, from, kind, body, time}. */
    public List<JSONObject> inbox(String accid) {
        return db.rows("inbox", "accid", accid);
    }

    /** Adds an app version to /rom/checkMobile ("a.b.c.<versionCode>"); apk may be null. */
    public JSONObject addVersion(String version, boolean necessaryUpdate, String remark, File apk) throws IOException {
        JSONObject v = new JSONObject(true);
        v.put("version", version);
        v.put("necessaryUpdate", necessaryUpdate);
        v.put("remark", remark);
        if (apk != null) {
            Files.copy(apk.toPath(), new File(romDir, apk.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            v.put("file", apk.getName());
        }
        synchronized (db) {
            db.insert("versions", v);
        }
        return v;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        start(port);
        Thread.currentThread().join();
    }

    // ---- delivery: server-acted parties get their items at once, people through the relay ----

    /** Queues or hands over an item; answers whether the addressee is online. */
    boolean deliver(String from, String to, String kind, String body) {
        return deliver(from, to, kind, body, System.currentTimeMillis());
    }

    boolean deliver(String from, String to, String kind, String body, long time) {
        if (parties.actsFor(to)) {
            parties.receive(from, to, kind, body);
            return true;
        }
        relay.queue(from, to, kind, body, time);
        return relay.online(to);
    }

    // ---- NIM relay (only nim/poll waits, and it waits outside the data lock) ----

    private JSONObject nim(Req r) {
        String accid = r.p("accid");
        JSONObject o = new JSONObject(true);
        switch (r.path) {
            case "nim/login": {
                JSONObject m;
                synchronized (db) {
                    m = db.find("members", "accid", accid);
                }
                if (m == null || !r.p("token").equals(m.getString("token"))) {
                    o.put("result", false);
                    o.put("code", 302);
                    return o;
                }
                o.put("result", true);
                o.put("session", relay.login(accid));
                return o;
            }
            case "nim/logout":
                relay.logout(accid, r.params.get("session"));
                o.put("result", true);
                return o;
            case "nim/send": {
                String kind = r.p("kind").isEmpty() ? "msg" : r.p("kind");
                long time = System.currentTimeMillis();
                boolean online;
                synchronized (db) {
                    online = deliver(r.p("from"), r.p("to"), kind, r.params.get("body") == null ? "{}" : r.params.get("body"), time);
                }
                o.put("result", true);
                o.put("time", time);
                o.put("online", online);
                return o;
            }
            case "nim/poll":
                return relay.poll(accid, r.params.get("session"), r.i("wait", 0));
            default:
                return Api.fail("unknown method " + r.path, 404);
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*"); // the H5 pages are file:// pages
        try {
            Req r = new Req();
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) path = path.substring(1);
            r.path = path.trim();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) form(q, r.params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
                multipart(body, ct, r);
            } else if (ct != null && ct.toLowerCase().contains("x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8), r.params);
            } else if (body.length > 0) {
                r.file = body;
            }
            if (r.path.isEmpty() && r.params.containsKey("methodName")) {
                r.path = r.p("methodName").replaceFirst("^/+", "");
            }
            if ("GET".equals(ex.getRequestMethod()) && sendFile(ex, r.path)) return;
            H h = routes.get(r.path);
            JSONObject answer;
            if (r.path.startsWith("nim/")) {
                answer = nim(r);
            } else if (h == null) {
                answer = Api.fail("unknown method " + r.path, 404);
            } else {
                synchronized (db) {
                    answer = h.handle(r);
                }
            }
            byte[] out = JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] out = JSON.toJSONString(Api.fail("server error: " + e, 500)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length); // the app reads result/msg; other codes count as no answer
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private boolean sendFile(HttpExchange ex, String path) throws IOException {
        File f = null;
        if (path.startsWith("files/")) f = new File(filesDir, path.substring(6));
        else if (path.startsWith("rom/files/")) f = new File(romDir, path.substring(10));
        else if (path.equals("themes/update.json")) {
            byte[] out = h5List().toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
            return true;
        } else if (path.startsWith("themes/")) f = new File(h5Dir, path.substring(7));
        if (f == null) return false;
        File base = path.startsWith("themes/") ? h5Dir : path.startsWith("rom/") ? romDir : filesDir;
        if (!f.getCanonicalPath().startsWith(base.getCanonicalPath()) || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return true;
        }
        String n = f.getName().toLowerCase();
        ex.getResponseHeaders().set("Content-Type", n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg")
                ? "image/jpeg" : n.endsWith(".html") ? "text/html;charset=utf-8" : n.endsWith(".js") ? "application/javascript"
                : n.endsWith(".css") ? "text/css" : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(f.toPath(), os);
        }
        ex.close();
        return true;
    }

    /** The H5 bundle: every file under h5Dir with its path and upper-case MD5. */
    JSONArray h5List() {
        JSONArray list = new JSONArray();
        List<File> files = new ArrayList<>();
        walk(h5Dir, files);
        for (File f : files) {
            JSONObject o = new JSONObject(true);
            o.put("filename", h5Dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
            o.put("hash", md5(f));
            o.put("status", "1");
            list.add(o);
        }
        return list;
    }

    private static void walk(File d, List<File> out) {
        File[] fs = d.listFiles();
        if (fs == null) return;
        java.util.Arrays.sort(fs);
        for (File f : fs) {
            if (f.isDirectory()) walk(f, out);
            else out.add(f);
        }
    }

    static String md5(File f) {
        try {
            return md5bytes(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    static String md5bytes(byte[] b) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Stores bytes under filesDir; answers the URL that serves them. */
    String saveFile(byte[] bytes, String name) throws IOException {
        String ext = ".jpg";
        if (name != null && name.lastIndexOf('.') > 0) ext = name.substring(name.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "");
        String file;
        synchronized (db) {
            file = "u" + db.newId() + ext;
        }
        Files.write(new File(filesDir, file).toPath(), bytes);
        return baseUrl() + "files/" + file;
    }

    private static void form(String s, Map<String, String> out) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String ct, Req r) {
        int bi = ct.indexOf("boundary=");
        if (bi < 0) return;
        String boundary = ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, sep, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2 >= headEnd + 4 ? next - 2 : next; // drop the CRLF before the boundary
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (fileName != null || head.toLowerCase().contains("content-type:") && !head.toLowerCase().contains("text/plain")) {
                if (r.file == null || "file".equals(name)) {
                    r.file = data;
                    r.fileName = fileName;
                }
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
