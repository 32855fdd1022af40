/*
 * Formats text for an ESC/POS-style receipt printer and adds small string and stream helpers.
 * outputText turns a bit mask of the CHAR_ATTR_* flags into three printer commands: print mode,
 * alignment and character size. These are written ahead of each text run, so every run resets all
 * three settings rather than keeping the previous run's. GetPrintTestData builds a demo page from
 * outputText calls and rotating alphabet lines. split and the two readStream methods stand alone.
 */
package com.dorvinix.printerlib.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SplitStringUtil {
	
	/**
	 * Bits 0-2 set ESC ! mode bits, bits 8-9 choose alignment, and bits 16-23 are copied unchanged
	 * into the GS ! size byte.
	 */
	public static final long CHAR_ATTR_FONTB                  = 0x00000001L;
	public static final long CHAR_ATTR_BOLD                   = 0x00000002L;
	public static final long CHAR_ATTR_UNDERLINE              = 0x00000004L;	
	public static final long CHAR_ATTR_ALIGN_MIDDLE           = 0x00000100L;
	public static final long CHAR_ATTR_ALIGN_RIGHT            = 0x00000200L;
	public static final long CHAR_ATTR_DHEIGHT                = 0x00010000L;
	public static final long CHAR_ATTR_DWIDTH                 = 0x00100000L;
	
	/**
	 * Splits on each occurrence of the literal text f, not a regex, by cutting off the part before
	 * the first match again and again. Adjacent or trailing separators give empty strings, e.g.
	 * "a,,b," with "," gives ["a","","b",""]. Returns null if either argument is null.
	 */
	public static String[] split(String s,String f){
		String[] arg=null;
		if(s!=null&&f!=null){
			ArrayList<String> al=new ArrayList<String>();
			int index=-1;
			while((index=s.indexOf(f))!=-1){
				al.add(s.substring(0, index));
				s=s.substring(index+f.length());
			}
			al.add(s);
			arg=al.toArray(new String[0]);
		}
		return arg;
	}
	
	/**
	 * Reads to end of stream in 1024-byte chunks; the stream is closed only when reading reaches
	 * the end.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		 byte[] buffer = new byte[1024];
		 int len = -1;
		 ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		 while ((len = inStream.read(buffer)) != -1) {
		 outStream.write(buffer, 0, len);
		 }
		 inStream.close();
		 return outStream.toByteArray();
		}
	
	/**
	 * Skips nStartOffset bytes, then copies at most nNeedLen bytes, trimming the last chunk so the
	 * total is exact: nNeedLen 1500 takes 1024 then 476. Returns null on any exception, and closes
	 * the stream in every case.
	 */
	public static byte[] readStreamII(InputStream inStream,int nStartOffset,int nNeedLen) {
		 byte[] buffer = new byte[1024];
		 int len = -1;
		 int nRemainLen = nNeedLen;
		 ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		 try {
			inStream.skip(nStartOffset);			 
		 while ((len = inStream.read(buffer)) != -1) {
			 if(nRemainLen>len)
			 {
				 outStream.write(buffer, 0, len);
				 nRemainLen-=len;
			 }
			 else
			 {
				 outStream.write(buffer, 0, nRemainLen);
				 nRemainLen-=nRemainLen;
			 }
			 if(nRemainLen>0)
				 continue;
			 else
				 break;
		 }
		 } catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		 return outStream.toByteArray();
		}
	
	public static void outputText(long attr,String str,DataOutputStream dos)
	{
		if(dos != null)
		{
			// ESC ! n (print mode), ESC a n (alignment), GS ! n (character size)
			byte[] setup_cmd = new byte[]{0x1b,0x21,0x00,0x1b,0x61,0x00,0x1d,0x21,0x00};
			// In ESC ! n, bit 0 selects font B, bit 3 emphasized and bit 7 underline.
			if((CHAR_ATTR_FONTB & attr) != 0)
	        {
	            setup_cmd[2] |= 1;
	        }

	        if((CHAR_ATTR_BOLD & attr) != 0)
	        {
	            setup_cmd[2] |= 0x8;
	        }

	        if((CHAR_ATTR_UNDERLINE & attr) != 0)
	        {
	            setup_cmd[2] |= 0x80;
	        }
			
	        // Centering wins when both alignment flags are set; with neither, n stays 0, which is
	        // left.
	        if((CHAR_ATTR_ALIGN_MIDDLE & attr) != 0)
	        {
	        	setup_cmd[5] = 1;
	        }
	        else if((CHAR_ATTR_ALIGN_RIGHT & attr) != 0)
	        {
	        	setup_cmd[5] = 2;
	        }
        
	        // GS ! n takes the width multiple in the high nibble and the height in the low nibble,
	        // so DHEIGHT gives 0x01, DWIDTH 0x10 and both 0x11.
	        setup_cmd[8] = (byte)((attr >> 16) & 0xff);			
			try {
				
				dos.write(setup_cmd);
				// The text is encoded with the platform default charset; I/O errors are printed
				// and not rethrown.
				dos.write(str.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
	
	public static void GetPrintTestData(DataOutputStream dos)
	{		 
		try {
			dos.write(new byte[]{});
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		outputText(0,"Left justification\n",dos);
		outputText(CHAR_ATTR_ALIGN_MIDDLE,"Centered\n",dos);
		outputText(CHAR_ATTR_ALIGN_RIGHT,"Right justification\n",dos);
		outputText(CHAR_ATTR_BOLD,"Bold ",dos);
		outputText(CHAR_ATTR_UNDERLINE,"Underline\n",dos);
		outputText(CHAR_ATTR_DHEIGHT, "Double Height\n", dos);
		outputText(CHAR_ATTR_DWIDTH, "Double Width\n", dos);
		outputText(CHAR_ATTR_DHEIGHT | CHAR_ATTR_DWIDTH, "2xHeight&2xWidth\n", dos);			
		try {
			byte[] by1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".getBytes();
			byte[] by2 = new byte[31];
			for (int i = 0; i < 20; i++) {
				for (int j = 0; j < by2.length-1; j++) {
					by2[j] = by1[(i+j) % by1.length];
				}
				by2[by2.length-1] = 10;
				dos.write(new byte[]{});
				dos.write(by2);
				dos.write(new byte[]{});
			}
			dos.write(new byte[]{});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
