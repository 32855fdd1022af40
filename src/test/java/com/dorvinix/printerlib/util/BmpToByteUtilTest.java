/*
 * Builds one page on BmpToByteUtil with a line, a small picture and text, then checks each of its
 * outputs. These are the PNG saved to a file and to a stream, the 24-dot and 9-dot print data
 * files, and the two 78M row packings. Small 30 x 24 images with a single dot check how the 78M
 * packings handle a last band shorter than 16 rows. Expected bytes are traced from the known pixel
 * positions.
 */
package com.dorvinix.printerlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BmpToByteUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 900 x 720 page with a line on pixel row 10, a black 8 x 8 picture at (100,100) and text. */
    private BmpToByteUtil page() throws Exception {
        File pic = folder.newFile("pic.png");
        Bitmap black = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            black.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BmpToByteUtil page = new BmpToByteUtil();
        // Drawn at y 10.5; the test expects row 10 to be black and row 12 white.
        page.DrawLine(0, 10.5f, 900, 10.5f);
        page.DrawPic(pic.getPath(), 100, 100);
        page.DrawText("Receipt 42", 20, 300);
        return page;
    }

    /**
     * Reports whether any pixel in [x0,x1) x [y0,y1) is dark. A pixel counts as dark when its
     * 24-bit RGB value, compared as one number, is at or under 0xe0e0e0, so grey text edges count.
     * For example, 0xd0d0d0 counts and white 0xffffff does not.
     */
    private static boolean dark(Bitmap bmp, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((bmp.getPixel(x, y) & 0xffffff) <= 0xe0e0e0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void drawnPageSavesAsPngThatDecodesBack() throws Exception {
        BmpToByteUtil page = page();
        File png = folder.newFile("page.png");
        page.SaveToFile(png.getPath());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        page.SaveToStream(stream);
        assertArrayEquals(Files.readAllBytes(png.toPath()), stream.toByteArray());

        Bitmap back = BitmapFactory.decodeFile(png.getPath());
        assertEquals(900, back.getWidth());
        assertEquals(720, back.getHeight());
        assertEquals(Color.BLACK, back.getPixel(450, 10));
        assertEquals(Color.WHITE, back.getPixel(450, 12));
        assertEquals(Color.BLACK, back.getPixel(104, 104));
        // (110,104) lies past the picture's right edge, which is at x 107.
        assertEquals(Color.WHITE, back.getPixel(110, 104));
        // Text drawn on baseline 300 leaves dark pixels just above it and none from row 310 down.
        assertTrue(dark(back, 20, 280, 200, 302));
        assertTrue(!dark(back, 20, 310, 200, 330));
    }

    @Test
    public void printDataFilesHoldTheBandsThatGetDataLengthCounts() throws Exception {
        BmpToByteUtil page = page();
        File dot24 = folder.newFile("page.24");
        assertEquals(1, page.SavePrintDataToFile(dot24.getPath()));
        byte[] data = Files.readAllBytes(dot24.toPath());
        // getDataLength gives the length of the data the last save wrote, so it is checked after
        // each save.
        assertEquals(page.getDataLength(), data.length);
        // band 0 declares all 900 columns: the line runs to the edge
        assertArrayEquals(new byte[] {27, 42, 39, (byte) 0x84, 3}, Arrays.copyOf(data, 5));
        // Column 0 holds rows 0..23 in three bytes. Row 10 falls in the second byte (rows 8..15),
        // two bits from the top: 0x80 >> 2 = 0x20.
        assertArrayEquals(new byte[] {0, 0x20, 0}, Arrays.copyOfRange(data, 5, 8));

        File dot9 = folder.newFile("page.9");
        assertEquals(1, page.SavePrintDataToFile9(dot9.getPath()));
        data = Files.readAllBytes(dot9.toPath());
        assertEquals(page.getDataLength(), data.length);
        // rows 0..7 are blank: a paper feed; rows 8..15 hold the line on their third row
        assertArrayEquals(new byte[] {27, 'J', 8, 27, 42, 1, (byte) 0x84, 3, 0x20}, Arrays.copyOf(data, 9));
    }

    @Test
    public void printData78PacksSixteenRowsToAByte() throws Exception {
        BmpToByteUtil page = page();
        byte[][] data = page.GetPrintData78M();
        // 720 rows make 45 pairs of 16 rows, each pair giving two arrays.
        assertEquals(90, data.length);
        // row 10 is the sixth of the even rows 0, 2, .. 14: bit 2 of byte 0
        assertEquals(0x04, data[0][0]);
        // Bytes 0 through 209 carry the line's bit, and byte 210 does not.
        assertEquals(0x04, data[0][209]);
        assertEquals(0, data[0][210]);

        byte[][] data2 = page.GetPrintData78MII();
        // One array per 16-row band (720 / 16 = 45), each 420 bytes. Only even rows are packed, so
        // row 10 again gives 0x04, and band 1 (rows 16..31) is empty.
        assertEquals(45, data2.length);
        assertEquals(420, data2[0].length);
        assertEquals(0x04, data2[0][0]);
        assertEquals(0x04, data2[0][419]);
        assertEquals(0, data2[1][0]);
    }

    private static Bitmap dotAt(int x, int y) {
        Bitmap bmp = Bitmap.createBitmap(30, 24, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(x, y, Color.BLACK);
        return bmp;
    }

    @Test
    public void printData78MHasRoomForTheOddRowsOfAShortLastPair() {
        // 24 rows give a full pair (rows 0..15) and a short pair (rows 16..23), so four arrays.
        // Row 17 is the first odd row of the second pair, so it is bit 0x80 of column 3 in array
        // 3.
        byte[][] data = new BmpToByteUtil(dotAt(3, 17)).GetPrintData78M();
        assertEquals(4, data.length);
        assertEquals((byte) 0x80, data[3][3]);
    }

    @Test
    public void printData78MIIKeepsAShortLastBand() {
        // Bands 0..15 and 16..23 give two arrays. Row 18 is the second even row of band 1 (16,
        // 18), so column 4 holds 0x80 >> 1 = 0x40.
        byte[][] data = new BmpToByteUtil(dotAt(4, 18)).GetPrintData78MII();
        assertEquals(2, data.length);
        assertEquals(0x40, data[1][4]);
    }
}
