package com.dorvinix.printerlib;

public class VAR {
    /**
     * Addresses in use: host:port for TRANS_WIFI, a MAC for TRANS_BT, a node path for TRANS_USB.
     */
    public enum TransType {
        TRANS_WIFI, TRANS_BT, TRANS_USB
    }

    /**
     * The printer's type reply byte 0..2 indexes values(), so this order is the protocol's.
     */
    public enum PrinterType {
        PT_DOT24, PT_DOT9, PT_THERMAL
    }
}
