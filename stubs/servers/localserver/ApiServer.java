/*
 * Stand-in for the program's HTTP API server, which can't be had: a small working replacement on
 * the JDK's own HTTP server, serving the routes of http/ApiService.kt and the file upload of
 * utils/upload/FileUploadManager. It keeps accounts, SMS codes, reports, statistics and uploaded
 * files in memory; the warnings, signatures, announcements and version it serves come from
 * api-data.json beside it. Every answer is the JSON that http.subscriber.Response reads:
 * {"code": ..., "msg": ..., "data": ...}, sent with HTTP status 200.
 * No part of the app: tests and the README's start command run it on its own thread; run alone:
 * mvn -B -q test-compile exec:java -Dexec.mainClass=localserver.ApiServer -Dexec.classpathScope=test
 *     -Dbrivitor.server=http://127.0.0.1:8080
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class ApiServer {
    /** The record type of each report route, as RecordEntity numbers them. */
    private static final Map<String, Integer> REPORT_TYPES = Map.of(
            "safety", 0, "buildings", 1, "casualties", 2, "traffic", 3, "others", 4);

    private final HttpServer server;
    private final JsonObject data;
    private final File uploads;
    private final Random random = new Random();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    /** What each POST route stored, by its path ("v1/feedback/buildings", "v1/mark", ...). */
    private final Map<String, List<JsonObject>> posted = new HashMap<>();
    private final List<JsonObject> records = new ArrayList<>();

    public ApiServer(int port, File dataFile) throws IOException {
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        uploads = Files.createTempDirectory("api-uploads").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port of the URL the system property brivitor.server names. */
    public static ApiServer start() throws IOException {
        URI uri = URI.create(System.getProperty("brivitor.server", "http://127.0.0.1:8080"));
        ApiServer api = new ApiServer(uri.getPort(), new File(System.getProperty("api.data", "stubs/servers/api-data.json")));
        api.server.start();
        return api;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("API stand-in listening at " + System.getProperty("brivitor.server", "http://127.0.0.1:8080"));
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS code last issued to a phone: what the user would read in the message. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The bodies posted to a route, oldest first. */
    public synchronized List<JsonObject> posted(String path) {
        return new ArrayList<>(posted.getOrDefault(path, List.of()));
    }

    public File uploadedFile(String name) {
        return new File(uploads, name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.equals("api/upload") && method.equals("POST")) {
                reply = upload(exchange);
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                JsonObject json = body.length == 0 ? new JsonObject()
                        : new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                synchronized (this) {
                    reply = route(method, path, query, json);
                }
            }
        } catch (RuntimeException e) {
            reply = answer(400, "bad request: " + e.getMessage(), null);
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String method, String path, Map<String, String> query, JsonObject body) {
        String key = method + " " + path;
        switch (key) {
            case "POST v1/login":
                if (body.get("password").getAsString().equals(passwords.get(body.get("phone").getAsString()))) {
                    return answer(200, "登录成功", null);
                }
                return answer(401, "手机号或密码错误", null);
            case "POST v1/users":
                if (passwords.containsKey(body.get("phone").getAsString())) return answer(409, "该手机号已注册", null);
                passwords.put(body.get("phone").getAsString(), body.get("password").getAsString());
                return answer(201, "注册成功", null);
            case "PUT v1/users": {
                String phone = body.get("phone").getAsString();
                if (!passwords.containsKey(phone)) return answer(404, "该手机号未注册", null);
                String code = smsCodes.get(phone);
                if (code == null || !code.equals(body.get("verificationCode").getAsString())) {
                    return answer(400, "短信验证码不正确", null);
                }
                smsCodes.remove(phone);
                passwords.put(phone, body.get("password").getAsString());
                return answer(200, "密码已修改", null);
            }
            case "GET v1/verification": {
                String phone = query.get("phone");
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone, code);
                System.out.println("SMS to " + phone + ": verification code " + code);
                return answer(200, "短信已发送", null);
            }
            case "GET v1/signature":
                return answer(200, "", newerThan(data.getAsJsonArray("signatures"), "key", Long.parseLong(query.get("key"))));
            case "GET v1/version":
                return answer(200, "", data.get("version"));
            case "GET v1/earlywarnings":
                return answer(200, "", latestUpdates(Long.parseLong(query.get("start_at")), Integer.parseInt(query.get("updates"))));
            case "GET v1/feedback": {
                JsonArray mine = new JsonArray();
                for (JsonObject record : records) {
                    if (record.get("phone").getAsString().equals(query.get("phone"))
                            && record.get("id").getAsInt() > Integer.parseInt(query.get("id"))) {
                        JsonObject row = record.deepCopy();
                        row.remove("phone");
                        mine.add(row);
                    }
                }
                return answer(200, "", mine);
            }
            case "GET v1/announcements":
                return answer(200, "", newerThan(data.getAsJsonArray("announcements"), "id", Long.parseLong(query.get("id"))));
            case "POST v1/mark":
            case "POST v1/statistics/earlywarning-effect":
            case "POST v1/feedback/usage":
                posted.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
                return answer(201, "已收到", null);
            default:
                if (method.equals("GET") && path.startsWith("v1/earlywarnings/")) {
                    return answer(200, "", updatesOf(Long.parseLong(path.substring("v1/earlywarnings/".length()))));
                }
                if (method.equals("POST") && path.startsWith("v1/feedback/")
                        && REPORT_TYPES.containsKey(path.substring("v1/feedback/".length()))) {
                    return report(path, body);
                }
                return answer(404, "no route " + key, null);
        }
    }

    /** A disaster report or safety survey, kept as the sender's record. */
    private JsonObject report(String path, JsonObject body) {
        if (!body.has("phone")) {
            return answer(401, "请先登录", null);
        }
        posted.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
        JsonObject record = new JsonObject();
        record.addProperty("id", records.size() + 1);
        record.addProperty("type", REPORT_TYPES.get(path.substring("v1/feedback/".length())));
        record.addProperty("uploadAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        record.addProperty("phone", body.get("phone").getAsString());
        records.add(record);
        return answer(201, "上报成功", null);
    }

    /** The whole list when any item's field passes the given value (clients replace their copy). */
    private static JsonArray newerThan(JsonArray items, String field, long after) {
        JsonArray newer = new JsonArray();
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get(field).getAsLong() > after) newer.add(item);
        }
        return field.equals("key") && newer.size() > 0 ? items : newer;
    }

    /** Each event's latest update, for events after the given start time and update count. */
    private JsonArray latestUpdates(long startAt, int updates) {
        Map<Long, JsonObject> latest = new HashMap<>();
        for (JsonElement element : data.getAsJsonArray("earlywarnings")) {
            JsonObject warning = element.getAsJsonObject();
            JsonObject known = latest.get(warning.get("eventId").getAsLong());
            if (known == null || known.get("updates").getAsInt() < warning.get("updates").getAsInt()) {
                latest.put(warning.get("eventId").getAsLong(), warning);
            }
        }
        JsonArray newer = new JsonArray();
        latest.values().stream()
                .filter(w -> w.get("startAt").getAsLong() > startAt
                        || w.get("startAt").getAsLong() == startAt && w.get("updates").getAsInt() > updates)
                .sorted((a, b) -> Long.compare(a.get("startAt").getAsLong(), b.get("startAt").getAsLong()))
                .forEach(newer::add);
        return newer;
    }

    private JsonArray updatesOf(long eventId) {
        JsonArray all = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("earlywarnings")) {
            if (element.getAsJsonObject().get("eventId").getAsLong() == eventId) all.add(element);
        }
        return all;
    }

    /** Stores the multipart part "file" and answers with the name it is stored under. */
    private JsonObject upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = readAll(exchange.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("name=\"file\"");
        if (header < 0) return answer(400, "no file", null);
        int start = text.indexOf("\r\n\r\n", header) + 4;
        int end = text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start);
        String original = text.substring(header).replaceAll("(?s)^.*?filename=\"([^\"]*)\".*$", "$1");
        String name = System.nanoTime() + "-" + new File(original).getName();
        Files.write(uploadedFile(name).toPath(), java.util.Arrays.copyOfRange(body, start, end));
        return answer(201, "上传成功", new com.google.gson.JsonPrimitive(name));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JsonObject answer(int code, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        reply.add("data", data);
        return reply;
    }
}
