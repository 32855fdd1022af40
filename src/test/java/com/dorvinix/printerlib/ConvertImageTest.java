/*
 * Checks that RemotePrinter.ConvertImage turns one small bitmap into the same band bytes for each
 * printer type. The bitmap can be passed in directly or read from a PNG file. A missing file must
 * give null and a picture error. The expected arrays are worked out by hand from the single
 * image() bitmap, and the thermal type is expected to give the same bytes as the 24-dot type.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertImageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 4 x 32 white, black at (0,0) and (1,7): columns 2 and 3 are blank, and so is every row below 8. */
    private static Bitmap image() {
        Bitmap bmp = Bitmap.createBitmap(4, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(1, 7, Color.BLACK);
        return bmp;
    }

    /**
     * One band covers rows 0..23 and declares two columns (2, 0). Each column takes three bytes:
     * the dot at (0,0) is the top bit 0x80 of column 0, and the dot at (1,7) is the low bit 0x01
     * of column 1's first byte. Then come 13 and a 24-dot feed. Rows 24..31 are blank, so the
     * second band is only 27, 'J', 24 (74 is 'J').
     */
    private static final byte[] DOT24 = {27, 42, 39, 2, 0, (byte) 0x80, 0, 0, 0x01, 0, 0, 13, 27, 74, 24,
            27, 'J', 24};
    /**
     * Eight-row bands give one byte per column: 0x80 and 0x01 for the two dots, then 13 and an
     * 8-dot feed. Rows 8..31 are three blank bands, each just 27, 'J', 8.
     */
    private static final byte[] DOT9 = {27, 42, 1, 2, 0, (byte) 0x80, 0x01, 13, 27, 74, 8,
            27, 'J', 8, 27, 'J', 8, 27, 'J', 8};

    @Test
    public void bitmapBecomesBandsForEachPrinterType() {
        assertArrayEquals(DOT24, RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT24, image()));
        assertArrayEquals(DOT9, RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT9, image()));
        assertArrayEquals(DOT24, RemotePrinter.ConvertImage(VAR.PrinterType.PT_THERMAL, image()));
    }

    @Test
    public void fileBecomesTheSameBands() throws Exception {
        File png = folder.newFile("image.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG keeps every pixel, so the decoded file has the same dots and must give the same
            // bands as the bitmap.
            image().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertArrayEquals(DOT24, RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT24, png.getPath()));
        assertArrayEquals(DOT9, RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT9, png.getPath()));
        assertArrayEquals(DOT24, RemotePrinter.ConvertImage(VAR.PrinterType.PT_THERMAL, png.getPath()));
    }

    @Test
    public void missingFileGivesNullAndPictureError() {
        String missing = new File(folder.getRoot(), "none.png").getPath();
        assertNull(RemotePrinter.ConvertImage(VAR.PrinterType.PT_DOT24, missing));
        // The error is read from a new RemotePrinter, so the test expects the last error code to
        // outlast the instance that raised it.
        assertEquals(TErrCode.ER_PIC_NOT_EXISTS, new RemotePrinter().getLastErrorCode());
    }
}
