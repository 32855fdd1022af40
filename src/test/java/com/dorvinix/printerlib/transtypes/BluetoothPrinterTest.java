/*
 * Opens RemotePrinter over TRANS_BT on Robolectric's Bluetooth socket shadow, with the test
 * playing the printer by hand. It reads the 13-byte type query from the socket's output sink and
 * feeds back the StandInPrinter's answer. Because open blocks until that answer arrives, open runs
 * on its own thread as a FutureTask. The test waits for the static TJmTransBT.btSocket to be set
 * before touching the shadow. It then checks a send, and that a reply arriving after a receive has
 * timed out is kept for the next receive.
 */
package com.dorvinix.printerlib.transtypes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvinix.printerlib.RemotePrinter;
import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.util.BmpToByteUtil;
import com.dorvinix.standin.StandInPrinter;

import java.io.DataInputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {

    @Test
    public void printsOverBluetooth() throws Exception {
        BmpToByteUtil.JmPrinterEnabled = false;
        StandInPrinter standIn = new StandInPrinter(0);
        RemotePrinter printer = new RemotePrinter(VAR.TransType.TRANS_BT, "00:11:22:33:44:55");
        FutureTask<Boolean> open = new FutureTask<>(printer::open);
        new Thread(open).start();

        // btSocket is static and set during open; spinning until it is non-null keeps
        // Shadow.extract from getting null.
        while (TJmTransBT.btSocket == null) {
            Thread.sleep(10);
        }
        ShadowBluetoothSocket link = Shadow.extract(TJmTransBT.btSocket);
        DataInputStream sink = new DataInputStream(link.getOutputStreamSink());
        byte[] query = new byte[13];
        sink.readFully(query);
        link.getInputStreamFeeder().write(standIn.answer(query));

        // The 10 s bound makes a lost reply fail the test instead of hanging it.
        assertTrue(open.get(10, TimeUnit.SECONDS));
        assertEquals(VAR.PrinterType.PT_DOT24, printer.getPrinterType());
        assertTrue(printer.isConnected());

        assertEquals(4, printer.sendData(new byte[] {'T', 'e', 's', 't'}));
        byte[] sent = new byte[4];
        sink.readFully(sent);
        assertArrayEquals(new byte[] {'T', 'e', 's', 't'}, sent);

        // a reply that comes after a receive gave up goes to the next receive
        TJmTransBT bt = ReflectionHelpers.getField(ReflectionHelpers.getField(printer, "myJmCMD"), "MyJmTransBase");
        bt.SetReadTimeOut(200);
        byte[] status = new byte[8];
        // No bytes have been fed yet, so the receive times out and returns 0.
        assertEquals(0, printer.recvData(status));
        link.getInputStreamFeeder().write(new byte[] {0x12, 0x34});
        link.getInputStreamFeeder().flush(); // wakes the read still waiting
        // Gives the still-waiting read time to take the two bytes before recvData asks for them.
        Thread.sleep(100);
        assertEquals(2, printer.recvData(status));
        assertEquals(0x34, status[1]);

        assertTrue(printer.close());
        assertFalse(printer.isConnected());
    }
}
