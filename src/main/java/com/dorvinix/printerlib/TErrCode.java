/*
 * Keeps numeric error codes grouped by transport and picture handling, plus one static last-error
 * value shared by every caller. SetLastErrorCode overwrites it and JmGetLastErrorCode reads it
 * back, so only the latest error survives, as when RemotePrinter.open records ER_UNSUPPORT.
 */
package com.dorvinix.printerlib;

public final class TErrCode {
    public static final int ER_UNKOWN = 65535;
    public static final int ER_UNSUPPORT = 65534;

    /**
     * Each group's high hex digit marks its kind, e.g. 4097 is 0x1001 and 8193 is 0x2001.
     */
    public static final int ER_WIFI_CONNECT = 4097;
    public static final int ER_WIFI_DISCONNECT = 4098;
    public static final int ER_WIFI_NULL = 4099;
    public static final int ER_WIFI_SEND = 4100;
    public static final int ER_WIFI_RECV = 4101;

    public static final int ER_BT_CONNECT = 8193;
    public static final int ER_BT_DISCONNECT = 8194;
    public static final int ER_BT_NULL = 8195;
    public static final int ER_BT_SEND = 8196;
    public static final int ER_BT_RECV = 8197;

    public static final int ER_USB_CONNECT = 12289;
    public static final int ER_USB_DISCONNECT = 12290;
    public static final int ER_USB_NULL = 12291;
    public static final int ER_USB_SEND = 12292;
    public static final int ER_USB_RECV = 12293;

    public static final int ER_PIC_FORMAT = 16385;
    public static final int ER_PIC_NOT_EXISTS = 16386;
    public static final int ER_PIC_MAKE_FAIL = 16387;

    /**
     * Until a setter runs, reads return ER_UNKOWN (65535).
     */
    private static int FLastErrCode = ER_UNKOWN;

    public static int JmGetLastErrorCode() {
        return FLastErrCode;
    }

    public static void SetLastErrorCode(int LastErrCode) {
        FLastErrCode = LastErrCode;
    }

}
