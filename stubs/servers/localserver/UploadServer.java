/*
 * Stand-in for the older version's upload server (port 4000 in the code), which can't be had: a
 * small working replacement on the JDK's own HTTP server for the paths the app posts to.
 * - disaster/upload: a form-encoded disaster report. A report with img=true opens a photo session
 *   (a cookie) and answers with the address to post its photos to; UploadService posts them there
 *   as multipart/form-data. A GET of that address answers where a broken upload stands,
 *   "<index of the file it breaks in> <bytes of that file received>", and the next post goes on
 *   from there (the first part then holds the rest of that file).
 * - disaster/invite: the danger survey's form. other/share/sms: who shared by SMS to whom.
 * - other/file/upload: the file of the multipart part "file1" (the push SDK's zipped log), kept by
 *   its file name.
 * Everything is kept in memory. No part of the app: tests start it in-process; the addresses
 * setting (brivitor.addresses) points 203.0.113.10:4000 at it. Run alone:
 * mvn -B -q test-compile exec:java -Dexec.mainClass=localserver.UploadServer -Dexec.classpathScope=test
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    /** One report's photos: the files received whole, and the bytes so far of the one being sent. */
    public static class PhotoSession {
        public final Map<String, String> report;
        public final List<byte[]> photos = new ArrayList<>();
        public final ByteArrayOutputStream partial = new ByteArrayOutputStream();
        public boolean complete;

        PhotoSession(Map<String, String> report) {
            this.report = report;
        }
    }

    private final HttpServer server;
    /** The forms each path received, by path ("disaster/upload", "disaster/invite", "other/share/sms"). */
    private final Map<String, List<Map<String, String>>> posted = new HashMap<>();
    private final Map<String, PhotoSession> sessions = new HashMap<>();
    /** The files other/file/upload received, by file name. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    public UploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static UploadServer start(int port) throws IOException {
        UploadServer upload = new UploadServer(port);
        upload.server.start();
        return upload;
    }

    public static void main(String[] args) throws IOException {
        UploadServer upload = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Upload stand-in listening at " + upload.base()
                + " (-Dbrivitor.addresses=http://203.0.113.10:4000/=" + upload.base() + ")");
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address the app's fixed "http://203.0.113.10:4000/" stands for. */
    public String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public synchronized List<Map<String, String>> posted(String path) {
        return new ArrayList<>(posted.getOrDefault(path, Collections.emptyList()));
    }

    public synchronized List<PhotoSession> sessions() {
        return new ArrayList<>(sessions.values());
    }

    public synchronized Map<String, byte[]> files() {
        return new LinkedHashMap<>(files);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = readBody(exchange.getRequestBody());
        int status = 200;
        String answer = "";
        synchronized (this) {
            if (path.startsWith("disaster/photos/")) {
                PhotoSession session = sessions.get(path.substring("disaster/photos/".length()));
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                if (session == null || cookie == null || !cookie.contains("photos=" + path.substring(16))) {
                    status = 403;
                } else if ("GET".equals(exchange.getRequestMethod())) {
                    answer = session.photos.size() + " " + session.partial.size();
                } else {
                    String type = exchange.getRequestHeaders().getFirst("Content-Type");
                    receivePhotos(session, body, type.substring(type.indexOf("boundary=") + 9));
                    if (!session.complete) status = 400;
                }
            } else if ("POST".equals(exchange.getRequestMethod()) && (path.equals("disaster/upload")
                    || path.equals("disaster/invite") || path.equals("other/share/sms"))) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                posted.computeIfAbsent(path, k -> new ArrayList<>()).add(form);
                if (path.equals("disaster/upload") && "true".equals(form.get("img"))) {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, new PhotoSession(form));
                    exchange.getResponseHeaders().add("Set-Cookie", "photos=" + id + "; Path=/");
                    answer = base() + "disaster/photos/" + id;
                }
            } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("other/file/upload")) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] end = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
                int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
                int close = indexOf(body, end, content);
                Matcher name = Pattern.compile("name=\"file1\";\\s*filename=\"([^\"]*)\"")
                        .matcher(new String(body, 0, Math.max(content - 4, 0), StandardCharsets.ISO_8859_1));
                if (content < 4 || close < 0 || !name.find()) status = 400;
                else files.put(name.group(1), Arrays.copyOfRange(body, content, close));
            } else {
                status = 404;
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads what arrived; a body cut off by a broken connection keeps the bytes read so far. */
    private static byte[] readBody(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int count;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        } catch (IOException e) {
            // keep what was read
        }
        return out.toByteArray();
    }

    /**
     * Takes the parts "file<i>" in order: the first goes on the photo being sent (if one is), each
     * part that reaches the next boundary is a whole photo, and the closing boundary ends the report.
     */
    private static void receivePhotos(PhotoSession session, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int afterDelimiter = at + delimiter.length;
            if (startsWith(body, afterDelimiter, "--")) {
                session.complete = true;
                return;
            }
            int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), afterDelimiter);
            if (content < 0) return;
            content += 4;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), content);
            int end = next < 0 ? body.length : next;
            session.partial.write(body, content, end - content);
            if (next < 0) return;
            session.photos.add(session.partial.toByteArray());
            session.partial.reset();
            at = next + 2;
        }
    }

    private static boolean startsWith(byte[] data, int from, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        if (from + bytes.length > data.length) return false;
        for (int i = 0; i < bytes.length; i++) if (data[from + i] != bytes[i]) return false;
        return true;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
