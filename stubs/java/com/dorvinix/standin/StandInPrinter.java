/*
 * Stand-in for a printer, for the tests: no printer can be had here. It answers the printer type
 * query the way the library expects, keeps every other byte it receives, and answers the WiFi
 * printer search. It prints nothing.
 */
package com.dorvinix.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.CRC32;

public class StandInPrinter {
    private static final byte[] QUERY_HEAD = {0x1B, 0x1D, 0x1E, 0x04, 0x0F, 0x04};
    private static final byte[] QUERY_TAIL = {0x1B, 0x1D, 0x1F};
    private static final int QUERY_SIZE = 13;
    private static final int SEARCH_PORT = 3040;

    private final int type;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile OutputStream peer;

    /** @param type the type byte it reports: an index of VAR.PrinterType */
    public StandInPrinter(int type) {
        this.type = type;
    }

    /**
     * The answer to one type query: [type][4][CRC32 of the 4 challenge bytes, low byte first],
     * or null when the bytes are no type query.
     */
    public byte[] answer(byte[] query) {
        if (!isQuery(query, query.length - QUERY_SIZE)) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(query, query.length - QUERY_SIZE + QUERY_HEAD.length, 4);
        long value = crc.getValue();
        return new byte[] {(byte) type, 4, (byte) value, (byte) (value >> 8), (byte) (value >> 16),
                (byte) (value >> 24)};
    }

    private static boolean isQuery(byte[] data, int at) {
        if (at < 0) {
            return false;
        }
        for (int i = 0; i < QUERY_HEAD.length; i++) {
            if (data[at + i] != QUERY_HEAD[i]) {
                return false;
            }
        }
        for (int i = 0; i < QUERY_TAIL.length; i++) {
            if (data[at + QUERY_SIZE - QUERY_TAIL.length + i] != QUERY_TAIL[i]) {
                return false;
            }
        }
        return true;
    }

    /** Serves one connection until its input ends: answers type queries, keeps all else. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        peer = out;
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            byte[] reply = null;
            synchronized (received) {
                received.write(buf, 0, n);
                byte[] all = received.toByteArray();
                reply = answer(all);
                if (reply != null) {
                    received.reset();
                    received.write(all, 0, all.length - QUERY_SIZE);
                }
            }
            if (reply != null) {
                out.write(reply);
                out.flush();
            }
        }
    }

    /** Serves a thread for the given streams, as the other end of a device node. */
    public void serveInBackground(final InputStream in, final OutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                serve(in, out);
            } catch (IOException e) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Listens on a loopback TCP port (0 picks a free one) and serves each connection; returns the port. */
    public int listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    serveInBackground(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** Sends bytes to the connection served last. */
    public void send(byte[] data) throws IOException {
        peer.write(data);
        peer.flush();
    }

    /** Every byte received so far but the type queries. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /**
     * Answers the WiFi printer search on this machine's UDP port 3040: to each 4-byte query
     * 00 00 l0 l1 it replies 256 bytes with l0 l1 at 2..3, its MAC at 14..19, its IPv4 address
     * at 20..23 and its model name from 32, ended by a 0 byte. Close the socket to stop.
     */
    public DatagramSocket answerSearch(final byte[] mac, final String model) throws IOException {
        final DatagramSocket socket = new DatagramSocket(SEARCH_PORT, InetAddress.getLoopbackAddress());
        final byte[] name = model.getBytes("US-ASCII");
        Thread thread = new Thread(() -> {
            byte[] query = new byte[4];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(query, query.length);
                    socket.receive(packet);
                    if (packet.getLength() != 4 || query[0] != 0 || query[1] != 0) {
                        continue;
                    }
                    byte[] reply = new byte[256];
                    reply[2] = query[2];
                    reply[3] = query[3];
                    System.arraycopy(mac, 0, reply, 14, 6);
                    System.arraycopy(socket.getLocalAddress().getAddress(), 0, reply, 20, 4);
                    System.arraycopy(name, 0, reply, 32, Math.min(name.length, 255 - 32));
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    // closed, or one reply lost: the search asks again
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket;
    }
}
