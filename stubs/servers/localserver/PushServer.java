/*
 * Stand-in for the push servers of galvovia/sdk, which can't be had: the dispatch server and the
 * push server in one small working replacement. The dispatch port answers a line "android" with
 * the push server's "ip:port". The push port speaks Connection's framing (u16 length, u8 type name
 * length, full type name, protobuf bytes, Adler32 of name length..bytes): it sends an auth_challenge,
 * checks the auth_resp's MD5(guid, challenge, password) against the password it holds for the
 * account (a response with no account is anonymous; a refused client is pushed nothing), answers heartbeats with its own clock, keeps
 * the quake feedback it receives, and pushes to every authenticated client the quake, seism,
 * notice, upgrade, advice or gather it is handed while running.
 * Accounts: addUser(guid, password), or a Map shared with another stand-in (such as the
 * registration server) through the constructor.
 * No part of the app: tests start it in-process; run alone (commands on stdin, see main):
 * mvn -B -q test-compile exec:java -Dexec.mainClass=localserver.PushServer -Dexec.classpathScope=test
 */
package localserver;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import galvovia.push.PushService;

public class PushServer {
    private final Map<String, String> accounts;
    private final ServerSocket dispatch;
    private final ServerSocket push;
    private final List<Session> authenticated = new CopyOnWriteArrayList<>();
    /** Every message the clients sent (auth_resp, heartbeat, quake_feedback), in order. */
    public final List<Message> received = new CopyOnWriteArrayList<>();
    /** How far this server's clock runs ahead of the machine's, in milliseconds. */
    public volatile long clockAhead;
    private final Random random = new Random();

    public PushServer() throws IOException {
        this(new ConcurrentHashMap<>());
    }

    /** Holds the accounts in the given map (guid -> password), which another server may share. */
    public PushServer(Map<String, String> accounts) throws IOException {
        this.accounts = accounts;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        dispatch = new ServerSocket(0, 50, local);
        push = new ServerSocket(0, 50, local);
        accept(dispatch, this::dispatch);
        accept(push, socket -> new Session(socket).run());
    }

    public void addUser(String guid, String password) {
        accounts.put(guid, password);
    }

    public int dispatchPort() {
        return dispatch.getLocalPort();
    }

    public int pushPort() {
        return push.getLocalPort();
    }

    /** The brivitor.addresses pair that points the app's dispatch address at this server. */
    public String addressSetting() {
        return "203.0.113.10:3012=127.0.0.1:" + dispatchPort();
    }

    public long now() {
        return System.currentTimeMillis() + clockAhead;
    }

    /** Sends the message to every authenticated client; returns how many it reached. */
    public int push(Message message) {
        int sent = 0;
        for (Session session : authenticated) {
            if (session.send(message)) sent++;
        }
        return sent;
    }

    public int clients() {
        return authenticated.size();
    }

    public void stop() throws IOException {
        dispatch.close();
        push.close();
        for (Session session : authenticated) session.close();
    }

    private interface Handler {
        void handle(Socket socket) throws IOException;
    }

    private void accept(ServerSocket server, Handler handler) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread client = new Thread(() -> {
                        try {
                            handler.handle(socket);
                        } catch (IOException e) {
                            // the client went away
                        } finally {
                            try { socket.close(); } catch (IOException e) { }
                        }
                    });
                    client.setDaemon(true);
                    client.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "push-server-" + server.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private void dispatch(Socket socket) throws IOException {
        String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if ("android".equals(line)) {
            socket.getOutputStream().write(("127.0.0.1:" + pushPort() + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] frame(Message message) {
        byte[] name = message.getDescriptorForType().getFullName().getBytes(StandardCharsets.UTF_8);
        byte[] body = message.toByteArray();
        int total = 2 + 1 + name.length + body.length + 4;
        ByteBuffer buffer = ByteBuffer.allocate(total);
        buffer.putShort((short) (total - 2)).put((byte) name.length).put(name).put(body);
        Adler32 adler = new Adler32();
        adler.update(buffer.array(), 2, total - 6);
        buffer.putInt((int) adler.getValue());
        return buffer.array();
    }

    private class Session {
        private final Socket socket;
        private final byte[] challenge;

        Session(Socket socket) {
            this.socket = socket;
            challenge = Long.toHexString(random.nextLong() | Long.MIN_VALUE).getBytes(StandardCharsets.UTF_8);
        }

        synchronized boolean send(Message message) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame(message));
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try { socket.close(); } catch (IOException e) { }
        }

        void run() throws IOException {
            send(PushService.auth_challenge.newBuilder().setTimestamp(now())
                    .setChallenge(ByteString.copyFrom(challenge)).build());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            try {
                while (true) {
                    int length = in.readUnsignedShort();
                    byte[] packet = new byte[length];
                    in.readFully(packet);
                    Adler32 adler = new Adler32();
                    adler.update(packet, 0, length - 4);
                    if ((int) adler.getValue() != ByteBuffer.wrap(packet, length - 4, 4).getInt()) {
                        return; // a damaged packet ends the connection
                    }
                    int nameLength = packet[0] & 0xff;
                    String name = new String(packet, 1, nameLength, StandardCharsets.UTF_8);
                    byte[] body = Arrays.copyOfRange(packet, 1 + nameLength, length - 4);
                    handle(name, body);
                }
            } finally {
                authenticated.remove(this);
            }
        }

        private void handle(String name, byte[] body) throws IOException {
            if (name.equals(PushService.auth_resp.getDescriptor().getFullName())) {
                PushService.auth_resp resp = PushService.auth_resp.parseFrom(body);
                received.add(resp);
                PushService.auth_result.Builder result = PushService.auth_result.newBuilder();
                String account = resp.getClient().getUserAccount();
                if (!resp.hasResponse()) {
                    result.setStatus(PushService.auth_result.auth_status.ANONYMOUS);
                } else if (!accounts.containsKey(account)) {
                    result.setStatus(PushService.auth_result.auth_status.FAILED).setMsg("用户不存在");
                } else if (!Arrays.equals(md5(resp.getClient().getToken(), accounts.get(account)), resp.getResponse().toByteArray())) {
                    result.setStatus(PushService.auth_result.auth_status.FAILED).setMsg("密码错误");
                } else {
                    result.setStatus(PushService.auth_result.auth_status.SUCCESS);
                }
                send(result.build());
                // A refused client stays connected but is pushed nothing.
                if (result.getStatus() != PushService.auth_result.auth_status.FAILED) {
                    authenticated.add(this);
                }
            } else if (name.equals(PushService.heartbeat.getDescriptor().getFullName())) {
                received.add(PushService.heartbeat.parseFrom(body));
                send(PushService.heartbeat.newBuilder().setTimestamp(now()).build());
            } else if (name.equals(PushService.quake_feedback.getDescriptor().getFullName())) {
                received.add(PushService.quake_feedback.parseFrom(body));
            }
        }

        private byte[] md5(String guid, String password) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(guid.getBytes(StandardCharsets.UTF_8));
                md5.update(challenge);
                md5.update(password.getBytes(StandardCharsets.UTF_8));
                return md5.digest();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static PushService.loc.Builder place(String latitude, String longitude, String address) {
        return PushService.loc.newBuilder().setLatitude(Float.parseFloat(latitude)).setLongitude(Float.parseFloat(longitude))
                .setAddress(address);
    }

    /**
     * Lines on stdin hand the server what to push:
     * quake|seism LAT LNG MAGNITUDE DEPTH EPICENTER; notice TEXT; advice TEXT;
     * upgrade VERSION LINK TEXT; gather TYPE(1|2) LAT LNG DISTANCE_KM TEXT; user GUID PASSWORD.
     */
    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer();
        System.out.println("push stand-in: -Dbrivitor.addresses=" + server.addressSetting());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        long event = 1;
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 6);
            long now = server.now();
            Message message = null;
            switch (w[0]) {
                case "user": server.addUser(w[1], w[2]); break;
                case "quake":
                    message = PushService.quake.newBuilder().setType(PushService.quake_type.EARLYWARNIGN).setTimestamp(now)
                            .setEventId(event++).setCount(1).setMagnitude(Float.parseFloat(w[3])).setDepth(Float.parseFloat(w[4]))
                            .setLoc(place(w[1], w[2], w.length > 5 ? w[5] : "")).setStartTime(now).setUpdateTime(now).build();
                    break;
                case "seism":
                    message = PushService.seism.newBuilder().setSeismType("CC").setEventId(event++).setMagnitude(Float.parseFloat(w[3]))
                            .setDepth(Float.parseFloat(w[4])).setLoc(place(w[1], w[2], w.length > 5 ? w[5] : ""))
                            .setStartTime(now).setUpdateTime(now).build();
                    break;
                case "notice":
                    message = PushService.notice.newBuilder().setTimestamp(now).setContent(line.substring(7)).setDisplayMode("notice").build();
                    break;
                case "advice":
                    message = PushService.advice_resp.newBuilder().setTimestamp(now).setContent(line.substring(7)).setDisplayMode("notice").build();
                    break;
                case "upgrade":
                    message = PushService.upgrade.newBuilder().setVersionString(w[1]).setHttpLink(w[2])
                            .setDescription(w.length > 3 ? line.substring(line.indexOf(w[2]) + w[2].length()).trim() : "").setDisplayMode("dialog").build();
                    break;
                case "gather":
                    String[] g = line.trim().split("\\s+", 6);
                    message = PushService.gather_disaster.newBuilder().setTimestamp(now).setEventId(event++)
                            .setType(PushService.gather_disaster.gather_type.valueOf(Integer.parseInt(g[1])))
                            .setLoc(place(g[2], g[3], "")).setDistance(Float.parseFloat(g[4])).setDescription(g.length > 5 ? g[5] : "")
                            .setDisplayMode("dialog").build();
                    break;
                default: System.out.println("unknown: " + line);
            }
            if (message != null) System.out.println("pushed to " + server.push(message) + " client(s)");
        }
    }
}
