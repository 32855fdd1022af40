package com.dorvinix.printerlib;

import android.graphics.Bitmap;

import com.dorvinix.printerlib.cmd.TJmCmdBase;
import com.dorvinix.printerlib.cmd.TJmCmdDot24;
import com.dorvinix.printerlib.cmd.TJmCmdDot9;
import com.dorvinix.printerlib.cmd.TJmCmdThermal;
import com.dorvinix.printerlib.util.BmpToByteUtil;
import com.dorvinix.printerlib.util.WifiPrinterIPUtil;

/**
 * Front end for the printer. It keeps one command object (myJmCMD) that matches jmPrinterType and
 * the transport address.
 */
public class RemotePrinter {

    private TJmCmdBase myJmCMD = null;
    private VAR.PrinterType jmPrinterType = VAR.PrinterType.PT_THERMAL;
    // 打印机的通信地址
    private VAR.TransType fTransType = VAR.TransType.TRANS_WIFI;
    /**
     * Default address as host:port, used by the no-argument constructor.
     */
    private String fTransAddr = "192.168.43.250:9100";

    public RemotePrinter() {
        createCMD(jmPrinterType);
    }

    public VAR.PrinterType getPrinterType() {
        return jmPrinterType;
    }

    public RemotePrinter(VAR.TransType transType, String transAddr) {
        fTransType = transType;
        fTransAddr = transAddr;
        //设置打印机样式
        createCMD(jmPrinterType);
    }

    private void destroy() {
        myJmCMD = null;
    }

    /**
     * Stores the address and builds a new command object for it.
     */
    public void setTransAddr(String transAddr) {
        fTransAddr = transAddr;
        myJmCMD = createTmpCmd(jmPrinterType);
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    private boolean createCMD(VAR.PrinterType printerType) {
        boolean RtnValue = false;
        jmPrinterType = printerType; // 打印机样式

        switch (printerType) {
            case PT_DOT24:
                if (!(myJmCMD instanceof TJmCmdDot24)) {
                    myJmCMD = new TJmCmdDot24(fTransType, fTransAddr);
                }
                RtnValue = true;
                break;
            case PT_DOT9: //点阵
                // Unlike the other cases, this returns false when a TJmCmdDot9 already exists.
                if (!(myJmCMD instanceof TJmCmdDot9)) {
                    myJmCMD = new TJmCmdDot9(fTransType, fTransAddr);
                    RtnValue = true;
                }
                break;
            case PT_THERMAL: //热敏
                if (!(myJmCMD instanceof TJmCmdThermal)) {
                    myJmCMD = new TJmCmdThermal(fTransType, fTransAddr);
                }

                RtnValue = true;
                break;
            default:
        }
        return RtnValue;
    }

    private TJmCmdBase createTmpCmd(VAR.PrinterType printerType) {
        TJmCmdBase tmpJmCMD = null;

        switch (printerType) {
            case PT_DOT24:
                tmpJmCMD = new TJmCmdDot24(fTransType, fTransAddr);
                break;
            case PT_DOT9:
                tmpJmCMD = new TJmCmdDot9(fTransType, fTransAddr);
                break;
            case PT_THERMAL:
                tmpJmCMD = new TJmCmdThermal(fTransType, fTransAddr);
                break;
            default:
        }
        return tmpJmCMD;
    }

    /**
     * Open the transport; on the first successful open the printer type is queried.
     * 
     * @return true if opened successfully, otherwise false
     */
    public boolean open() {
        boolean RtnValue = myJmCMD.OpenTrans(); 
        // connect and get printer style
        if ((RtnValue == false) || (BmpToByteUtil.JmPrinterEnabled == true)) {
            return RtnValue;
        }
        int ret = myJmCMD.getPrinterStyle();
        // 0..2 maps onto the order of VAR.PrinterType. Reordering that enum changes which type is
        // chosen.
        if ((ret >= 0) && (ret <= 2)) { 
            jmPrinterType = VAR.PrinterType.values()[ret]; 
            BmpToByteUtil.JmPrinterEnabled = true;
        } else {
            RtnValue = false;
            TErrCode.SetLastErrorCode(TErrCode.ER_UNSUPPORT);
        }
        return RtnValue;
    }

    public boolean close() {
        return myJmCMD.CloseTrans();
    }

    public boolean isConnected() {
        return myJmCMD.IsConnected();
    }

    public int sendData(byte[] data) {
        return myJmCMD.SendData(data);
    }

    public int recvData(byte[] data) {
        return myJmCMD.RecvData(data);
    }

    public int setBtAddrToPrinter(byte[] password) {
        return myJmCMD.setBtAddrToPrinter(password);
    }

    /**
     * @param srcFileName Specify the graphics file path to generate {@code byte[]}
     *            buffer
     * @return See {@link TJmCmdBase#convertImage(String)}
     */
    private byte[] convertImage(String srcFileName) {
        return ConvertImage(jmPrinterType, srcFileName);
    }

    /**
     * @param srcImage the image, such as {@link android.graphics.BitmapFactory#decodeFile(String)}/
     *            {@link android.graphics.Bitmap}/ {@link android.graphics.BitmapFactory#decodeResource(android.content.res.Resources, int)}
     * @return See {@link TJmCmdBase#convertImage(Bitmap)}
     */
    private byte[] convertImage(Bitmap srcImage) {
        return ConvertImage(jmPrinterType, srcImage);
    }

    /**
     * Builds a throwaway command object only to reach its converter. The transport and address
     * given here are never opened.
     */
    private static TJmCmdBase ConvertImageType(VAR.PrinterType printerType) {
        TJmCmdBase tmpJmCMD = null;

        switch (printerType) {
            case PT_DOT24:
                tmpJmCMD = new TJmCmdDot24(VAR.TransType.TRANS_WIFI,
                        "192.168.43.250:9100");
                break;
            case PT_DOT9:
                tmpJmCMD = new TJmCmdDot9(VAR.TransType.TRANS_WIFI,
                        "192.168.43.250:9100");
                break;
            case PT_THERMAL:
                tmpJmCMD = new TJmCmdThermal(VAR.TransType.TRANS_WIFI,
                        "192.168.43.250:9100");
                break;
            default:
        }
        return tmpJmCMD;
    }

    /**
     * @param printerType The printer type. See {@link com.dorvinix.printerlib.VAR.PrinterType}
     *            and {@link #getPrinterType()}
     * @param srcFileName Specify the graphics file path to generate {@code byte[]}
     *            buffer
     * @return See {@link TJmCmdBase#convertImage(String)}
     */
    public static byte[] ConvertImage(VAR.PrinterType printerType,
            String srcFileName) {
        byte[] rtnBuf = null;
        TJmCmdBase tmpJmCMD = ConvertImageType(printerType);
        if (tmpJmCMD != null) {
            rtnBuf = tmpJmCMD.convertImage(srcFileName);
        }

        return rtnBuf;
    }

    /**
     * @param printerType The printer type. See {@link com.dorvinix.printerlib.VAR.PrinterType}
     *            and {@link #getPrinterType()}
     * @param srcImage the image, such as {@link android.graphics.BitmapFactory#decodeFile(String)}/
     *            {@link android.graphics.Bitmap}/ {@link android.graphics.BitmapFactory#decodeResource(android.content.res.Resources, int)}
     * @return See {@link TJmCmdBase#convertImage(Bitmap)}
     */
    public static byte[] ConvertImage(VAR.PrinterType printerType, Bitmap srcImage) {
        byte[] rtnBuf = null;
        TJmCmdBase tmpJmCMD = ConvertImageType(printerType);
        if (tmpJmCMD != null) {
            rtnBuf = tmpJmCMD.convertImage(srcImage);
        }
        return rtnBuf;
    }

    /**
     * Get the last error code 
     * @return the error code 
     */
    public int getLastErrorCode() {
        return TErrCode.JmGetLastErrorCode();
    }

    /**
     * Request the IP list of WiFi printers; results are delivered to the handler.
     * 
     * @param timeout the search time
     * @param handler receives the search results
     */
    public static void getWifiPrinterIP(int timeout, WifiPrinterIPUtil.RefleshHandler handler) {
        WifiPrinterIPUtil.getInstance().getIPList(timeout, handler);
    }

    /**
     * Cancel the WiFi searching message
     */
    public static void cancelGetWifiPrinterIP() {
        WifiPrinterIPUtil.getInstance().concel();
    }

}
