/*
 * Stand-in for the TCP login server of transport/TransportService, which can't be had. It speaks
 * the packets of transport/Packet (int header, short version, int length, short type, int id,
 * payload, one-byte sum of all bytes before it): a login packet (user name 16 bytes, udid 64) is
 * answered with code 5 for an unknown user, else code 0 and a 32-byte challenge; the response
 * carries the MD5 of the challenge and the password (zero-filled to 16 bytes), answered with code
 * 0, mobile verified (short 1), a 64-byte signature and 128 bytes of tags when it matches the
 * password the server holds, else code 7.
 * Accounts: addUser(name, password), or a Map shared with another stand-in through the constructor.
 * No part of the app: tests start it in-process; run alone (prints its brivitor.addresses pair):
 * mvn -B -q test-compile exec:java -Dexec.mainClass=localserver.LoginServer -Dexec.classpathScope=test -Dexec.args="NAME PASSWORD"
 */
package localserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class LoginServer {
    private final Map<String, String> accounts;
    private final ServerSocket server;
    private final Random random = new Random();
    /** The signature and tags a successful login hands the client. */
    public volatile String signature = "", tags = "";

    public LoginServer() throws IOException {
        this(new ConcurrentHashMap<>());
    }

    public LoginServer(Map<String, String> accounts) throws IOException {
        this.accounts = accounts;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // the client went away, or the server closed
                }
            }
        }, "login-server");
        thread.setDaemon(true);
        thread.start();
    }

    public void addUser(String name, String password) {
        accounts.put(name, password);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The brivitor.addresses pair that points TransportService's address at this server. */
    public String addressSetting() {
        return "203.0.113.10:12002=127.0.0.1:" + port();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) throws IOException {
        socket.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        ByteBuffer login = read(in);
        if (login == null) return;
        String name = text(login, 16);
        String password = accounts.get(name);
        if (password == null) {
            write(socket, ByteBuffer.allocate(2).putShort((short) 5));
            return;
        }
        byte[] challenge = new byte[32];
        for (int i = 0; i < 32; i++) challenge[i] = (byte) "0123456789abcdef".charAt(random.nextInt(16));
        write(socket, ByteBuffer.allocate(34).putShort((short) 0).put(challenge));
        ByteBuffer response = read(in);
        if (response == null || response.remaining() < 48) return;
        response.position(response.position() + 32);
        byte[] digest = new byte[16];
        response.get(digest);
        byte[] expected;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(challenge);
            md5.update(Arrays.copyOf(password.getBytes(StandardCharsets.UTF_8), 16));
            expected = md5.digest();
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (Arrays.equals(expected, digest)) {
            write(socket, ByteBuffer.allocate(2 + 2 + 64 + 128).putShort((short) 0).putShort((short) 1)
                    .put(Arrays.copyOf(signature.getBytes(StandardCharsets.UTF_8), 64))
                    .put(Arrays.copyOf(tags.getBytes(StandardCharsets.UTF_8), 128)));
        } else {
            write(socket, ByteBuffer.allocate(2).putShort((short) 7));
        }
    }

    private static String text(ByteBuffer buffer, int size) {
        byte[] bytes = new byte[size];
        buffer.get(bytes);
        int end = 0;
        while (end < size && bytes[end] != 0) end++;
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    /** Reads one packet and returns its payload, or null when it is damaged. */
    private static ByteBuffer read(DataInputStream in) throws IOException {
        byte[] head = new byte[16];
        in.readFully(head);
        int length = ByteBuffer.wrap(head).getInt(6);
        if (length < 17 || length > 1024) return null;
        byte[] rest = new byte[length - 16];
        in.readFully(rest);
        byte sum = 0;
        for (byte b : head) sum += b;
        for (int i = 0; i < rest.length - 1; i++) sum += rest[i];
        if (sum != rest[rest.length - 1]) return null;
        return ByteBuffer.wrap(rest, 0, rest.length - 1);
    }

    private static void write(Socket socket, ByteBuffer payload) throws IOException {
        byte[] body = payload.array();
        ByteBuffer packet = ByteBuffer.allocate(body.length + 17);
        packet.putInt(0xeeeeeeee).putShort((short) 1).putInt(body.length + 17).putShort((short) 1).putInt(0x55).put(body);
        byte sum = 0;
        for (int i = 0; i < packet.position(); i++) sum += packet.get(i);
        packet.put(sum);
        socket.getOutputStream().write(packet.array());
        socket.getOutputStream().flush();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        LoginServer server = new LoginServer();
        if (args.length >= 2) server.addUser(args[0], args[1]);
        System.out.println("login stand-in: -Dbrivitor.addresses=" + server.addressSetting());
        Thread.currentThread().join();
    }
}
