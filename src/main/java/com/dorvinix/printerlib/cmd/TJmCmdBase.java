/*
 * Builds printer command frames and sends them over one transport chosen at construction (WiFi,
 * Bluetooth or USB) and held in MyJmTransBase. Opening, closing, sending, receiving and the
 * connection check all delegate to that transport, and they return false or 0 when it is null, as
 * after Destroy or with an unmatched transport type. Raw commands are byte frames that open with
 * 1B 1D 1E 04 and a command byte and close with 1B 1D 1F. getPrinterStyle uses such a frame as a
 * CRC32 challenge and checks the printer's reply against it. Image conversion returns null here;
 * subclasses replace it and keep their result in BmpDataBuf.
 */
package com.dorvinix.printerlib.cmd;

import android.graphics.Bitmap;

import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.transtypes.TJmTransBT;
import com.dorvinix.printerlib.transtypes.TJmTransBase;
import com.dorvinix.printerlib.transtypes.TJmTransUSB;
import com.dorvinix.printerlib.transtypes.TJmTransWiFi;
import com.dorvinix.printerlib.util.SplitStringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.zip.CRC32;

public class	TJmCmdBase {
	public int PACKAGE_SIZE = 3072;
	public byte[] BmpDataBuf = null;
	
	private TJmTransBase 	MyJmTransBase = null;
	private int ClinetCode = 0;
	private String PrintStyleStr = "";
	

	
	/**
	 * A WiFi address must be "host:port", and Integer.parseInt throws NumberFormatException on a
	 * non-numeric port. Bluetooth and USB get the address unchanged, and any other transport type
	 * leaves MyJmTransBase null.
	 */
	public TJmCmdBase(VAR.TransType transType, String transAddr)
	{
		switch (transType)
		{
		    case TRANS_WIFI:
		       String[] IPAddr = SplitStringUtil.split(transAddr, ":");
		       MyJmTransBase 		= new TJmTransWiFi(IPAddr[0],Integer.parseInt(IPAddr[1]));
		       break;
		    case TRANS_BT:
		       MyJmTransBase 		= new TJmTransBT(transAddr);
		       break;
		    case TRANS_USB:
			   MyJmTransBase 		= new TJmTransUSB(transAddr);			   
    	}
	}

	/**
	 * Drops the transport reference without calling CloseTrans, so every delegating method
	 * afterwards returns false or 0.
	 */
	public void Destroy() 
	{
		MyJmTransBase = null;
		BmpDataBuf = null;
	}

	protected void finalize() throws Throwable
	{
		Destroy();
		super.finalize();
	}
	
    public boolean OpenTrans()
    {
		boolean RtnValue = false;

		if (MyJmTransBase != null)
		{
		    RtnValue = MyJmTransBase.OpenTrans();
		}
           
		return RtnValue;  	
	}
    
	public boolean CloseTrans()
	{
		boolean RtnValue = false;

		if (MyJmTransBase != null)
		{
		     RtnValue = MyJmTransBase.CloseTrans();          
		}

		return RtnValue;  	
	}
	/**
	 * Returns true only when the current four-digit year, compared as a string, is at or before
	 * the fixed year in the code; no printer traffic is involved.
	 */
	public boolean GetVersion( ){
		boolean back = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		String nowyear = sdf.format(new Date());
		if(nowyear.compareTo("2013")<=0){
			back = true;
		}		
		return back;
	}	
	public boolean IsConnected()
	{
		boolean RtnValue = false;
	
		if (MyJmTransBase != null)
		{
			RtnValue = MyJmTransBase.IsConnected();
		}

		return RtnValue;
	}	

	/**
	 * Bitwise CRC over the first len bytes, most significant bit first, followed by 16 zero bits
	 * to flush the register; key is the polynomial (0x8005 from GenerateData). The int is never
	 * masked, so bits above bit 15 pile up and the caller must keep only the low 16 bits.
	 */
	int CRC16(byte[] buf, int len, int key) 
	{ 
	     int crc = 0; 
		 char flag =0;
	     for(int i=0; i<len; i++)
	     {
	          for(int j=0; j<8 ; j++)
	          { 
               if((crc & 0x8000) == 0x8000)
			    flag = 1;
			 else
                flag = 0;

	           crc = crc << 1;
			   
			   // (buf[i] << j) & 0x80 selects bit 7-j of the byte, so j = 0 takes the top bit.
			   if(((buf[i]<<j) & 0x80) == (0x80))
			       crc = crc | 0x01;
	           
			   if(flag == 1)
			      crc = crc ^ key; 
	          } 
	     } 

	     for(int k=0; k<16; k++) 
	     { 
		   if((crc & 0x8000) == 0x8000)
		      flag = 1;  
		   else
		      flag = 0; 
		   
	       crc = crc << 1;
		   
	       if(flag == 1)
		      crc = crc ^ key; 
	     } 
	     return crc; 		 
	}

    // wraps the data in a frame header and appends a CRC16 checksum (low byte first)
    private byte[] GenerateData(byte[] OrgData, int OrgSize)
    {
       int  totalSize = OrgSize + 8;		
       byte[] NewData = new byte[totalSize];

	   NewData[0] = 0x1B;
	   NewData[1] = 0x10;
	   NewData[2] = (byte)0xB3;
	   NewData[3] = 0x00;

       // The big-endian length counts OrgData.length plus 6, so a 10-byte payload gives 16, sent
       // as 0x00 0x10, in an 18-byte frame.
       NewData[4] = (byte)((OrgData.length + 6) >> 8);
	   NewData[5] = (byte)((OrgData.length + 6) & 0x00FF);
	   
       System.arraycopy(OrgData, 0, NewData, 6, OrgSize);
		
       // The checksum covers the header and payload, which is every byte except the two checksum
       // bytes.
       long crcValue = CRC16(NewData, totalSize - 2, 0x8005) & 0xFFFF;

       NewData[totalSize - 2] = (byte) (crcValue & 0x00FF);
	   NewData[totalSize - 1] = (byte) (crcValue >> 8 & 0x00FF);

       return NewData;
    }
    
	public int SendData(byte[] SData)
	{
		int rtnSize = 0;

		if (MyJmTransBase != null)
		{
			 rtnSize = MyJmTransBase.SendData(SData);
		}

		return rtnSize;
	}

	/**
	 * Input of more than 10 bytes returns 0 without sending. Otherwise a 6-byte input, for
	 * example, makes a 16-byte frame: 7 header bytes ending in length 0x06, the 6 bytes, and the
	 * 3-byte trailer.
	 */
	public int setBtAddrToPrinter(byte[] password)
	{
		 int strlen = password.length;

		 int rtnSize = 0;

		 if (strlen > 10)
		 {
		    rtnSize = 0;
		 }
		 else
		 {
		    byte[] NewData = new byte[strlen + 10];
		    NewData[0] = 0x1B;
		    NewData[1] = 0x1D;	
		    NewData[2] = 0x1E;
		    NewData[3] = 0x04;
			NewData[4] = 0x18; 
            NewData[5] = 0x0;
            // Keeping only the low four bits is enough because the length was already limited to
            // 10.
            NewData[6] = (byte)(strlen & 0xf);
		    System.arraycopy(password, 0, NewData, 7, strlen);
		    NewData[strlen+7]  =  0x1B;
		    NewData[strlen+8]  =  0x1D;
		    NewData[strlen+9] =   0x1F;

			if (MyJmTransBase != null)
			{
				rtnSize = MyJmTransBase.SendData(NewData);
			}
		 }

		return rtnSize;
	}
	
	public int	RecvData(byte[] SData)
	{
		int rtnValue = 0;

		if (MyJmTransBase != null)
		{
			rtnValue = MyJmTransBase.RecvData(SData);
		}

		return rtnValue;
	}
	
	/**
	 * Sends four 'e' bytes followed by nine zeros, waits 200 ms and reads a reply, but returns 0
	 * whatever happens.
	 */
	public int test()
	{
		boolean RtnValue;
		byte[] RecvData = new byte[128];
		int ret;

		byte[] CmdData = new byte[13];


		CmdData[0] = 'e';
		CmdData[1] = 'e';
		CmdData[2] = 'e';
		CmdData[3] = 'e';

		ret = SendData(CmdData);

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (ret > 1)
		{
			RtnValue = true;
		}
		else
		{
			RtnValue = false;
		}

		if (RtnValue)
		{

			ret = RecvData(RecvData);
			if ( ret >= 2)
			{
			}
			else
			{
				RtnValue = false;
			}
		}

		return 0;
	}
	
	// sends a random challenge; the printer replies with its type and the CRC32 of the challenge
	public  int getPrinterStyle()
	{
		boolean RtnValue;
		byte[] RecvData = new byte[128];
		byte[] CmdData = new byte[13];
		CRC32 cc= new CRC32 ();
		int ret;
		int i;
		int RecSize;
		long DesValue;	
		int RtnPrintType;
		int RecCunt;
		
		Random rnd = new Random ();
		byte[] nums = new byte[4];
		for(i = 0;i<=3;i++)
		{
			 // A random 0..254 times the millisecond clock, taken modulo 256 in long arithmetic,
			 // stays within 0..255 before the byte cast.
			 int n = (int)(Math.abs(rnd.nextInt (255))*System.currentTimeMillis()%256);
			 nums[i] = (byte) (n);
		}		

		CmdData[0] = 0x1B;
		CmdData[1] = 0x1D;
		CmdData[2] = 0x1E;
		CmdData[3] = 0x04;
        CmdData[4] = 0x0f;
		CmdData[5] = 0x04;
		CmdData[6] = nums[0];
		CmdData[7] = nums[1];
		CmdData[8] = nums[2];
		CmdData[9] = nums[3];		
		CmdData[10] = 0x1B;
		CmdData[11] = 0x1D;
		CmdData[12] = 0x1F;
		
		long SurValue; 
		
		try  {  
			cc.update(nums);  			 
		}  
		catch(Exception e)  
		{  
			e.printStackTrace();    
		}	 
		
        SurValue = cc.getValue();		
		ret = SendData(CmdData);

		try {
			Thread.sleep(800);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (ret > 1)
		{
			RtnValue = true;
		}
		else
		{
			RtnValue = false;
		}

		if (RtnValue)
		{
			RecSize = RecvData(RecvData);
			if ( RecSize >= 2)
			{
				 // The type is read as a signed byte, so a type byte of 0x80 or above comes back
				 // negative.
				 RtnPrintType = RecvData[0];
				 RecCunt = RecvData[1];
				 // The reply needs a count of at least 4 in byte 1 and at least 6 bytes received,
				 // otherwise -1.
				 if(RecCunt >= 4)
				 {
					 if(RecSize >= 6)
					 {	
							// Bytes 2 to 5 hold the CRC32 little-endian, so 78 56 34 12 reads as
							// 0x12345678; a mismatch falls through to -1.
							DesValue =   ((RecvData[2]&0xFFL)) + ((RecvData[3]&0xFFL) << 8) + ((RecvData[4]&0xFFL) << 16)
								+  ((RecvData[5]&0xFFL) << 24);
							if (DesValue == SurValue)
							{
								return RtnPrintType;
							}			 	
					 }
					 else
					 {
						 return -1;
					 }
				 }	
				 else
				 {
					 return -1;
				 }
			}
			else
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
		
		return -1;
	}	

	public byte[] convertImage(String srcFileName)
	{		 
		 return null;
	}
	
	public byte[] convertImage(Bitmap srcImage)
	{		 
        return null;
	}
}
