/*
 * Stub of the app's servers, for the start command and the tests only (not part of the app).
 * The monitor hosts, the sprint domain host, the media upload host and the plain-http
 * maintenance host can't be had here. This answers what the app's native code requests,
 * from stub-data.json and from what the app sends it. It listens on loopback behind a small
 * proxy: start() points the JVM's https/http proxy and trust-store properties at it, so the
 * app's OkHttp clients reach it with no URL in the app changed.
 */
package com.braridex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Both loopback servers pass each request to handle, which strips any port from Host, parses the
 * query and lets route match a few host-and-path pairs first, then paths alone. Member paths find
 * the member through the tokens map that login and issueToken fill, and checkMember answers 401
 * for an unknown token or a banned member. The proxy reads a request head up to its blank line,
 * then either answers CONNECT itself and tunnels to the https server or forwards the head to the
 * http server, copying bytes both ways. start must come first: it builds the servers once and
 * calls reset, which reloads the data, replaces the Member objects and clears tokens and records.
 */
public final class StubServer {

    public static final String MAINTENANCE_URL = "http://jsboard.com/doc/survey-monitor/ja/";
    private static final String BAN_HEADER = "X-JS-FASTASK-STATUS";
    private static final String PASSWORD = "stub-trust";

    private static StubServer instance;

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stub-server");
        thread.setDaemon(true);
        return thread;
    });
    private final int httpsPort;
    private final int httpPort;

    // the world as stub-data.json sets it, and what the app has sent since
    private JSONObject settings;
    private List<String> news;
    private List<Member> members;
    private final Map<String, Member> tokens = Collections.synchronizedMap(new HashMap<>());
    private final List<Map<String, String>> screenshotLogs = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> deviceTokenRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<>());

    public static final class Member {
        public final String name;
        public final String mail;
        final String password;
        public final boolean banned;
        final JSONObject sprint;
        public final Set<String> reviewsShown = Collections.synchronizedSet(new HashSet<>());
        public final Set<String> deviceTokens = Collections.synchronizedSet(new HashSet<>());
        public boolean sprintFinished;

        Member(JSONObject json) throws JSONException {
            name = json.getString("name");
            mail = json.getString("mail");
            password = json.getString("password");
            banned = json.getBoolean("banned");
            sprint = json.optJSONObject("sprint");
        }
    }

    /** Starts the stub once, with the data of stub-data.json, and points the JVM at it. */
    public static synchronized StubServer start() {
        try {
            if (instance == null) {
                instance = new StubServer();
            }
            instance.reset();
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    private StubServer() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HeldCertificate certificate = new HeldCertificate.Builder()
                .commonName("stub")
                .addSubjectAlternativeName("*.survey-service.example")
                .addSubjectAlternativeName("*.survey-app.example")
                .addSubjectAlternativeName("*.service-a.example")
                .addSubjectAlternativeName("*.service-b.example")
                .addSubjectAlternativeName("media-host.example")
                .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverCertificates.sslContext()));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        https.start();
        httpsPort = https.getAddress().getPort();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        httpPort = http.getAddress().getPort();

        ServerSocket proxy = new ServerSocket(0, 50, loopback);
        executor.execute(() -> acceptProxyConnections(proxy));

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("stub", certificate.certificate());
        File trustFile = File.createTempFile("stub-trust", ".p12");
        trustFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trustStore.store(out, PASSWORD.toCharArray());
        }

        String port = String.valueOf(proxy.getLocalPort());
        System.setProperty("https.proxyHost", loopback.getHostAddress());
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.proxyHost", loopback.getHostAddress());
        System.setProperty("http.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Back to the data of stub-data.json: no tokens, nothing recorded. */
    public synchronized void reset() throws IOException, JSONException {
        JSONObject data;
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        settings = data.getJSONObject("settings");
        news = new ArrayList<>();
        JSONArray newsTimes = data.getJSONArray("news");
        for (int i = 0; i < newsTimes.length(); i++) {
            news.add(newsTimes.getString(i));
        }
        Collections.sort(news);
        members = new ArrayList<>();
        JSONArray memberList = data.getJSONArray("members");
        for (int i = 0; i < memberList.length(); i++) {
            members.add(new Member(memberList.getJSONObject(i)));
        }
        tokens.clear();
        screenshotLogs.clear();
        deviceTokenRequests.clear();
        uploads.clear();
    }

    // ---- the world, for the start and the tests to set and read

    public JSONObject settings() {
        return settings;
    }

    public Member member(String mail) {
        for (Member member : members) {
            if (member.mail.equals(mail)) {
                return member;
            }
        }
        return null;
    }

    public Member memberOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public String passwordOf(String mail) {
        return member(mail).password;
    }

    public List<Map<String, String>> screenshotLogs() {
        return screenshotLogs;
    }

    public List<Map<String, String>> deviceTokenRequests() {
        return deviceTokenRequests;
    }

    public List<byte[]> uploads() {
        return uploads;
    }

    // ---- the proxy: CONNECT tunnels to the https server, plain requests go to the http server

    private void acceptProxyConnections(ServerSocket proxy) {
        while (true) {
            try {
                Socket client = proxy.accept();
                executor.execute(() -> proxy(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void proxy(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // the head ends with an empty line
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                byte[] bytes = head.toByteArray();
                int n = bytes.length;
                if (n >= 4 && bytes[n - 4] == '\r' && bytes[n - 3] == '\n' && bytes[n - 2] == '\r' && bytes[n - 1] == '\n') {
                    break;
                }
            }
            boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            Socket server = new Socket(InetAddress.getLoopbackAddress(), connect ? httpsPort : httpPort);
            if (connect) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
            } else {
                server.getOutputStream().write(head.toByteArray());
            }
            executor.execute(() -> pump(server, client));
            pump(client, server);
        } catch (IOException e) {
            close(client);
        }
    }

    private void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the other side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // ---- the servers' answers

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            route(exchange, host, path, query);
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String host, String path, Map<String, String> query) throws IOException, JSONException {
        if (host.equals("jsboard.com") && path.equals("/doc/survey-monitor/ja/")) {
            send(exchange, 200, "text/html", page("メンテナンスのお知らせ", "ただいまメンテナンス中です。"));
            return;
        }
        if (host.equals("media-host.example") && path.equals("/spika/v1/file/upload")) {
            upload(exchange);
            return;
        }
        if (host.equals("web.service-b.example") && path.equals("/mobile_app/sprint_domain.txt")) {
            send(exchange, 200, "text/plain", settings.getString("sprintDomain") + "\n");
            return;
        }
        switch (path) {
            case "/mobile_app/app_version.json":
                sendJson(exchange, 200, new JSONObject().put("minVersionAndroid", settings.getString("minVersionAndroid")));
                return;
            case "/mobile_app/app_review.json":
                send(exchange, 200, "application/json", reviewPlacesJson());
                return;
            case "/mobile_app/login/index.php":
                login(exchange);
                return;
        }

        Member member = memberOfToken(query.get("token"));
        switch (path) {
            case "/mobile_app/monitor/index.php":
            case "/mobile_app/monitor/profile.php":
                if (checkMember(exchange, member)) {
                    if (settings.getBoolean("maintenance")) {
                        exchange.getResponseHeaders().add("Location", MAINTENANCE_URL);
                        send(exchange, 302, "text/plain", "");
                    } else if (path.endsWith("index.php")) {
                        send(exchange, 200, "text/html", page("マイページ", member.name + "さんのマイページ"));
                    } else {
                        send(exchange, 200, "text/html", page("プロフィール", member.name + "さんのプロフィール"));
                    }
                }
                return;
            case "/mobile_app/monitor/mypage_information_check.php":
                if (checkMember(exchange, member)) {
                    sendJson(exchange, 200, new JSONObject().put("UpdateTime", news.get(news.size() - 1)));
                }
                return;
            case "/mobile_app/monitor/review_check.php":
                if (checkMember(exchange, member)) {
                    String place = query.get("review_place");
                    boolean enabled = new JSONObject(reviewPlacesJson()).has(place);
                    boolean display = enabled && member.reviewsShown.add(place);
                    sendJson(exchange, 200, new JSONObject().put("review_display", display));
                }
                return;
            case "/mobile_app/monitor/sprint_status.php":
                sprintStatus(exchange, member);
                return;
            case "/mobile_app/monitor/sprint/finish.php":
                if (checkMember(exchange, member)) {
                    member.sprintFinished = true;
                    sendJson(exchange, 200, new JSONObject().put("result", 0));
                }
                return;
            case "/mobile_app/monitor/screenshot_log.php":
                Map<String, String> log = new HashMap<>(query);
                screenshotLogs.add(log);
                sendJson(exchange, 200, new JSONObject().put("result", 0));
                return;
            case "/mobile_app/monitor/device_token.php":
                deviceToken(exchange);
                return;
        }
        send(exchange, 404, "text/plain", "not found");
    }

    private void login(HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Member member = member(body.optString("login_mo_pc_mail"));
        if (member == null || !member.password.equals(body.optString("login_mo_password"))) {
            sendJson(exchange, 200, new JSONObject().put("error", "mail or password does not match"));
        } else if (checkMember(exchange, member)) {
            sendJson(exchange, 200, new JSONObject().put("token", issueToken(member.mail)));
        }
    }

    /** A new token for the member, as a login gives one. */
    public String issueToken(String mail) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, member(mail));
        return token;
    }

    /** The enabled review places, as app_review.json gives them: {"place": "1"}. */
    public String reviewPlacesJson() throws JSONException {
        JSONObject places = new JSONObject();
        JSONArray enabled = settings.getJSONArray("reviewPlaces");
        for (int i = 0; i < enabled.length(); i++) {
            places.put(enabled.getString(i), "1");
        }
        return places.toString();
    }

    /** An unknown token gets 401, a banned member 401 with the ban header. */
    private boolean checkMember(HttpExchange exchange, Member member) throws IOException {
        if (member == null) {
            send(exchange, 401, "text/plain", "unknown token");
            return false;
        }
        if (member.banned) {
            exchange.getResponseHeaders().add(BAN_HEADER, "ban-account");
            send(exchange, 401, "text/plain", "banned");
            return false;
        }
        return true;
    }

    private void sprintStatus(HttpExchange exchange, Member member) throws IOException, JSONException {
        if (member == null || member.sprint == null || member.sprintFinished) {
            sendJson(exchange, 200, new JSONObject().put("Result", 1));
            return;
        }
        JSONObject sprint = member.sprint;
        long now = System.currentTimeMillis() / 1000;
        JSONObject data = new JSONObject()
                .put("id", sprint.getString("id"))
                .put("status", sprint.getInt("status"))
                .put("scr_start_time", now - sprint.getLong("scrStartedAgo"))
                .put("chi_start_time", now - sprint.getLong("chiStartedAgo"))
                .put("time", now)
                .put("scr_image_url", sprint.getString("imageUrl"));
        sendJson(exchange, 200, new JSONObject().put("Result", 0).put("Data", data));
    }

    private void deviceToken(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Member member = memberOfToken(form.get("token"));
        if (checkMember(exchange, member)) {
            if ("unregister".equals(form.get("action"))) {
                member.deviceTokens.remove(form.get("device_token"));
            } else {
                member.deviceTokens.add(form.get("device_token"));
            }
            deviceTokenRequests.add(form);
            sendJson(exchange, 200, new JSONObject().put("result", 0));
        }
    }

    /** multipart/form-data with a part "file"; the header access-token is required. */
    private void upload(HttpExchange exchange) throws IOException, JSONException {
        if (exchange.getRequestHeaders().getFirst("access-token") == null) {
            send(exchange, 401, "text/plain", "no access token");
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        if (part < 0) {
            send(exchange, 400, "text/plain", "no file part");
            return;
        }
        int nameStart = text.indexOf("filename=\"", part);
        String name = nameStart < 0 ? "file" : text.substring(nameStart + 10, text.indexOf('"', nameStart + 10));
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        byte[] file = new byte[end - start];
        System.arraycopy(body, start, file, 0, file.length);
        uploads.add(file);
        JSONObject stored = new JSONObject()
                .put("id", String.valueOf(uploads.size()))
                .put("name", name)
                .put("size", file.length);
        sendJson(exchange, 200, new JSONObject().put("code", 1).put("data", new JSONObject().put("file", stored)));
    }

    // ---- plumbing

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form == null) {
            return values;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json", json.toString());
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
