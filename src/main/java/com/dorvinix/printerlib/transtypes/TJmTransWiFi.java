/*
 * Sends and receives raw bytes over a TCP socket to the host and port given at construction,
 * reporting failures through TErrCode's last error code. The socket is static, so all instances
 * share one connection, and OpenTrans on any of them closes the current socket before dialing.
 * OpenTrans must succeed before SendData or RecvData do anything. SetReadTimeOut stores nothing,
 * GetReadTimeOut always returns 5000, and RecvDataII always returns 0.
 */
package com.dorvinix.printerlib.transtypes;

import com.dorvinix.printerlib.TErrCode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class TJmTransWiFi extends TJmTransBase
{
    /**
     * The constructor always overwrites both of these defaults.
     */
    private String IP_Addr = "192.168.43.250";
    private int Port = 9100;
    static Socket wifiSocket = null;

    public TJmTransWiFi(String MyIPAddr,int port)
    {
        IP_Addr = MyIPAddr;
        Port = port;
    }
    public void Destroy() {

    }

    @Override
    protected void finalize() throws Throwable {
        Destroy();
        super.finalize();
    }

    @Override
    public boolean OpenTrans() {
        boolean RtnValue = true;
        // Closing first drops any prior connection, and it leaves wifiSocket null so a failed
        // connect below is caught by the null check.
        CloseTrans();

        try {
            wifiSocket = new Socket(IP_Addr, Port);//创建一个套接字Socket的时候，要求指定了IP地址和端口，以便连接到服务器。
            // Disables Nagle's algorithm so small writes are sent without waiting to be combined.
            wifiSocket.setTcpNoDelay(true);
        } catch (UnknownHostException e){
            TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_CONNECT);
            e.printStackTrace();
        } catch (IOException e) {
            TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_CONNECT);
            e.printStackTrace();
        }
        // Reached with null only after a connect exception, so the error code is set a second time
        // here and false is returned.
        if (wifiSocket == null) {
            TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_CONNECT);
            RtnValue = false;
        }
        return RtnValue;
    }

    @Override
    public boolean CloseTrans() {
        // Always returns true, even when close throws; the reference is cleared either way.
        if (wifiSocket != null) {
            try {
                wifiSocket.close();
            } catch (IOException e) {
                TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_DISCONNECT);
                e.printStackTrace();
            }
            wifiSocket =null;
        }
        return true;
    }

    @Override
    public boolean IsConnected() {
        return (wifiSocket != null);
    }

    @Override
    public int SendData(byte[] SData) {
        int Ret = 0;
        if (wifiSocket == null) {
            TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_NULL);
        }else{
            DataOutputStream out = null;
            try
            {
                out = new DataOutputStream(wifiSocket.getOutputStream());
                out.write(SData);
                out.flush();
            } catch (IOException e) {
                TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_SEND);
                e.printStackTrace();
            }finally{
                // Report the bytes written so far, even after a failed write
                if (out != null) {
                    Ret = out.size();
                }
            }
            if (Ret <= 0) {
                TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_SEND);
            }
        }
        return (Ret);
    }

    @Override
    public int RecvData(byte[] SData) {
        int Ret = 0;
        if (wifiSocket == null) {
            TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_NULL);
        }else{
            try
            {
                DataInputStream ins = new DataInputStream(wifiSocket.getInputStream());
                // This class sets no socket read timeout, so the read blocks until data arrives;
                // end of stream returns -1, which is passed back with ER_WIFI_RECV.
                Ret = ins.read(SData);

            } catch (IOException e) {
                TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_RECV);
                e.printStackTrace();
            }
            if (Ret <= 0) {
                TErrCode.SetLastErrorCode(TErrCode.ER_WIFI_RECV);
            }
        }
        return (Ret);
    }

    @Override
    public void SetReadTimeOut(int ReadTimeOut) {

    }

    @Override
    public int GetReadTimeOut() {
        // A fixed value that does not depend on SetReadTimeOut.
        return (5000);
    }

    @Override
    public int RecvDataII(byte[] SData, int Length) {
        return 0;
    }
}
