/*
 * Finds Wi-Fi printers by UDP. getIPList binds local port 5040, then starts a receive thread and a
 * send thread that share the socket field and the continueSearch flag. The sender repeats a 4-byte
 * probe carrying a random two-byte tag kept in lable. The receiver accepts only replies that echo
 * that tag, decodes MAC, IP and type, and reports each to the handler. A Timer or concel ends the
 * search by clearing the flag and closing the socket, and isSearching allows one search at a time.
 */
package com.dorvinix.printerlib.util;

import android.util.Log;

import com.dorvinix.printerlib.DeviceInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用于侦测同网段的WIFI打印机IP,默认60秒后停止侦测<br>
 * 调用方式为：<br>
 * WifiPrinterIPUtil.getInstance().getIPList(timeout, myHandler);<br>
 * 其中timeout为侦测时长(秒)，myHandler为RefleshHandler类实例，需要实现接口.
 *
 */
public class WifiPrinterIPUtil {

    private static final String LOG_TAG = "UDPBroadcast";
    private static final String BROADCAST_IP = "";
    private static final int BROADCAST_PORT = 3040;
    private static final int LOCAL_PORT = 5040;
    private static WifiPrinterIPUtil wifiPrinterIPUtil = null;

    private WifiPrinterIPUtil() {
    }

    /**
     * Lazily creates the single shared instance, so all callers share one search state.
     */
    public static WifiPrinterIPUtil getInstance() {
        if (wifiPrinterIPUtil == null) {
            wifiPrinterIPUtil = new WifiPrinterIPUtil();
        }
        return wifiPrinterIPUtil;

    }

    private volatile boolean continueSearch = true;
    /**
     * Held in milliseconds and kept across calls, so a later call with timeout 0 reuses the
     * previous duration, which is 60 s at first.
     */
    private int timeout = 60 * 1000;
    private volatile boolean isSearching = false;
    private Timer timer = null;

    /**
     * Does nothing while a search is running. timeout is in seconds, e.g. 10 gives a 10000 ms
     * timer. If port 5040 cannot be bound, it returns with no threads started and isSearching
     * still false, so a retry is possible.
     */
    public void getIPList(int timeout, RefleshHandler handler) {
        if (isSearching==false) {
            continueSearch = true;
            if (timeout != 0 && timeout > 0) {
                this.timeout = timeout * 1000;
            }
            try {
                this.udpSocket = new DatagramSocket(LOCAL_PORT);
            } catch (SocketException e) {
                e.printStackTrace();
                return;
            }
            timer = new Timer();
            // Fires once after the timeout; closing the socket makes a blocked receive throw,
            // which lets the receive thread leave its loop.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    continueSearch = false;
                    closeSocket();
                    Log.i(LOG_TAG, "");
                }
            }, this.timeout);
            isSearching = true;
            receiveBroadcast(handler);
            Log.i(LOG_TAG, "");
            sendBroadcast();
            Log.i(LOG_TAG, "");
        }
    }

    /**
     * Two-byte tag from the latest probe; replies must carry it at offsets 2 and 3.
     */
    private volatile byte lable[] = null;

    private void sendBroadcast() {
        // Each thread keeps to its own search's socket and stops once a later search replaces it.
        final DatagramSocket socket = udpSocket;
        Thread broadcast = new Thread() {
            @Override
            public void run() {
                // Probe bytes 0-1 are zero and bytes 2-3 are the tag, each a pseudo-random value
                // reduced to one byte.
                lable = new byte[2];
                byte[] SData = new byte[4];
                SData[0] = 0;
                SData[1] = 0;
                SData[2] = (byte) (((System.currentTimeMillis() * Math.abs(new Random().nextInt(255))) % 256) & 0xff);
                lable[0] = SData[2];
                SData[3] = (byte) (((System.currentTimeMillis() * Math.abs(new Random().nextInt(255))) % 256) & 0xff);
                lable[1] = SData[3];

                DatagramPacket dataPacket = null;
                try {
                    dataPacket = new DatagramPacket(SData, SData.length, InetAddress.getByName(BROADCAST_IP), BROADCAST_PORT);
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                }
                // The probe is resent every 6 seconds until the search stops; socket == udpSocket
                // turns false once closeSocket nulls the field.
                while (continueSearch && socket == udpSocket) {
                    try {
                        socket.send(dataPacket);
                        sleep(6000);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }

                Log.i(LOG_TAG, "广播要关闭了:");
            }
        };
        broadcast.start();
    }

    private volatile DatagramSocket udpSocket = null;

    private void receiveBroadcast(final RefleshHandler handler) {
        final DatagramSocket socket = udpSocket;
        Thread recive = new Thread() {
            @Override
            public void run() {
                byte[] data = new byte[256];
                DatagramPacket recDataPacket = new DatagramPacket(data, data.length);
                while (continueSearch && socket == udpSocket) {
                    // Cleared before each receive so a reply too short to overwrite them cannot
                    // match on bytes left from an earlier packet.
                    data[2] = 0;
                    data[3] = 0;
                    try {
                        socket.receive(recDataPacket);
                        if (data[2] == lable[0] && data[3] == lable[1]) {
                            // Puts a zero byte at the buffer end, so the type scan from offset 32
                            // stops inside the 256-byte buffer.
                            data[255] = 0;
                            StringBuffer macString = new StringBuffer();
                            // Bytes 14-19 become the MAC as unpadded hex, e.g. 0x0A prints as "a",
                            // not "0a".
                            for (int i = 14; i < 20; i++) {
                                macString.append(Integer.toHexString(data[i] & 0xff));
                                if (19 != i) {
                                    macString.append(":");
                                }
                            }
                            StringBuffer ipString = new StringBuffer();
                            // Bytes 20-23 are the IPv4 address, written in dotted decimal.
                            for (int i = 20; i < 24; i++) {
                                ipString.append((data[i] & 0xff));
                                if (23 != i) {
                                    ipString.append(".");
                                }
                            }
                            int i = 0;
                            while (data[32 + i] != 0) {
                                i++;
                            }
                            DeviceInfo device = new DeviceInfo();
                            device.ip = ipString.toString();
                            device.type = new String(data, 32, i);
                            device.mac = macString.toString();
                            Log.i(LOG_TAG, "" + device.mac);
                            Log.i(LOG_TAG, "" + device.ip);
                            Log.i(LOG_TAG, "" + device.type);
                            // Runs on the receive thread, not the caller's, once per matching
                            // reply, so a printer that answers several probes is reported each
                            // time.
                            handler.deviceFound(device);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(LOG_TAG, "接收要关闭了");
            }
        };
        recive.start();
    }

    /**
     * Clearing isSearching lets getIPList start again; nulling udpSocket also ends the loops of
     * both threads.
     */
    private void closeSocket() {
        isSearching = false;
        if (udpSocket != null && !udpSocket.isClosed()) {
            try {
                udpSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(LOG_TAG, "");
            }
            udpSocket = null;
        }
    }

    /**
     * 强制停止打印机侦测
     */
    public void concel() {
        // The timer is cancelled so it cannot later close the socket of a search started after
        // this one.
        continueSearch = false;
        if (timer != null)
            timer.cancel();
        closeSocket();
    }

    public interface RefleshHandler {
        void deviceFound(DeviceInfo deviceInfo);
    }
}
