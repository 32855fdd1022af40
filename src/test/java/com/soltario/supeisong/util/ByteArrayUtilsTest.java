/*
 * Checks ByteArrayUtils' byte joining, chunking and GB2312 encoding on small literal arrays.
 */
package com.soltario.supeisong.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

public class ByteArrayUtilsTest {

    @Test
    public void twoToOneJoinsArraysAndAppendsBytes() {
        byte[] a = {1, 2};
        byte[] b = {3};
        assertArrayEquals(new byte[] {1, 2, 3}, ByteArrayUtils.twoToOne(a, b));
        // A null on one side gives back the other array itself, not a copy; two nulls give null.
        assertSame(a, ByteArrayUtils.twoToOne(a, (byte[]) null));
        assertSame(b, ByteArrayUtils.twoToOne(null, b));
        assertNull(ByteArrayUtils.twoToOne((byte[]) null, (byte[]) null));

        assertArrayEquals(new byte[] {1, 2, 9}, ByteArrayUtils.twoToOne(a, (byte) 9));
        // Appending a byte to null gives a one-byte array.
        assertArrayEquals(new byte[] {9}, ByteArrayUtils.twoToOne(null, (byte) 9));
    }

    @Test
    public void fenCutsChunksAndATail() {
        List<byte[]> parts = ByteArrayUtils.fen(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, 4);
        // 10 bytes in chunks of 4 give two full chunks and a 2-byte tail.
        assertEquals(3, parts.size());
        assertArrayEquals(new byte[] {0, 1, 2, 3}, parts.get(0));
        assertArrayEquals(new byte[] {4, 5, 6, 7}, parts.get(1));
        assertArrayEquals(new byte[] {8, 9}, parts.get(2));
        // A length that is an exact multiple of the chunk size leaves no empty tail.
        assertEquals(2, ByteArrayUtils.fen(new byte[8], 4).size());
    }

    @Test
    public void stringToByteEncodesGb2312() {
        // The Chinese character takes two bytes in GB2312, and ASCII 'A' takes one.
        assertArrayEquals(new byte[] {(byte) 0xD6, (byte) 0xD0, 'A'}, ByteArrayUtils.stringToByte("中A"));
    }
}
