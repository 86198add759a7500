/*
 * Stand-in for the share site (Sina Weibo's OAuth2 and status API) that com/open/share talks to,
 * which is a sign-in service that can't be had: a small working replacement on the JDK's own HTTP
 * server. oauth2/authorize grants at once, sending the browser to the redirect_uri with a one-time
 * code; oauth2/access_token trades that code for a token; 2/statuses/update.json and
 * upload.json (the multipart forms SFormBodyUtil builds) store the status of a valid token and
 * answer it as JSON, or answer {"error_code": ..., "error": ...}. Kept in memory.
 * No part of the app: tests start it in-process; the addresses setting (brivitor.addresses) points
 * https://api.weibo.com at it. Run alone:
 * mvn -B -q test-compile exec:java -Dexec.mainClass=localserver.ShareSiteServer -Dexec.classpathScope=test
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ShareSiteServer {
    private final HttpServer server;
    /** Codes granted and not yet traded, and the client each was granted to. */
    private final Map<String, String> codes = new HashMap<>();
    /** Tokens granted, and the user id each stands for. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Statuses posted, each with the fields it came with and the uid that posted it. */
    private final List<Map<String, String>> statuses = new ArrayList<>();

    public ShareSiteServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static ShareSiteServer start(int port) throws IOException {
        ShareSiteServer site = new ShareSiteServer(port);
        site.server.start();
        return site;
    }

    public static void main(String[] args) throws IOException {
        ShareSiteServer site = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Share site stand-in listening at " + site.base()
                + " (-Dbrivitor.addresses=https://api.weibo.com=" + site.base() + ")");
    }

    public void stop() {
        server.stop(0);
    }

    /** The address that https://api.weibo.com stands for. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Map<String, String>> statuses() {
        return new ArrayList<>(statuses);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer;
        synchronized (this) {
            if (path.equals("/oauth2/authorize")) {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                String code = UUID.randomUUID().toString().replace("-", "");
                codes.put(code, query.get("client_id"));
                exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + URLEncoder.encode(code, "UTF-8"));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            Map<String, String> form = parseMultipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            if (path.equals("/oauth2/access_token")) {
                String client = codes.remove(String.valueOf(form.get("code")));
                if (client == null || !client.equals(form.get("client_id"))) {
                    answer = "{\"error_code\":21325,\"error\":\"invalid_grant\"}";
                } else {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    String uid = String.valueOf(1000 + tokens.size());
                    tokens.put(token, uid);
                    answer = "{\"access_token\":\"" + token + "\",\"expires_in\":86400,\"uid\":\"" + uid + "\"}";
                }
            } else if (path.equals("/2/statuses/update.json") || path.equals("/2/statuses/upload.json")) {
                String uid = tokens.get(String.valueOf(form.get("access_token")));
                if (uid == null) {
                    answer = "{\"error_code\":21332,\"error\":\"invalid_access_token\"}";
                } else if (form.get("status") == null || form.get("status").isEmpty()) {
                    answer = "{\"error_code\":10016,\"error\":\"miss required parameter (status)\"}";
                } else {
                    form.put("uid", uid);
                    statuses.add(form);
                    answer = "{\"id\":" + statuses.size() + ",\"uid\":" + uid + ",\"text\":\""
                            + form.get("status").replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                }
            } else {
                answer = "{\"error_code\":10014,\"error\":\"not found\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null) return result;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    /** The named text parts of a multipart/form-data body (a picture part is kept by its size). */
    private static Map<String, String> parseMultipart(byte[] body, String contentType) {
        Map<String, String> result = new LinkedHashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return result;
        String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            boolean file = part.substring(0, headEnd).contains("filename=");
            result.put(name, file ? value.length() + " bytes"
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return result;
    }
}
