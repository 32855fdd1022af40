/*
 * Drives UsbPrinter through Robolectric's USB host shadows. A mocked device with one interface, an
 * OUT endpoint and an IN endpoint is attached to the UsbManager. ShadowPrinterConnection answers
 * IN transfers from a StandInPrinter. Its static fields printer and refusedClaims are set by each
 * test before the connection is used. One test opens with permission, loses its first send to a
 * refused claim, then sends and reads the type; the other checks that a device without permission
 * does not open and cannot send.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dorvinix.standin.StandInPrinter;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterTest.ShadowPrinterConnection.class)
public class UsbPrinterTest {

    /**
     * Robolectric's connection sends every bulk transfer out; this one serves IN endpoints from the stand-in,
     * refuses refusedClaims claims, and, as the host does, transfers nothing on an unclaimed interface.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPrinterConnection extends ShadowUsbDeviceConnection {
        static StandInPrinter printer;
        static int refusedClaims;
        private byte[] lastOut = new byte[0];
        private boolean claimed;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // Post-decrement: with refusedClaims at 1, the first call tests 1 <= 0, refuses and
            // leaves 0; the next call tests 0 <= 0 and claims. Because of &&, super is asked only
            // once the count allows it.
            claimed = refusedClaims-- <= 0 && super.claimInterface(usbInterface, force);
            return claimed;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (!claimed) {
                // Returns -1 before anything is recorded or passed on, so a send without a claim
                // leaves the outgoing stream untouched.
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                // Kept so the next IN transfer can hand the StandInPrinter the command it is
                // answering.
                lastOut = Arrays.copyOf(buffer, length);
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            // The answer to the last OUT bytes is copied to the start of buffer, and its length is
            // returned as the transfer count.
            byte[] reply = printer.answer(lastOut);
            System.arraycopy(reply, 0, buffer, 0, reply.length);
            return reply.length;
        }
    }

    /**
     * Builds the device from Mockito mocks: interface 0 holds endpoint 0 (OUT) and endpoint 1
     * (IN), with a fixed vendor id and device path.
     */
    private static UsbDevice printerDevice() {
        UsbEndpoint out = mock(UsbEndpoint.class);
        when(out.getDirection()).thenReturn(UsbConstants.USB_DIR_OUT);
        UsbEndpoint in = mock(UsbEndpoint.class);
        when(in.getDirection()).thenReturn(UsbConstants.USB_DIR_IN);
        UsbInterface usbInterface = mock(UsbInterface.class);
        when(usbInterface.getEndpointCount()).thenReturn(2);
        when(usbInterface.getEndpoint(0)).thenReturn(out);
        when(usbInterface.getEndpoint(1)).thenReturn(in);
        UsbDevice device = mock(UsbDevice.class);
        when(device.getVendorId()).thenReturn(7072);
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
        when(device.getInterface(0)).thenReturn(usbInterface);
        return device;
    }

    private static void attach(UsbDevice device, boolean permission) {
        Context context = RuntimeEnvironment.getApplication();
        // The boolean is the permission that the shadow UsbManager reports for this device.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
    }

    @Test
    public void printsOverUsbHost() throws Exception {
        // Type index 2 is PT_THERMAL.
        ShadowPrinterConnection.printer = new StandInPrinter(2);
        attach(printerDevice(), true);
        UsbPrinter printer = new UsbPrinter(RuntimeEnvironment.getApplication());

        ShadowPrinterConnection.refusedClaims = 1; // the interface is busy the first time
        assertTrue(printer.openUsbPrinter(100));
        // With the claim refused, this send fails with -4 and writes nothing; the next send claims
        // the interface and sends all 3 bytes.
        assertEquals(-4, printer.sendUsbPrinter(new byte[] {'U', 'S', 'B'}));
        assertEquals(3, printer.sendUsbPrinter(new byte[] {'U', 'S', 'B'}));
        assertEquals(VAR.PrinterType.PT_THERMAL, printer.getPrinterType());

        // The connection is reached through the private myUsbDevice field so the test can read
        // what went out on the OUT endpoint.
        MyUsbDevice usb = ReflectionHelpers.getField(printer, "myUsbDevice");
        DataInputStream outgoing = new DataInputStream(shadowOf(usb.connection).getOutgoingDataStream());
        // The stream holds the 3 data bytes followed by a 13-byte type query. Only the data and
        // the query's first six bytes are compared.
        byte[] sent = new byte[3 + 13];
        outgoing.readFully(sent);
        assertArrayEquals(new byte[] {'U', 'S', 'B', 0x1B, 0x1D, 0x1E, 0x04, 0x0F, 0x04}, Arrays.copyOf(sent, 9));

        assertTrue(printer.closeUsbPrinter());
        assertFalse(printer.isConnected());
    }

    @Test
    public void deviceWithoutPermissionDoesNotOpen() {
        attach(printerDevice(), false);
        UsbPrinter printer = new UsbPrinter(RuntimeEnvironment.getApplication());

        assertFalse(printer.openUsbPrinter(10));
        // Without an open device the send gives -1, unlike the -4 seen when a claim is refused.
        assertEquals(-1, printer.sendUsbPrinter(new byte[] {'U'}));
    }
}
