package com.dorvinix.printerlib;

import android.content.Context;

import java.util.Random;
import java.util.zip.CRC32;

public class UsbPrinter {
	private Context context;
	private MyUsbDevice myUsbDevice; 
	private VAR.PrinterType printerType;
	
	public UsbPrinter(Context context){
		this.context = context;
	}
	
	/**
	 * Open Usb printer
	 * @param timeout the time to wait for the permission to use the usb device
	 * @return true if it open the usb successfully, otherwise false.
	 */
	public boolean openUsbPrinter(int timeout){
		boolean flag;
		closeUsbPrinter();
		// 7072 is the vendor id to match; the product id is ignored.
		myUsbDevice = new MyUsbDevice(context, 7072, 0);
		// The result is not used; isConnected below checks the permission again.
		myUsbDevice.waitHasPermission(timeout);
		if(myUsbDevice.isConnected()){
			flag = true;
		}else{
			flag = false;
			myUsbDevice.closeDevice();
		}
		return flag;
	}
	
	/**
	 * Detecting USB devices is connect or not
	 * @return true if it connects successfully, otherwise false.
	 */
	public boolean isConnected(){
		return myUsbDevice != null && myUsbDevice.isConnected();
	}
	
	/**
	 * Get the printer type
	 * @return the class of the printer type.
	 */
	public VAR.PrinterType getPrinterType(){
		if(isConnected()){
			int ret = getPrinterStyle();
			if((ret >= 0) && (ret <= 2)){ 
				printerType = VAR.PrinterType.values()[ret];
			}else{
				printerType = null;
				System.out.println("打印机类型获取不成功");
				return printerType;
			}
		}
		// When not connected, returns the last detected type, or null if none has been detected.
		return printerType;
	}
	/**
	 * Get printer type
	 * @return the index of the printer type, or -1 on failure
	 */
	private int getPrinterStyle(){
		int tmpPos = 0;                   
        byte[] RecvData = new byte[128];
        int RecCunt;
        long DesValue;
        int RtnPrintType;
        
        //生成随机数发给打印机，然后计算出对应CRC值，以CRC值进行对比
        Random rnd = new Random();
        byte[] nums = new byte[4];
        int p;
        for(int i=0;i<=3;i++){
        	// Random byte challenge. The % 256 keeps p in 0..255, and the (byte) cast wraps values
        	// above 127 to negative numbers.
        	p = (int)(Math.abs(rnd.nextInt(255)) * System.currentTimeMillis() % 256);
        	nums[i] = (byte)p;
        }

        //发送查询打印机类型的指令，附带随机数
        byte[] CmdData = new byte[]{
        		0x1B, 0x1D, 0x1E, 0x04, 0x0F, 0x04,
        		nums[0], nums[1], nums[2], nums[3],
        		0x1B, 0x1D, 0x1F
        		};
        CRC32 cc = new CRC32();
        try{
        	cc.update(nums);
        }catch (Exception e) {
        	e.printStackTrace();
		}
        
        // CRC32 of the 4 challenge bytes. The printer must echo this value to prove the reply
        // answers this query.
        long SurValue = cc.getValue();   
        int ret = sendUsbPrinter(CmdData);
        
        try{
        	// Fixed 800 ms delay that gives the printer time to prepare its reply before the read.
        	Thread.sleep(800);	
        }catch (InterruptedException e) {
			e.printStackTrace();
		}
        // 发送成功才读取打印机的返回
        if(ret > 1){
            int RecSize = RecvData(RecvData);
            if(RecSize < 2){
            	return -1;
            }
            
            // Reply layout: [type][count >= 4][CRC as 4 bytes little-endian]. For example, bytes
            // 78 56 34 12 decode to 0x12345678.
            RtnPrintType = RecvData[tmpPos];
            tmpPos++;
            RecCunt = RecvData[tmpPos];
            tmpPos++;
            if(RecCunt < 4){
                return -1;
            }
            
            if(RecSize >= 6){
            	//低位在前，高位在后，按字节拼成32位无符号值
                DesValue = ((RecvData[tmpPos] & 0xffL) + ((RecvData[tmpPos+1] & 0xffL) << 8) + ((RecvData[tmpPos+2] & 0xffL) << 16) + ((RecvData[tmpPos+3] & 0xffL) << 24));
                tmpPos += 4;
                if(DesValue == SurValue){
                    return RtnPrintType;
                }else{
                    return -1;
                }
            }else{
                return -1;
            }
        }else {
            return -1;
        }
	}
	
	/**
	 * send data to usb printer
	 * @param data requires data
	 * @return The actual length of data send successfully 
	 * <br/>Return less than 0, that is sending failed. Specific errors reference the error code
	 */
	public int sendUsbPrinter(byte[] data){
		int ret = -1;
		if((myUsbDevice != null) && (myUsbDevice.isConnected())){
			// Always uses interface 0 with a 1000 ms timeout. A length shorter than the data means
			// a partial send.
			ret = myUsbDevice.usbBulkSend(0,data, data.length, 1000);
		}else{
			// With no permission, this only asks for it and still returns -1. The caller has to
			// retry after permission is granted.
			if((myUsbDevice != null) && !myUsbDevice.isPermission){ // is it no permission
				myUsbDevice.requestPermission(); // request permission
			}
		}
		return ret;
	}
	private int RecvData(byte[] data){
		int rtnValue = 0;
		if(isConnected()){
			// The 3000 ms passed here is ignored; usbBulkRecv waits 10000 ms.
			rtnValue = myUsbDevice.usbBulkRecv(0,data,data.length, 3000);
		}
		return rtnValue;
	}
	
	/**
	 * close Usb printer
	 * @return true if it close the usb successfully, otherwise false.
	 */
	public boolean closeUsbPrinter(){
		boolean closed = false;
		if(myUsbDevice != null){
			try{
				myUsbDevice.closeDevice();
				closed = true;
			}catch(Exception e) {
                e.printStackTrace();
            }
		}
		return closed;
	}
}
