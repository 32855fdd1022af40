/*
 * Turns an image file or Bitmap into print data with BmpToByteUtil.SavePrintDataToStream, stores
 * the bytes in the inherited BmpDataBuf and returns them. Each failure records a code through
 * TErrCode.SetLastErrorCode and returns null. The transport is handled by the base class.
 */
package com.dorvinix.printerlib.cmd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvinix.printerlib.TErrCode;
import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.util.BmpToByteUtil;
import com.dorvinix.printerlib.util.FileUtil;

import java.io.ByteArrayOutputStream;

public class TJmCmdDot24 extends TJmCmdBase {
	

	public TJmCmdDot24(VAR.TransType transType, String TransAddr) {
		super(transType, TransAddr);

	}
	
	/**
	 * Empty override; the base finalize also calls Destroy by dynamic dispatch, so finalizing this
	 * object clears neither the transport nor BmpDataBuf.
	 */
	public void Destroy() {

	}

	protected void finalize() throws Throwable
	{
		Destroy();
		super.finalize();
	}	

	public byte[] convertImage(String srcFileName)
	{		 
		// Reset first so that every early return gives null, never bytes left from an earlier
		// call.
		BmpDataBuf = null;
		 
		if (!FileUtil.FileIsExists(srcFileName)) {
			  TErrCode.SetLastErrorCode(TErrCode.ER_PIC_NOT_EXISTS);
			  return BmpDataBuf;
		}
		 
		Bitmap surbmp;
		try {

			// decodeFile signals an undecodable file by returning null rather than throwing, so
			// ER_PIC_FORMAT is recorded only for thrown exceptions.
			surbmp = BitmapFactory.decodeFile(srcFileName);
		} catch (Exception e) {
			TErrCode.SetLastErrorCode(TErrCode.ER_PIC_FORMAT);
			return BmpDataBuf;
		}
		 
		BmpToByteUtil MyData_Bmp = new BmpToByteUtil(surbmp);
		ByteArrayOutputStream destStream = new ByteArrayOutputStream();
		int i;
		 try {
			 i = MyData_Bmp.SavePrintDataToStream(destStream);
		 } catch (Exception e) {
			 TErrCode.SetLastErrorCode(TErrCode.ER_PIC_MAKE_FAIL);
			 return BmpDataBuf;
		 }
		 
		 // Only a result of 1 counts as success; any other value records ER_PIC_MAKE_FAIL and
		 // returns null.
		 if (i == 1) {		 
			 BmpDataBuf = destStream.toByteArray();		 
		 }
		 else {
			 TErrCode.SetLastErrorCode(TErrCode.ER_PIC_MAKE_FAIL);
		 }	 
		 
		 return BmpDataBuf;
	}
	
	/**
	 * Like the file variant but with no existence check or decoding, so ER_PIC_MAKE_FAIL is the
	 * only code it can record.
	 */
	public byte[] convertImage(Bitmap srcImage)
	{		 
		BmpDataBuf = null;
		 
		BmpToByteUtil MyData_Bmp = new BmpToByteUtil(srcImage);
		ByteArrayOutputStream destStream = new ByteArrayOutputStream();
		int i;
		 try {
			 i = MyData_Bmp.SavePrintDataToStream(destStream);
		 } catch (Exception e) {
			 TErrCode.SetLastErrorCode(TErrCode.ER_PIC_MAKE_FAIL);
			 return BmpDataBuf;
		 }
		 
		 if (i == 1) {		 
			 BmpDataBuf = destStream.toByteArray();		 
		 }
		 else {
			 TErrCode.SetLastErrorCode(TErrCode.ER_PIC_MAKE_FAIL);
		 }	 
		 
		 return BmpDataBuf;
	}
}
