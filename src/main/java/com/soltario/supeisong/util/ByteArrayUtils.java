/*
 * Static byte-array helpers that join two arrays, append one byte, cut an array into fixed-size
 * chunks and encode a string as GB2312 bytes; no state is shared between them.
 */
package com.soltario.supeisong.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ByteArrayUtils {
    /** 
     * 将两个ｂｙｔｅ数组合并为一个ｂｙｔｅ数组 
     * @param father
     * @param son
     * @return 合成后的数组
     */  
    public static byte[] twoToOne(byte[] father, byte[] son) {
        byte[] byte_3 = null;  
        // Both arrays are copied by one index walk: indexes below father.length take father, later
        // ones take son shifted back, e.g. lengths 2 and 3 make index 3 read son[1].
        if (father != null && son != null) {
            byte_3 = new byte[father.length + son.length];  
            for (int i = 0; i < byte_3.length; i++) {
                if (i < father.length) {
                    byte_3[i] = father[i];
                } else {
                    byte_3[i] = son[i - father.length];
                }  
            }
        }else if(father == null && son != null){
            // With one side null, the other array itself is returned, not a copy, so writing to
            // the result changes the caller's array.
            return son;
        }else if(father != null && son == null){
            return father;
        }else{
            return null;
        }
        return byte_3;
    }
    
    public static byte[] twoToOne(byte[] father,byte son){
        byte[] byte_3 = null;
        if(father != null){
            byte_3 = new byte[father.length + 1];
            for(int i = 0;i < byte_3.length - 1;++i){
                byte_3[i] = father[i];
            }
            byte_3[byte_3.length - 1] = son;
        }else{
            // A null father acts as empty, giving a one-element array.
            byte_3 = new byte[1];
            byte_3[0] = son;
        }
        return byte_3;
    }
    
    
    /* 按 count 字节分段，最后一段为剩余部分 */
    public static  List<byte[] > fen(byte[] buf,int count){
        List<byte[]> list = new ArrayList<byte[]>();
        // count must be positive or this division throws; e.g. 10 bytes with count 4 give chunks
        // of 4, 4 and 2.
        int nCount = buf.length / count;
        int yu = buf.length % count;
        for(int i = 0; i < nCount; ++i){
            byte[] tem = new byte[count];
            for(int j = 0; j < count;++j){
                tem[j] = buf[i * count + j];
            }
            list.add(tem);
        }
        if(yu != 0){
            byte[] tem = new byte[yu];
            for(int i = 0;i < yu; ++i){
                tem[i] = buf[nCount * count + i];
            }
            list.add(tem);
        }
        return list;
    }
    
    
    /*String and byte*/
    public static byte[] stringToByte(String str) {
    	byte[] byteArray = null;
		try {
			byteArray = str.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return byteArray;
    }
}
