package com.dorvinix.printerlib;

/**
 * Entry for a discovered printer. Identity is its MAC only, so two entries with different IPs but
 * the same MAC are equal.
 */
public class DeviceInfo {
    public String ip;
    public String mac;
    public String type;

    // compare by mac address
    @Override
    public boolean equals(Object o) {
        // The cast throws ClassCastException for other types. A null entity, or a null mac on this
        // side, throws NullPointerException.
        DeviceInfo entity = (DeviceInfo) o;
        return mac.equals(entity.mac);
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }
}
