/*
 * Checks four parts of SplitStringUtil: its printer text commands, its built-in test page, its
 * string split and its two stream readers. outputText is checked byte by byte: each call writes
 * three two-byte commands, each followed by one argument byte for mode, alignment and size, before
 * the text.
 */
package com.dorvinix.printerlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class SplitStringUtilTest {

    private static byte[] text(long attr, String str) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SplitStringUtil.outputText(attr, str, new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    public void outputTextSetsModeAlignmentAndSizeBeforeTheText() {
        // With no attributes all three arguments are 0, so a one-character text gives 10 bytes.
        assertArrayEquals(new byte[] {0x1b, 0x21, 0, 0x1b, 0x61, 0, 0x1d, 0x21, 0, 'A'},
                text(0, "A"));
        // Font B, bold and underline combine into the mode byte 0x89; middle alignment gives 1;
        // double height and width give 0x11.
        assertArrayEquals(new byte[] {0x1b, 0x21, (byte) 0x89, 0x1b, 0x61, 1, 0x1d, 0x21, 0x11, 'B'},
                text(SplitStringUtil.CHAR_ATTR_FONTB | SplitStringUtil.CHAR_ATTR_BOLD
                        | SplitStringUtil.CHAR_ATTR_UNDERLINE | SplitStringUtil.CHAR_ATTR_ALIGN_MIDDLE
                        | SplitStringUtil.CHAR_ATTR_DHEIGHT | SplitStringUtil.CHAR_ATTR_DWIDTH, "B"));
        assertEquals(2, text(SplitStringUtil.CHAR_ATTR_ALIGN_RIGHT, "C")[5]);
        // middle wins over right
        assertEquals(1, text(SplitStringUtil.CHAR_ATTR_ALIGN_MIDDLE | SplitStringUtil.CHAR_ATTR_ALIGN_RIGHT, "")[5]);
    }

    @Test
    public void printTestDataHoldsEachStyleAndTwentyRollingLines() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SplitStringUtil.GetPrintTestData(new DataOutputStream(out));
        byte[] data = out.toByteArray();
        String all = new String(data);
        assertTrue(all.contains("Centered\n"));
        assertTrue(all.contains("2xHeight&2xWidth\n"));
        // Read as eight 9-byte command headers, 107 bytes of styled text, and 20 lines of 31 bytes
        // each (30 characters and a newline).
        assertEquals(8 * 9 + 107 + 20 * 31, data.length);
        String tail = all.substring(all.length() - 31);
        assertEquals("TUVWXYZabcdefghijklmnopqrstuvw\n", tail);
    }

    @Test
    public void splitKeepsEmptyPiecesAndNullGivesNull() {
        assertArrayEquals(new String[] {"192.168.1.5", "9100"}, SplitStringUtil.split("192.168.1.5:9100", ":"));
        // Unlike String.split, trailing empty pieces are kept: "a::b:" gives four pieces.
        assertArrayEquals(new String[] {"a", "", "b", ""}, SplitStringUtil.split("a::b:", ":"));
        // A separator that never occurs gives the whole string as one piece.
        assertArrayEquals(new String[] {"ab"}, SplitStringUtil.split("ab", "::"));
        assertNull(SplitStringUtil.split(null, ":"));
    }

    @Test
    public void readStreamReadsAllAndReadStreamIIReadsAWindow() throws Exception {
        byte[] src = new byte[3000];
        for (int i = 0; i < src.length; i++) {
            src[i] = (byte) i;
        }
        // All 3000 bytes, whose values wrap around as bytes, are read back in full.
        assertArrayEquals(src, SplitStringUtil.readStream(new ByteArrayInputStream(src)));
        // Skips 100 bytes and reads 1500, giving bytes 100..1599.
        assertArrayEquals(Arrays.copyOfRange(src, 100, 1600),
                SplitStringUtil.readStreamII(new ByteArrayInputStream(src), 100, 1500));
        // a window past the end gives what is there
        assertArrayEquals(Arrays.copyOfRange(src, 2900, 3000),
                SplitStringUtil.readStreamII(new ByteArrayInputStream(src), 2900, 500));
    }
}
