/*
 * Stand-in for the older version's time server (util/NTPTask asks 203.0.113.10 on the SNTP port
 * 123), which can't be had: a small SNTP server (RFC 4330) on UDP that answers each client request
 * with its own clock, optionally shifted by a given number of milliseconds so a client sees an
 * offset. It binds 127.0.0.1 on a free port; brivitor.addresses points the app at it
 * ("203.0.113.10:123=127.0.0.1:<port>").
 * No part of the app: tests run it on its own thread; run alone (port and offset in ms optional):
 * mvn -B -q test-compile exec:java -Dexec.mainClass=localserver.SntpServer -Dexec.classpathScope=test
 *     -Dsntp.port=12300 -Dsntp.offset=0
 */
package localserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SntpServer {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private final long offsetMillis;

    /** Binds 127.0.0.1 on the given port (0: a free one); answers with its clock plus offsetMillis. */
    public SntpServer(int port, long offsetMillis) throws IOException {
        this.offsetMillis = offsetMillis;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "sntp-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis() + offsetMillis;
                int mode = buffer[0] & 0x7;
                if (request.getLength() < 48 || mode != 3) {
                    continue; // only client requests
                }
                int version = (buffer[0] >> 3) & 0x7;
                byte[] answer = new byte[48];
                answer[0] = (byte) ((version << 3) | 4); // no leap warning, server mode
                answer[1] = 1; // stratum 1: synchronised
                answer[2] = buffer[2];
                answer[3] = (byte) -20; // precision about a microsecond
                answer[12] = 'L';
                answer[13] = 'O';
                answer[14] = 'C';
                answer[15] = 'L';
                writeTime(answer, 16, received);
                System.arraycopy(buffer, 40, answer, 24, 8); // originate = client's transmit
                writeTime(answer, 32, received);
                writeTime(answer, 40, System.currentTimeMillis() + offsetMillis);
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("sntp: " + e);
                }
            }
        }
    }

    private static void writeTime(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + SECONDS_1900_TO_1970;
        long fraction = (time % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) (seconds & 0xff);
            buffer[offset + 4 + i] = (byte) (fraction & 0xff);
            seconds >>= 8;
            fraction >>= 8;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("sntp.port", 0);
        long offset = Long.getLong("sntp.offset", 0L);
        SntpServer server = new SntpServer(port, offset);
        System.out.println("SNTP stand-in on 127.0.0.1:" + server.getPort() + " (udp), offset " + offset + " ms");
        Thread.currentThread().join();
    }
}
