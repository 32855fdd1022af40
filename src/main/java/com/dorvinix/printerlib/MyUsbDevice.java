package com.dorvinix.printerlib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Device USB base on {@link android.hardware.usb.UsbManager} (android native usb
 * API)
 * <p>
 * Note there are signs when it cannot connect the printer, please reconnect the
 * printer.
 * </p>
 * 
 */
public class MyUsbDevice {

    /**
     * Action string of the PendingIntent that the permission broadcast is sent to.
     */
    protected static final String ACTION_USB_PERMISSION = "com.dorvinix.android.USB_PERMISSION";
    /**
     * The usb printing device
     */
    UsbDevice mUsbDevice = null;
    /**
     * USB connection object
     */
    UsbDeviceConnection connection = null;
    /**
     * Whether there has permission
     */
    boolean isPermission = false;
    /**
     * Whether the permission was already granted when it was requested
     */
    boolean isSendBroadcast = false;

    /**
     * {@link UsbManager} object
     */
    UsbManager manager;
    /**
     * Your app context
     */
    Context permissionContext;

    /**
     * Constructor
     * @param context Your app context
     * @param VendorId Vendor id of the device to look for
     * @param ProductId The Model id (not used for matching)
     */
    @SuppressWarnings("deprecation")
	protected MyUsbDevice(Context context, int VendorId, int ProductId) {

        HashMap<String, UsbDevice> deviceList;

        permissionContext = context;
        // Devices are listed only once, at construction. A printer plugged in later needs a new
        // instance.
        manager = (UsbManager) permissionContext
                .getSystemService(Context.USB_SERVICE);
        deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            // Matches on vendor id alone and takes the first hit in HashMap order. With two
            // devices from the same vendor, which one is used is not fixed. ProductId is never
            // compared.
            if (device.getVendorId() == VendorId) {
                this.mUsbDevice = device;
                requestPermission();
                break;
            }
        }
    }

    /**
     * Trigger the permission request
     */
    @SuppressWarnings("deprecation")
	protected void requestPermission() {
        if (mUsbDevice != null) {
            // The grant is detected by polling hasPermission in waitHasPermission, not by
            // receiving this broadcast.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
                    permissionContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
            // Asking again while permission is already held would prompt the user for nothing. In
            // that case the flags are set directly instead.
            if (!manager.hasPermission(mUsbDevice)) {
                manager.requestPermission(mUsbDevice, mPermissionIntent);
            } else {
                isPermission = true;
                isSendBroadcast = true;
            }
        }
    }

    /**
     * Close the device, and the connection
     */
    protected void closeDevice() {
        // The manager is cleared as well, so this object cannot be reused after closing. A new
        // MyUsbDevice must be created.
        manager = null;
        mUsbDevice = null;
        if (connection != null) {
            connection.close();
        }
        connection = null;
    }

    /**
     * Check if there had permission, if not it waiting the permission
     * 
     * @param timeout number of 1 ms polls to wait
     * @return true if the permission was granted, otherwise false
     */
    protected boolean waitHasPermission(int timeout) {

        boolean isHasBackPermission = false;

        if (mUsbDevice != null) {
            // Polls once per iteration with a 1 ms sleep. Real sleeps last longer, so timeout=1000
            // waits at least about 1 s.
            for (int i = 0; i < timeout; i++) {
                if (manager.hasPermission(mUsbDevice)) {
                    isHasBackPermission = true;
                    break;
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait and stays set on the thread.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        return isHasBackPermission;

    }

    /**
     * Check if it can connect the target USB device
     * 
     * @return Success or not
     */
    protected boolean isConnected() {

        boolean isSuccess = false;

        // "Connected" here only means permission is held. No connection is opened and no transfer
        // is tested.
        if (mUsbDevice != null) {
            // check permission
            if (manager.hasPermission(mUsbDevice)) {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Usb bulk transfer-send data
     * 
     * @param InterfaceIndex The index of the USB interface(The total Interface
     *            count see {@link android.hardware.usb.UsbDevice#getInterfaceCount()},
     *            {@link android.hardware.usb.UsbDevice#getInterface(int)})
     * @param Data The data to be sent
     * @param len The data length
     * @param timeout timeout in milliseconds
     * @return No such device return -2,open device failed return -3,claim
     *         interface failed return -4, no such interface return -5, no
     *         endpoint return -6. otherwise return the actual length of data
     *         send successfully.
     */
    protected int usbBulkSend(int InterfaceIndex, byte[] Data, int len,
            int timeout) {

        UsbInterface usbIf;
        UsbEndpoint tep;
        UsbEndpoint mUsbEndpoint = null;
        int RtnValue = 0;

        if (mUsbDevice == null) {
            RtnValue = -2; //设备不存在
        } else {
            // The connection is opened lazily and then cached. The interface is claimed only on
            // the first call, so a later call with a different InterfaceIndex uses an interface
            // that was never claimed. A refused claim closes the connection again, so the next call
            // claims anew. The true argument forces the kernel driver to detach.
            if (connection == null) {
                connection = manager.openDevice(mUsbDevice); //通过usb方式打开
                if (connection != null) {
                    if (!connection.claimInterface(
                            mUsbDevice.getInterface(InterfaceIndex), true)) {
                        connection.close();
                        connection = null;
                        RtnValue = -4; //声明接口失败
                        return RtnValue;
                    }
                } else {
                    RtnValue = -3; //打开设备失败
                    return RtnValue;
                }
            }
            usbIf = mUsbDevice.getInterface(InterfaceIndex); //获取usb设备的接口
            if (usbIf != null) {
                // The loop does not break, so the last OUT endpoint found wins.
                for (int i = 0; i < usbIf.getEndpointCount(); i++) {
                    tep = usbIf.getEndpoint(i);
                    if (tep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        mUsbEndpoint = usbIf.getEndpoint(i); //获取输出端点
                    }
                }
                if (mUsbEndpoint != null) { 	
                    // Returns the bytes transferred, or a negative value on failure or timeout.
                    // That negative value can collide with the -2..-6 codes below.
                    RtnValue = connection.bulkTransfer(mUsbEndpoint, Data, len,
                            timeout);
                } else {
                    RtnValue = -6; //获取不到端点
                }
            } else {
                RtnValue = -5; //获取不到接口号
            }

        }
        return RtnValue;
    }

    /**
     * Usb bulk transfer-recv data
     * 
     * @param InterfaceIndex The index of the USB interface(The total Interface
     *            count see {@link android.hardware.usb.UsbDevice#getInterfaceCount()},
     *            {@link android.hardware.usb.UsbDevice#getInterface(int)})
     * @param Data The data to be receive
     * @param len The requested data length
     * @param timeout ignored; a fixed timeout of 10000 ms is used
     * @return No such device return -2, open device failed return -3, claim
     *         interface failed return -4, no such interface return -5, no
     *         endpoint return -6. otherwise return the actual length of data
     *         receive successfully.
     */
    protected int usbBulkRecv(int InterfaceIndex, byte[] Data, int len,
            int timeout) {
        UsbInterface usbIf;
        UsbEndpoint tep;
        UsbEndpoint mUsbEndpoint = null;
        int RtnValue = 0;
        
        if (mUsbDevice == null) {
            RtnValue = -2;
        } else {
            if (connection == null) {
                connection = manager.openDevice(mUsbDevice);
                if (connection != null) {
                    if (!connection.claimInterface(
                            mUsbDevice.getInterface(InterfaceIndex), true)) {
                        connection.close();
                        connection = null;
                        RtnValue = -4;
                        return RtnValue;
                    }
                } else {
                    RtnValue = -3;
                    return RtnValue;
                }
            }

            usbIf = mUsbDevice.getInterface(InterfaceIndex);
            if (usbIf != null) {
                for (int i = 0; i < usbIf.getEndpointCount(); i++) {
                    tep = usbIf.getEndpoint(i);
                    // The last IN endpoint wins, as in usbBulkSend.
                    if (tep.getDirection() == UsbConstants.USB_DIR_IN) {
                        mUsbEndpoint = usbIf.getEndpoint(i);
                    }
                }
                if (mUsbEndpoint != null) {
                    // The timeout parameter is ignored here; the receive always waits up to 10000
                    // ms.
                    RtnValue = connection.bulkTransfer(mUsbEndpoint, Data, len,
                            10000);
                } else {
                    RtnValue = -6;
                }
            } else {
                RtnValue = -5;
            }

        }
        return RtnValue;
    }

    /**
     * USB bulk transfer
     * 
     * @param InterfaceIndex The index of the USB interface(The total Interface
     *            count see {@link android.hardware.usb.UsbDevice#getInterfaceCount()},
     *            {@link android.hardware.usb.UsbDevice#getInterface(int)})
     * @param EndpointIndex The index of the USB endpoint (The total endpoint
     *            count see {@link android.hardware.usb.UsbInterface#getEndpointCount()},
     *            {@link android.hardware.usb.UsbInterface#getEndpoint(int)})
     * @param Data The data container, when endpoint direction is
     *            {@link android.hardware.usb.UsbConstants#USB_DIR_OUT} it is the data to
     *            be sent; {@link android.hardware.usb.UsbConstants#USB_DIR_IN}it is the
     *            data to be receive
     * @param len The data length. When Endpoint direction is
     *            {@link android.hardware.usb.UsbConstants#USB_DIR_IN},len is the requested
     *            data length
     * @param timeout timeout in milliseconds
     * @return No such device return -2, open device failed return -3, claim
     *         interface failed return -4, no such interface return -5, no
     *         endpoint return -6. otherwise return the actual length of data
     *         transfer successfully.
     */
    protected int usbBulkTransfer(int InterfaceIndex, int EndpointIndex,
            byte[] Data, int len, int timeout) {
        UsbInterface usbIf;
        UsbEndpoint mUsbEndpoint = null;
        int RtnValue = 0;

        if (mUsbDevice == null) {
            RtnValue = -2;
        } else {
            if (connection == null) {
                connection = manager.openDevice(mUsbDevice);
                if (connection != null) {
                    if (!connection.claimInterface(
                            mUsbDevice.getInterface(InterfaceIndex), true)) {
                        connection.close();
                        connection = null;
                        RtnValue = -4;
                        return RtnValue;
                    }
                } else {
                    RtnValue = -3;
                    return RtnValue;
                }
            }

            usbIf = mUsbDevice.getInterface(InterfaceIndex);
            if (usbIf != null) {

                // getEndpoint throws for an out-of-range index rather than returning null, so -6
                // only covers a null endpoint.
                mUsbEndpoint = usbIf.getEndpoint(EndpointIndex);
                if (mUsbEndpoint != null) {
                    RtnValue = connection.bulkTransfer(mUsbEndpoint, Data, len,
                            timeout);
                } else {
                    RtnValue = -6;
                }
            } else {
                RtnValue = -5;
            }

        }
        return RtnValue;
    }

    /**
     * USB control transfer
     * 
     * @param requestType the request type of the control transfer
     * @param request the request id
     * @param value the value field
     * @param index the index field
     * @param buffer In send, the data to send. In recv, the data requested receive
     * @param buffer_len In send, the data length; in recv, the requested data length 
     * @param timeout timeout in milliseconds
     * @return No such device return -2, open device failed return -3, claim
     *         interface failed return -4. otherwise return the actual length of
     *         data transfer successfully.
     */
    protected int usbControlTransfer(int requestType, int request, int value,
            int index, byte[] buffer, int buffer_len, int timeout) {
        int RtnValue = 0;
        if (mUsbDevice == null) {
            RtnValue = -2;
        } else {
            if (connection == null) {
                connection = manager.openDevice(mUsbDevice);
                if (connection != null) {
                    // This always claims interface 0 when it opens the connection, whatever the
                    // index field refers to.
                    if (!connection.claimInterface(mUsbDevice.getInterface(0),
                            true)) {
                        connection.close();
                        connection = null;
                        RtnValue = -4;
                        return RtnValue;
                    }
                } else {
                    RtnValue = -3;
                    return RtnValue;
                }
            }

            RtnValue = connection.controlTransfer(requestType, request, value,
                    index, buffer, buffer_len, timeout);
        }
        return RtnValue;
    }
}
