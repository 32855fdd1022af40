/*
 * Opens an RFCOMM Bluetooth socket to a device address and moves raw bytes over it, reporting
 * failures through TErrCode's last error code. The socket, the previous socket and the address are
 * static, so every instance shares one connection, and the most recent constructor decides which
 * device OpenTrans dials. OpenTrans must succeed before SendData or either receive method does
 * anything, and CloseTrans clears both socket fields. RecvData runs the blocking read on a worker
 * thread and polls for its result, while RecvDataII polls available() on the calling thread.
 */
package com.dorvinix.printerlib.transtypes;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.dorvinix.printerlib.TErrCode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class TJmTransBT extends TJmTransBase {
    /**
     * Static, so every instance of this class shares the open socket; PreSocket keeps the last
     * socket OpenTrans opened so that the next open can close it.
     */
    static BluetoothSocket btSocket = null;
    static BluetoothSocket PreSocket = null;
    static String BT_Addr = "";

    static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Milliseconds; both receive methods poll every 100 ms for btReadTimeOut / 100 + 1 rounds, so
     * the default 6000 gives 61 polls, about 6.1 seconds.
     */
    public int btReadTimeOut = 6000;

    private byte[] RecBufs = new byte[1024];
    /**
     * Volatile because the reader thread in RecvData writes it while the calling thread polls it;
     * a value above zero means bytes are waiting in RecBufs.
     */
    volatile int RecvSize = 0;
    private DataInputStream ins;
    private Thread readThread = null;

    public TJmTransBT(String MyBTAddr) {
        // Writes the static address, so creating any instance changes which device every instance
        // dials on its next OpenTrans.
        BT_Addr = MyBTAddr;
    }

    public void Destroy() {
        RecBufs = null;
    }

    @Override
    protected void finalize() throws Throwable {
        Destroy();
        super.finalize();
    }

    @Override
    public boolean OpenTrans() {
        // A socket from an earlier successful open is closed first, and the method then pauses 3
        // seconds before it creates the new socket.
        if (PreSocket != null) {
            try {
                PreSocket.close();
                Thread.sleep(3000);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        boolean RtnValue = false;
        UUID uuid = UUID.fromString(SPP_UUID);
        BluetoothDevice btDev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_Addr);
        try {
            btSocket = btDev.createRfcommSocketToServiceRecord(uuid);
            Thread.sleep(500L);
            btSocket.connect();
        } catch (IOException e) {
            TErrCode.SetLastErrorCode(TErrCode.ER_BT_CONNECT);
            btSocket = null;
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            btSocket = null;
        }
        if (btSocket != null) {
            PreSocket = btSocket;
            RtnValue = true;
        } else {
            TErrCode.SetLastErrorCode(TErrCode.ER_BT_CONNECT);
        }
        return RtnValue;
    }

    @Override
    public boolean CloseTrans() {
        boolean RtnValue = false;

        try {
            // Returns false without setting an error code when nothing was open; the finally block
            // clears both socket fields even when close throws.
            if (btSocket != null) {
                btSocket.close();
                RtnValue = true;
            }
        } catch (IOException ex) {
            TErrCode.SetLastErrorCode(TErrCode.ER_BT_DISCONNECT);
        } finally {
            PreSocket = null;
            btSocket = null;
        }

        return RtnValue;
    }

    @Override
    public boolean IsConnected() {
        return btSocket != null;
    }

    @Override
    public int SendData(byte[] SData) {
        int Ret = 0;
        if (btSocket == null) {
            TErrCode.SetLastErrorCode(TErrCode.ER_BT_NULL);
        } else {
            try {
                DataOutputStream out = new DataOutputStream(btSocket.getOutputStream());
                out.write(SData);
                // size() counts only the bytes written through this new wrapper, so it equals
                // SData.length after a successful write, and an empty array yields 0 and
                // ER_BT_SEND.
                Ret = out.size();
            } catch (IOException e) {
                TErrCode.SetLastErrorCode(TErrCode.ER_BT_SEND);
                e.printStackTrace();
            }
            if (Ret <= 0) {
                TErrCode.SetLastErrorCode(TErrCode.ER_BT_SEND);
            }
        }
        return (Ret);
    }

    @Override
    public void SetReadTimeOut(int ReadTimeOut) {
        btReadTimeOut = ReadTimeOut;
    }

    @Override
    public int GetReadTimeOut() {
        return btReadTimeOut;
    }

    @Override
    public int RecvData(byte[] SData) {
        int Ret = 0;
        if (btSocket != null) {
            // Blocking read runs on a worker thread; the caller polls RecvSize until the timeout
            Thread reader = new Thread() {

                public void run() {
                    try {
                        ins = new DataInputStream(btSocket.getInputStream());
                        // One read fills at most the 1024-byte RecBufs; end of stream returns -1,
                        // which the caller's poll treats as no data.
                        RecvSize = ins.read(RecBufs);
                    } catch (Exception e) {
                        try {
                            Log.d("Exception", ":::::" + e.getMessage());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            };
            // A read left running by an earlier call's timeout, or the bytes it got, serve this call.
            if ((readThread == null || !readThread.isAlive()) && RecvSize <= 0) {
                RecvSize = 0;
                readThread = reader;
                reader.start();
            }
            Ret = 0;
            int readTimeCout = btReadTimeOut / 100;
            for (int i = 0; i <= readTimeCout; i++) {
                if (RecvSize > 0) {
                    // If SData is shorter than what arrived, the bytes are dropped and the call
                    // returns 0 with ER_BT_RECV.
                    if (SData.length >= RecvSize) {
                        System.arraycopy(RecBufs, 0, SData, 0, RecvSize);
                        Ret = RecvSize;
                    }
                    RecvSize = 0;
                    readThread = null;
                    break;
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
            ins = null;
            if (Ret <= 0) {
                TErrCode.SetLastErrorCode(TErrCode.ER_BT_RECV);
            }
        } else {
            TErrCode.SetLastErrorCode(TErrCode.ER_BT_NULL);
        }
        return (Ret);
    }

    @Override
    public int RecvDataII(byte[] SData, int Length) {
        int Ret = 0;
        if (btSocket == null) {
            TErrCode.SetLastErrorCode(TErrCode.ER_BT_NULL);
        } else {
            // This local shadows the RecvSize field, so this method never touches the state that
            // RecvData shares with its reader thread.
            int RecvSize = 0;
            int preRecv = 0;
            try {
                DataInputStream ins = new DataInputStream(btSocket.getInputStream());
                RecvSize = 0;
                for (int i = 0; i <= btReadTimeOut / 100; i++) {
                    RecvSize = ins.available();
                    if (RecvSize > 0)
                        break;
                    else {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                }
                // Wait while more data keeps arriving, until Length bytes are available
                while (RecvSize > 0) {
                    RecvSize = ins.available();
                    // Stops once the count holds steady across a 500 ms pause or reaches Length;
                    // for example, with Length 10 and 4, then 7, then 7 bytes available, the loop
                    // ends with 7.
                    if (RecvSize == preRecv || Length <= RecvSize)
                        break;
                    preRecv = RecvSize;
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                }
                // read fills up to SData.length, so it can return more than Length when the buffer
                // is larger and more bytes have arrived.
                if (RecvSize > 0)
                    RecvSize = ins.read(SData);
            } catch (IOException e) {
                e.printStackTrace();
                TErrCode.SetLastErrorCode(TErrCode.ER_BT_RECV);
                RecvSize = 0;
            }
            Ret = RecvSize;
            if (Ret <= 0) {
                TErrCode.SetLastErrorCode(TErrCode.ER_BT_RECV);
            }
        }
        return (Ret);
    }
}
