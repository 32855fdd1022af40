/*
 * Abstract contract that the Bluetooth, USB and Wi-Fi transport classes implement: open, close,
 * connection check, byte send and receive, and a read timeout.
 */
package com.dorvinix.printerlib.transtypes;

public abstract class TJmTransBase {
    public int PrinterVersion = 0;

    public abstract boolean OpenTrans();

    public abstract boolean CloseTrans();

    public abstract boolean IsConnected();

    public abstract int SendData(byte[] SData);

    public abstract int RecvData(byte[] SData);

    public abstract void SetReadTimeOut(int ReadTimeOut);

    public abstract int GetReadTimeOut();

    public abstract int RecvDataII(byte[] SData, int Length);

}
