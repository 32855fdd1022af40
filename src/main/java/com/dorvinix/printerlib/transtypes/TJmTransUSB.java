/*
 * Drives a USB printer through a device node path with native SerialPort calls, holding the
 * descriptor returned by OpenSerial in file_ID, where -1 means closed. After a successful
 * OpenTrans, SendData and RecvData each check the device state with IsPrinterReady and transfer
 * bytes only when it reports ready; otherwise they set a TErrCode send or receive error and return
 * 0. The read-timeout setter stores nothing, and GetReadTimeOut and RecvDataII always return 0.
 */
package com.dorvinix.printerlib.transtypes;

import android.text.TextUtils;

import com.dorvinix.SerialPort;
import com.dorvinix.printerlib.TErrCode;

public class TJmTransUSB extends TJmTransBase {

    private String usbDev = "";
    private int file_ID = -1;
    private SerialPort jni;

    private enum USBType {
        PRINTER, VENDOR, EITHER
    }

    public TJmTransUSB(String usbDev) {
        this.usbDev = usbDev;
        this.jni = new SerialPort();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public boolean OpenTrans() {
        boolean rtn = false;

        // A null or empty path sets ER_USB_CONNECT without calling native code.
        if (!TextUtils.isEmpty(usbDev)) {
            // Reopening first closes the descriptor already held.
            if (this.file_ID != -1)
                CloseTrans();
            this.file_ID = SerialPort.OpenSerial(usbDev);
            if (this.file_ID >= 0) {
                rtn = true;
            } else {
                TErrCode.SetLastErrorCode(TErrCode.ER_USB_CONNECT);
            }
        } else {
            TErrCode.SetLastErrorCode(TErrCode.ER_USB_CONNECT);
        }

        return rtn;
    }

    @Override
    public boolean CloseTrans() {
        // Runs even when nothing is open, and file_ID becomes -1 regardless of what CloseSerial
        // returns.
        int ret = jni.CloseSerial(file_ID);
        file_ID = -1;
        boolean rtn = ret >= 0;
        if (!rtn) {
            TErrCode.SetLastErrorCode(TErrCode.ER_USB_DISCONNECT);
        }
        return rtn;
    }

    @Override
    public boolean IsConnected() {
        int rtn = jni.CheckUsbDevExists(usbDev);
        boolean bReturn = false;
        // This is true only if the device node exists and has been opened. The last error code is
        // set only when it is not.
        if ((rtn >= 0) && (file_ID != -1)) {
            bReturn = true;
        } else {
            TErrCode.SetLastErrorCode(TErrCode.ER_USB_DISCONNECT);
            bReturn = false;
        }

        return bReturn;
    }

    @Override
    public int SendData(byte[] data) {
        int size = 0;
        if (IsPrinterReady()) {
            size = jni.WriteSerial(file_ID, data, data.length);
        } else {
            TErrCode.SetLastErrorCode(TErrCode.ER_USB_SEND);
        }
        return size;
    }

    @Override
    public int RecvData(byte[] data) {
        int size = 0;
        if (IsPrinterReady()) {
            // ReadSerial is asked for up to data.length bytes, and its return value is passed back
            // unchanged.
            size = jni.ReadSerial(file_ID, data, data.length);
        } else {
            TErrCode.SetLastErrorCode(TErrCode.ER_USB_RECV);
        }
        return size;
    }

    @Override
    public void SetReadTimeOut(int ReadTimeOut) {

    }

    @Override
    public int GetReadTimeOut() {
        return 0;
    }

    @Override
    public int RecvDataII(byte[] SData, int Length) {
        return 0;
    }

    public boolean IsPrinterReady() {
        boolean bReady = false;
        int mState = 0x0;
        // Up to three state reads with no pause between them; a low byte of 0xFF counts as a
        // failed read, and three in a row return false. Otherwise ready means both 0x18 bits are
        // set: 0x1F passes and 0x08 fails.
        for (int i = 0; i < 3; i++) {
            mState = jni.GetUsbState(file_ID);
            if ((mState & 0xFF) != 0xFF) {
                break;
            } else {
                if (i == 2) {
                    return bReady;
                }
            }
        }
        if ((mState & 0x18) == 0x18) {
            bReady = true;
        } else {
            bReady = false;
        }
        return bReady;
    }
}
