/*
 * Runs RemotePrinter's TRANS_USB transport over a pseudo-terminal pair made by an external socat
 * process. The printer opens one link as its node, and a StandInPrinter serves the other end. The
 * first test opens, checks the reported type, moves bytes both ways, closes, then checks that a
 * closed printer sends nothing. The second test opens a node that does not exist.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvinix.printerlib.util.BmpToByteUtil;
import com.dorvinix.standin.StandInPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The USB serial transport on a pty pair that socat makes: one end is the printer's node. */
@RunWith(RobolectricTestRunner.class)
public class SerialPrinterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept in a field so stopSocat can end the process after each test, even when an assertion
     * failed.
     */
    private Process socat;

    @After
    public void stopSocat() {
        if (socat != null) {
            socat.destroy();
        }
    }

    @Test
    public void printsOverTheSerialNode() throws Exception {
        File node = new File(folder.getRoot(), "usblp0");
        File other = new File(folder.getRoot(), "printer");
        socat = new ProcessBuilder("socat", "pty,rawer,link=" + node, "pty,rawer,link=" + other)
                .inheritIO().start();
        // socat creates the links some time after starting; this waits at most 250 x 20 ms = 5 s
        // for both to exist.
        for (int i = 0; i < 250 && !(node.exists() && other.exists()); i++) {
            Thread.sleep(20);
        }
        // Type index 1 is PT_DOT9 in VAR.PrinterType's order, which the assertion after open
        // checks.
        StandInPrinter standIn = new StandInPrinter(1);
        standIn.serveInBackground(new FileInputStream(other), new FileOutputStream(other));

        // Cleared before open, as in the Wi-Fi and Bluetooth tests that expect open to learn the
        // type from the reply.
        BmpToByteUtil.JmPrinterEnabled = false;
        RemotePrinter printer = new RemotePrinter(VAR.TransType.TRANS_USB, node.getPath());
        assertTrue(printer.open());
        assertEquals(VAR.PrinterType.PT_DOT9, printer.getPrinterType());
        assertTrue(printer.isConnected());

        assertEquals(5, printer.sendData(new byte[] {'S', 'e', 'r', 'l', '\n'}));
        assertArrayEquals(new byte[] {'S', 'e', 'r', 'l', '\n'}, WifiPrinterTest.waitFor(standIn, 5));

        standIn.send(new byte[] {0x10, 0x20, 0x30});
        byte[] status = new byte[64];
        // recvData returns the number of bytes read into status: here the three the StandInPrinter
        // sent.
        assertEquals(3, printer.recvData(status));
        assertEquals(0x30, status[2]);

        assertTrue(printer.close());
        assertFalse(printer.isConnected());
        // a closed fd has no printer status: nothing is sent
        assertEquals(0, printer.sendData(new byte[] {'X'}));
        assertEquals(TErrCode.ER_USB_SEND, printer.getLastErrorCode());
    }

    @Test
    public void openOnAMissingNodeFails() {
        // The path points into the empty temporary folder, so there is no node to open.
        RemotePrinter printer = new RemotePrinter(VAR.TransType.TRANS_USB, new File(folder.getRoot(), "none").getPath());
        assertFalse(printer.open());
        assertEquals(TErrCode.ER_USB_CONNECT, printer.getLastErrorCode());
        assertFalse(printer.isConnected());
    }
}
