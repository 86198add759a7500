/*
 * Stand-in for the older version's registration server (the reg/ paths on port 12001), which
 * can't be had: a small working replacement on the JDK's own HTTP server. It serves the captcha
 * image of a session (cookie JSESSIONID) and checks its code, sends an SMS code to the mobile
 * (printed on the console, as the message would read) and checks it, stores the users that set a
 * password, resets a password after a verified code, deactivates a user, serves the agreement
 * pages (register?action=meta and action=pic) and keeps the feedback messages posted to it.
 * Answers are the HTTP status codes the app's fragments switch on.
 * No part of the app: tests start it in-process on a free port, and the addresses setting
 * (brivitor.addresses=203.0.113.10:12001=127.0.0.1:<port>) points the app at it; run alone:
 * mvn -B -q test-compile exec:java -Dexec.mainClass=localserver.RegServer -Dexec.classpathScope=test
 *     -Dreg.port=12001
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class RegServer {
    /** Wrong SMS codes a mobile may send before its code is void. */
    private static final int SMS_TRIES = 5;
    /** Seconds before a session may ask for another SMS code. */
    private static final long SMS_INTERVAL = 60;
    private static final String[] PAGES = {
            "{\"content\":\"地震预警信息仅供参考，请在收到预警后就近避险。\"}",
            "{\"content\":\"注册即表示您同意本软件的用户协议和隐私政策。\"}"};

    /** A captcha session: the code its image shows, and what the later steps learned. */
    private static class Session {
        String captcha;
        String mobile;
        String action;
        boolean verified;
        long smsSentAt;
    }

    /** A registered user. */
    public static class User {
        public String password, name, sex;
        public int age;
        public boolean verified;
    }

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Integer> smsFailures = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    /** Each user's password by mobile, kept in step for the push and login stand-ins that share it. */
    public Map<String, String> accounts = new HashMap<>();

    public RegServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/reg/", this::handle);
    }

    /** Starts a server on a free port of 127.0.0.1 (or the given one). */
    public static RegServer start(int port) throws IOException {
        RegServer reg = new RegServer(port);
        reg.server.start();
        return reg;
    }

    public static void main(String[] args) throws IOException {
        RegServer reg = start(Integer.getInteger("reg.port", 12001));
        System.out.println("Registration stand-in listening; point the app at it with -Dbrivitor.addresses="
                + reg.addresses());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The addresses setting that points the app's registration address here. */
    public String addresses() {
        return "203.0.113.10:12001=127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The code the captcha image of a session (the value of its cookie) shows. */
    public synchronized String captcha(String session) {
        Session s = sessions.get(session);
        return s == null ? null : s.captcha;
    }

    /** The SMS code last sent to a mobile: what the user would read in the message. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized User user(String mobile) {
        return users.get(mobile);
    }

    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body = new byte[0];
        String type = "text/plain; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath().substring("/reg/".length());
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String id = cookie == null ? null : cookie.replaceAll("^.*JSESSIONID=([^;]*).*$", "$1");
            synchronized (this) {
                Session session = id == null ? null : sessions.get(id);
                if (path.equals("image")) {
                    id = UUID.randomUUID().toString();
                    session = new Session();
                    session.captcha = String.format("%04d", random.nextInt(10000));
                    sessions.put(id, session);
                    exchange.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + id + "; Path=/reg");
                    body = picture(session.captcha);
                    type = "image/png";
                    status = 200;
                } else if (path.equals("register") && "meta".equals(query.get("action"))) {
                    body = ("{\"txt\":[" + String.join(",", PAGES) + "]}").getBytes(StandardCharsets.UTF_8);
                    type = "application/json; charset=utf-8";
                    status = 200;
                } else if (path.equals("register") && "pic".equals(query.get("action"))) {
                    body = picture(String.valueOf(Integer.parseInt(query.get("page")) + 1));
                    type = "image/png";
                    status = 200;
                } else if (path.equals("captcha")) {
                    status = captcha(session, form);
                } else if (path.equals("sms")) {
                    status = sms(session, form);
                } else if (path.equals("password")) {
                    status = password(session, form);
                } else if (path.equals("deactivate")) {
                    User user = users.get(form.get("mobile"));
                    status = user != null && user.password.equals(form.get("pswd")) ? 200 : 403;
                    if (status == 200) {
                        users.remove(form.get("mobile"));
                        accounts.remove(form.get("mobile"));
                    }
                } else if (path.equals("feedback")) {
                    feedback.add(form);
                    status = 200;
                } else {
                    status = 404;
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Checks the captcha and the mobile, then sends an SMS code to it. */
    private int captcha(Session session, Map<String, String> form) {
        if (session == null) return 420;
        String mobile = form.getOrDefault("mobile", "");
        if (!mobile.matches("1\\d{10}")) return 422;
        if (!session.captcha.equalsIgnoreCase(form.get("captcha"))) return 426;
        boolean register = "reg".equals(form.get("action"));
        if (register && users.containsKey(mobile)) return 427;
        if (!register && !users.containsKey(mobile)) return 428;
        long now = System.currentTimeMillis();
        if (mobile.equals(session.mobile) && now - session.smsSentAt < SMS_INTERVAL * 1000) return 437;
        session.mobile = mobile;
        session.action = form.get("action");
        session.verified = false;
        session.smsSentAt = now;
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(mobile, code);
        smsFailures.remove(mobile);
        System.out.println("SMS to " + mobile + ": verification code " + code);
        return 200;
    }

    /** Checks an SMS code: of the session's mobile, or of the mobile the udid (mobile_device) names. */
    private int sms(Session session, Map<String, String> form) {
        String udid = form.get("udid");
        String mobile = session != null ? session.mobile : udid == null ? null : udid.split("_")[0];
        if (mobile == null) return 420;
        String code = smsCodes.get(mobile);
        if (code == null) return 432;
        if (!code.equals(form.get("code"))) {
            int failures = smsFailures.merge(mobile, 1, Integer::sum);
            if (failures >= SMS_TRIES) {
                smsCodes.remove(mobile);
                return 432;
            }
            return 431;
        }
        smsCodes.remove(mobile);
        if (session != null) session.verified = true;
        if (users.containsKey(mobile)) users.get(mobile).verified = true;
        return 200;
    }

    /** Stores a new user (its mobile verified or not yet), or a found user's new password. */
    private int password(Session session, Map<String, String> form) {
        if (session == null || session.mobile == null) return 420;
        String password = form.getOrDefault("pswd", "");
        if (password.length() < 6) return 400;
        if ("reg".equals(session.action)) {
            if (users.containsKey(session.mobile)) return 427;
            User user = new User();
            user.password = password;
            user.name = form.get("name");
            user.sex = form.get("sex");
            user.age = Integer.parseInt(form.get("age"));
            user.verified = session.verified;
            users.put(session.mobile, user);
        } else {
            if (!session.verified) return 431;
            if (!users.containsKey(session.mobile)) return 428;
            users.get(session.mobile).password = password;
        }
        accounts.put(session.mobile, password);
        sessions.values().remove(session);
        return 200;
    }

    /** Seven-segment patterns of the digits 0-9 (bits: top, upper right, lower right, bottom, lower left, upper left, middle). */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** A PNG showing the digits, dark on light, drawn as segments (no font needed). */
    private static byte[] picture(String digits) {
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, 120, 40);
        g.setColor(new Color(0x222222));
        for (int i = 0; i < digits.length(); i++) {
            int bits = SEGMENTS[digits.charAt(i) - '0'], x = 10 + i * 26, y = 6;
            int[][] rects = {{x, y, 16, 3}, {x + 14, y, 3, 14}, {x + 14, y + 14, 3, 14}, {x, y + 26, 16, 3},
                    {x, y + 14, 3, 14}, {x, y, 3, 14}, {x, y + 13, 16, 3}};
            for (int k = 0; k < 7; k++) {
                if ((bits >> k & 1) != 0) g.fillRect(rects[k][0], rects[k][1], rects[k][2], rects[k][3]);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
