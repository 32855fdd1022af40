/*
 * Tests RemotePrinter over TCP, and its UDP printer search, against a StandInPrinter or plain
 * sockets on the loopback. The socket tests open, check the type, send data and a
 * Bluetooth-address frame, read status and close; they also check the error each failed open sets.
 * In the search tests, the search binds port 5040 and its queries reach a socket on 3040. Static
 * getWifiPrinterIP and cancelGetWifiPrinterIP start and stop the search, and awaitSearchPortFree
 * waits until 5040 is free again before the next test binds it. waitFor is shared with
 * SerialPrinterTest.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvinix.printerlib.util.BmpToByteUtil;
import com.dorvinix.standin.StandInPrinter;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiPrinterTest {

    /**
     * Clears JmPrinterEnabled before each test; openFailsWithNoListenerOrAWrongChecksum checks
     * that it is still false after a failed open.
     */
    @Before
    public void queryTheType() {
        BmpToByteUtil.JmPrinterEnabled = false;
    }

    /** The stand-in's bytes once it holds size of them, or after 2 s. */
    static byte[] waitFor(StandInPrinter printer, int size) throws InterruptedException {
        // Polls every 20 ms for at most 100 rounds. If fewer bytes arrive, the caller's array
        // comparison shows what did come.
        for (int i = 0; i < 100 && printer.received().length < size; i++) {
            Thread.sleep(20);
        }
        return printer.received();
    }

    @Test
    public void printsOverWifi() throws Exception {
        StandInPrinter standIn = new StandInPrinter(1);
        // Port 0 lets the system choose a free port, which listen returns for the address string.
        int port = standIn.listen(0);
        RemotePrinter printer = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + port);

        assertTrue(printer.open());
        assertEquals(VAR.PrinterType.PT_DOT9, printer.getPrinterType());
        assertTrue(printer.isConnected());

        assertEquals(3, printer.sendData(new byte[] {'O', 'K', '\n'}));
        // The 3 bytes become a 13-byte frame: seven header bytes ending in the length 0, 3, then
        // the three bytes, then three trailing bytes, as the array below shows.
        assertEquals(13, printer.setBtAddrToPrinter(new byte[] {'1', '2', '3'}));
        // a password over 10 bytes is refused before anything is sent
        assertEquals(0, printer.setBtAddrToPrinter(new byte[11]));
        // 16 = 3 data bytes + the 13-byte frame; the refused 11-byte call added nothing.
        assertArrayEquals(new byte[] {'O', 'K', '\n', 0x1B, 0x1D, 0x1E, 0x04, 0x18, 0, 3, '1', '2', '3', 0x1B, 0x1D, 0x1F},
                waitFor(standIn, 16));

        standIn.send(new byte[] {0x12, 0x34});
        byte[] status = new byte[8];
        assertEquals(2, printer.recvData(status));
        assertEquals(0x34, status[1]);

        assertTrue(printer.close());
        assertFalse(printer.isConnected());
        // The Wi-Fi transport reports ER_WIFI_NULL here, where the serial transport reports
        // ER_USB_SEND.
        assertEquals(0, printer.sendData(new byte[] {'X'}));
        assertEquals(TErrCode.ER_WIFI_NULL, printer.getLastErrorCode());
    }

    @Test
    public void openFailsWithNoListenerOrAWrongChecksum() throws Exception {
        int port;
        // The probe takes a free port and closes it, so nothing is listening there when open
        // connects.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        RemotePrinter nobody = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + port);
        assertFalse(nobody.open());
        assertEquals(TErrCode.ER_WIFI_CONNECT, nobody.getLastErrorCode());

        try (ServerSocket server = new ServerSocket(0)) {
            // Reads the 13-byte query and answers with six bytes that open rejects. It then blocks
            // on read until the printer closes the socket; the exception that close causes is
            // expected.
            Thread answer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    in.read(new byte[13]);
                    socket.getOutputStream().write(new byte[] {2, 4, 0, 0, 0, 0});
                    in.read();
                } catch (Exception e) {
                    // closed by the printer
                }
            });
            answer.start();
            RemotePrinter wrong = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + server.getLocalPort());
            assertFalse(wrong.open());
            // A reply that fails open's check gives ER_UNSUPPORT rather than a connect error.
            assertEquals(TErrCode.ER_UNSUPPORT, wrong.getLastErrorCode());
            assertFalse(BmpToByteUtil.JmPrinterEnabled);
            wrong.close();
        }
    }

    @Test
    public void searchFindsTheWifiPrinter() throws Exception {
        StandInPrinter standIn = new StandInPrinter(2);
        BlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
        // The StandInPrinter answers a search with this six-byte MAC and the name POS-80.
        try (DatagramSocket search = standIn.answerSearch(
                new byte[] {(byte) 0xA0, 0x11, 0x22, 0x33, 0x44, 0x55}, "POS-80")) {
            // Runs with timeout 10; each DeviceInfo found goes to the callback, here a queue that
            // the test polls.
            RemotePrinter.getWifiPrinterIP(10, found::add);
            DeviceInfo device = found.poll(5, TimeUnit.SECONDS);
            RemotePrinter.cancelGetWifiPrinterIP();

            assertEquals("127.0.0.1", device.ip);
            // The six MAC bytes come back as lowercase hex pairs joined by colons.
            assertEquals("a0:11:22:33:44:55", device.mac);
            assertEquals("POS-80", device.type);
            DeviceInfo sameMac = new DeviceInfo();
            sameMac.mac = device.mac;
            sameMac.ip = "10.0.0.9";
            // DeviceInfo equality and hashing go by mac alone: a different ip still compares
            // equal, and the set keeps only one.
            assertEquals(device, sameMac);
            assertEquals(1, new HashSet<>(Arrays.asList(device, sameMac)).size());
        }
        awaitSearchPortFree();
    }

    /** A cancelled search lets go of its port 5040 once its blocked receive ends. */
    private static void awaitSearchPortFree() throws Exception {
        // Tries up to 51 times, 20 ms apart (about 1 s); the BindException from the 51st try is
        // rethrown and fails the test.
        for (int i = 0; ; i++) {
            try {
                new DatagramSocket(5040).close();
                break;
            } catch (java.net.BindException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void aCancelledSearchLeavesTheNextOneRunning() throws Exception {
        BlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
        // Binds the port the search sends its queries to; the 5 s timeout bounds each receive.
        try (DatagramSocket printer = new DatagramSocket(3040, InetAddress.getLoopbackAddress())) {
            printer.setSoTimeout(5000);
            // A 4-byte buffer keeps only the start of each query; bytes 2 and 3 are what the reply
            // must echo.
            DatagramPacket query = new DatagramPacket(new byte[4], 4);
            RemotePrinter.getWifiPrinterIP(1, found::add);
            printer.receive(query);
            byte[] first = query.getData().clone();
            // Time of the first query, which starts the 7 s listening window below.
            long firstSent = System.currentTimeMillis();
            RemotePrinter.cancelGetWifiPrinterIP();
            awaitSearchPortFree();

            RemotePrinter.getWifiPrinterIP(10, found::add);
            printer.receive(query);
            Thread.sleep(1500); // past the first search's timeout
            byte[] reply = new byte[256];
            reply[2] = query.getData()[2];
            reply[3] = query.getData()[3];
            // Byte 32 starts the name; with the rest of the 256 bytes zero, the type read back is
            // "P".
            reply[32] = 'P';
            printer.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            DeviceInfo device = found.poll(3, TimeUnit.SECONDS);
            // the cancelled search's sender wakes 6 s after its query and must not send it again
            int stale = 0;
            // Listens until 7 s after the first query, counting each packet whose first four bytes
            // match that query.
            for (long left; (left = firstSent + 7000 - System.currentTimeMillis()) > 0; ) {
                printer.setSoTimeout((int) left);
                try {
                    printer.receive(query);
                    stale += Arrays.equals(first, query.getData()) ? 1 : 0;
                } catch (SocketTimeoutException e) {
                    break;
                }
            }
            RemotePrinter.cancelGetWifiPrinterIP();
            // device is null if no reply reached the second search within 3 s; comparing the type
            // turns that into an assertion failure rather than a NullPointerException.
            assertEquals("P", device == null ? null : device.type);
            assertEquals(0, stale);
        }
        awaitSearchPortFree();
    }

    @Test
    public void aSearchBlockedByABusyPortStartsOnceThePortIsFree() throws Exception {
        try (DatagramSocket printer = new DatagramSocket(3040, InetAddress.getLoopbackAddress())) {
            printer.setSoTimeout(3000);
            // While this socket holds 5040 the first search cannot bind; closing it lets the
            // second search start.
            try (DatagramSocket busy = new DatagramSocket(5040)) {
                RemotePrinter.getWifiPrinterIP(10, device -> { });
            }
            RemotePrinter.getWifiPrinterIP(10, device -> { });
            // Receiving a query within 3 s shows that the second search is running.
            printer.receive(new DatagramPacket(new byte[4], 4));
            RemotePrinter.cancelGetWifiPrinterIP();
        }
        awaitSearchPortFree();
    }

    @Test
    public void setTransAddrPointsThePrinterAtTheNewAddress() throws Exception {
        // Type index 0 is PT_DOT24.
        StandInPrinter standIn = new StandInPrinter(0);
        RemotePrinter printer = new RemotePrinter();
        // A default-constructed printer takes the same ip:port form as the Wi-Fi constructor and
        // opens to that address.
        printer.setTransAddr("127.0.0.1:" + standIn.listen(0));
        assertTrue(printer.open());
        assertEquals(VAR.PrinterType.PT_DOT24, printer.getPrinterType());
        printer.close();
    }
}
