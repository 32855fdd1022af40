/*
 * Draws onto an in-memory white ARGB page and turns that page into printer raster bytes or a PNG
 * image. DrawPic, DrawLine, DrawText and DrawTextI paint onto the shared MyBitmap through
 * MyCanvas, and the conversion methods later read that same bitmap pixel by pixel, so all drawing
 * has to come before conversion. A pixel counts as a printed dot when its RGB value, read as one
 * integer, is at most 0xe0e0e0. The Save*Data methods write banded raster data to a file or stream
 * and record the byte count in DataLength, while the GetPrintData* methods return packed byte
 * arrays instead. Destroy drops the page, after which drawing and conversion calls fail.
 */
package com.dorvinix.printerlib.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BmpToByteUtil {
    public static  boolean tmpVVV=true;
    public static boolean JmPrinterEnabled = false;
    /**
     * Page size in pixels: 900 by 720 unless the Bitmap constructor replaces it with the source's
     * size. Every conversion loop runs over this width and height.
     */
    private int Width = 900;
    private int Height = 720;
    /**
     * Bytes written by the most recent Save*Data call; stays 0 until one of them runs.
     */
    private int DataLength = 0;
    private Bitmap MyBitmap;
    private Canvas MyCanvas;

    /**
     * Creates a blank 900x720 page filled white, so areas that are never drawn read as light and
     * print no dots.
     */
    public BmpToByteUtil() {
        MyBitmap = Bitmap. createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
        MyCanvas = new Canvas( MyBitmap );
        MyCanvas.drawColor(Color.WHITE);
    }

    /**
     * Copies a source bitmap onto a white page of the same size. The white fill comes first
     * because a fully transparent pixel masks to 0, which the threshold would count as a dot;
     * drawn over white it stays white.
     */
    public BmpToByteUtil(Bitmap surbmp){
        Width = surbmp.getWidth();
        Height = surbmp.getHeight();
        MyBitmap = Bitmap. createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
        MyCanvas = new Canvas( MyBitmap );
        MyCanvas.drawColor(Color.WHITE);
        MyCanvas.drawBitmap(surbmp, 0, 0, null);
    }

    /**
     * Drops the page; any later draw or conversion call throws NullPointerException because it
     * dereferences MyBitmap or MyCanvas.
     */
    public void Destroy(){
        MyBitmap = null;
        MyCanvas = null;
    }

    protected void finalize() throws Throwable {
        Destroy();
        super.finalize();
    }

    public int getWidth(){
        return Width;
    }

    public int getHeight(){
        return Height;
    }

    public int getDataLength(){
        return DataLength;
    }


    /**
     * Decodes the image file and draws it unscaled with its top-left corner at (PosX, PosY). A
     * read failure is printed and the method still returns 1, so the return value does not report
     * success.
     */
    public int DrawPic( String filename, float PosX , float PosY){
        try (FileInputStream FileStream = new FileInputStream(filename)) {
            BitmapDrawable bmpDraw = new BitmapDrawable(FileStream);
            Bitmap bmp = bmpDraw. getBitmap();
            MyCanvas.drawBitmap(bmp, PosX, PosY, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Draws a black line; with no stroke width set, the Paint default of zero gives a hairline one
     * pixel wide.
     */
    public int DrawLine(float StartX, float StartY, float EndX, float EndY){
        Paint aPaint = new Paint();
        Typeface Font = Typeface.create("宋体", Typeface.NORMAL);
        aPaint.setTypeface(Font);
        aPaint.setTextSize(22);
        aPaint.setColor(Color.BLACK);
        aPaint.setStyle(Paint.Style.STROKE);
        MyCanvas.drawLine(StartX, StartY, EndX, EndY, aPaint);
        return 1;
    }

    /**
     * Draws the text in black at 22 px with the Paint in STROKE style, so glyphs are outlined
     * rather than filled. PosY is the text baseline, so a PosY of 0 puts almost all of the text
     * above the page.
     */
    public int DrawText(String aText, float PosX, float PosY) {
        Paint aPaint = new Paint();
        String FamilyName = "宋体";
        Typeface Font = Typeface.create(FamilyName, Typeface.NORMAL);
        aPaint.setTypeface(Font);
        aPaint.setTextSize(22);
        aPaint.setColor(Color.BLACK);
        aPaint.setStyle(Paint.Style.STROKE);
        MyCanvas.drawText(aText, 0, aText.length(), PosX, PosY, aPaint);
        return 1;
    }

    /**
     * Works like DrawText but takes the typeface from the caller instead of creating one.
     */
    public int DrawTextI(Typeface Font, String aText, float PosX, float PosY) {
        Paint aPaint = new Paint();
        aPaint.setTypeface(Font);
        aPaint.setTextSize(22);
        aPaint.setColor(Color.BLACK);
        aPaint.setStyle(Paint.Style.STROKE);
        MyCanvas.drawText(aText, 0, aText.length(), PosX, PosY, aPaint);
        return 1;
    }

    /**
     * Packs a dot matrix Dot[y][x] (1 means a dot) into rows of 420 bytes, where every 16 dot rows
     * become two output rows: even dot rows go to row pbyte, odd ones to row pbyte+1, the top-most
     * dot in bit 7. For column x, dot row 0 sets bit 7 of retdt[0][x], row 1 bit 7 of retdt[1][x],
     * row 2 bit 6 of retdt[0][x], row 15 bit 0 of retdt[1][x], and row 16 starts again in
     * retdt[2][x].
     */
    byte[][] DotToByte(byte[][] Dot){
        int  row = 0;
        int  col = 0;
        int  pbyte= 0;
        int  pbit = 0;
        int  dotnum;
        int  bytenum;
        byte[][]  retdt;
        int  line = 0;
        //数据初始化
        dotnum = Dot.length;
        // Number of columns to pack; for input widths up to 420 this is the width itself, matching
        // the 420-byte output rows.
        bytenum = Dot[0].length%421;
        // Counts the output rows that the pairs use: 17 dot rows need 3 (0, 1 and 2), 24 need 4.
        if (dotnum% 16 > 1)
            line = dotnum/16*2 +2;
        else
            line = dotnum/16*2 + dotnum%16;
        retdt = new byte[line][420];
        for(row=0;row<line;row++){
            for(col=0;col<420;col++){
                retdt[row][col]=0;
            }
        }
        pbyte =0;
        for (row=0;row<bytenum;row++)
        {
            pbyte =0;
            // col walks the dot rows two at a time per bit position; the loops stop as soon as the
            // last dot row is consumed, so a partial final group of 16 leaves its lower bits zero.
            for (col=0;col<dotnum;)
            {
                for(pbit=0;pbit<8;pbit++)
                {
                    if (Dot[col][row] == 1)
                        retdt[pbyte][row] = (byte)(retdt[pbyte][row]| (1 << (7-pbit)));
                    col++;
                    if (col >= dotnum)
                        break;
                    if (Dot[col][row] == 1)
                        retdt[pbyte+1][row] = (byte)(retdt[pbyte+1][row]|(1 << (7-pbit)));
                    col++;
                    if (col >= dotnum)
                        break;
                }
                if (col >= dotnum)
                    break;
                pbyte =pbyte+ 2;
            }
        }
        return retdt;
    }

    /**
     * Packs only the even dot rows (0, 2, 4, ...) into 420-byte rows, eight per byte with the
     * first in bit 7, so each output row spans 16 dot rows and odd rows are skipped. With 17 dot
     * rows, rows 0 to 14 fill output row 0 and row 16 sets bit 7 of output row 1.
     */
    byte[][] DotToByte3(byte[][] Dot){
        int  row = 0;
        int  col = 0;
        int  pbyte= 0;
        int  pbit = 0;
        int  dotnum;
        int  bytenum;
        byte[][]  retdt;
        int  line = 0;
        //数据初始化
        dotnum = Dot.length;
        bytenum = Dot[0].length%421;
        // Output rows are dotnum/16 rounded up: 17 dot rows need 2, 32 need 2, 33 need 3.
        if (dotnum%16 > 0)
            line = dotnum/16 +1;
        else
            line = dotnum/16;
        retdt = new byte[line][420];
        for(row=0;row<line;row++){
            for(col=0;col<420;col++){
                retdt[row][col]=0;
            }
        }
        pbyte =0;
        for (row=0;row<bytenum;row++)
        {
            pbyte =0;
            for (col=0;col<dotnum;)
            {
                for(pbit=0;pbit<8;pbit++)
                {
                    if (Dot[col][row] == 1)
                        retdt[pbyte][row] = (byte)(retdt[pbyte][row]| (1 << (7-pbit)));
                    col+=2;
                    if (col >= dotnum)
                        break;
                }
                if (col >= dotnum)
                    break;
                pbyte++ ;
            }
        }
        return retdt;
    }

    /**
     * Builds bytes straight from the page, sampling every second pixel row: data[i][j] holds pixel
     * rows 16i, 16i+2, ..., 16i+14 of column j, the first in bit 7, and rows past the bottom read
     * as white. For Height 17, row is 3 and data gets 2 rows; data[1][j] takes pixel row 16 in bit
     * 7 while rows 18 to 30 read white.
     */
    public byte[][] GetPrintData78MII(){
        int i, j, k, row, col, ColorValue, ColorInt, MulValue;
        int Width = this.Width;
        MulValue = 1;
        // Both branches give the same row counts; they differ only in the column limit.
        if (Width>420){
            row = (Height+7)/8;
            // Half of the 8-row band count, rounded up, so a last odd band gets its own row.
            i = (Height+15)/16;
            // Only this call is cut to 420 columns; the page keeps its width.
            Width = 420;
        }else{
            row = (Height+7)/8;
            i = (Height+15)/16;
        }
        byte[][]data = new byte[i][Width*MulValue];
        // (row+1)/2 is (Height+7)/8 halved and rounded up, which equals (Height+15)/16, so the
        // loop fills exactly the rows allocated above.
        for ( i=0; i<=(row+1)/2-1; i++){
            for (j=0; j<=Width-1; j++){
                ColorValue = 0;
                for (k=0; k<= 7; k++){
                    col = (i*8+k)*2;
                    if (col >= Height)
                        ColorInt = 0xffffff;
                    else
                        ColorInt = MyBitmap.getPixel(j, col) & 0xffffff;
                    ColorValue <<=1;
                    // The comparison is on the packed RGB integer, so red decides most cases:
                    // 0xdfffff counts as a dot while 0xe0e0e1 does not.
                    if (ColorInt <= 0xe0e0e0)
                        ColorValue ++;
                }
                data[i][j*MulValue] = (byte)ColorValue;
            }
        }
        return data;
    }

    /**
     * Writes the page as 24-dot bands to a new file, replacing any existing one; it returns 0 only
     * when the file cannot be opened, and write errors are printed while the loop carries on. A
     * band with ink is three fixed header bytes, the column count low byte then high byte, three
     * bytes per column (top eight dots first, bit 7 topmost), then 13 and the bytes 27, 74, 24.
     */
    public int SavePrintDataToFile(String filename){
        OutputStream FileStream = null;

        int i, j, k, l,LineTailBlankNum,  ColorValue, ColorInt, BufLen;
        boolean LineBlankFlag, DotBlankFlag;
        DataOutputStream Ds = null;
        // Covers the 5 header bytes, 3 bytes per column and 4 trailer bytes with room to spare.
        // BufLen is reused below as the bit counter, so this size must be computed before the
        // loops.
        BufLen = ((Width+23)*24/8)+1024;
        byte[] buffer = new byte[BufLen];

        try {
            FileStream = new FileOutputStream(filename,false);
            Ds = new DataOutputStream(FileStream);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        // (Height+23)/24 bands: a 720-row page gives 30, a 721-row page 31 with the last band
        // padded white.
        for (i = 0; i<=(Height+23)/24-1; i++){
            LineBlankFlag = true;
            LineTailBlankNum = 0;
            k = 0;
            buffer[k++] =27;
            buffer[k++] =42;
            buffer[k++] =39;
            // Remembers where the column count sits so it can be rewritten once trailing blank
            // columns are cut.
            int tmpPos = k;
            buffer[k++] =(byte)(Width & 0xff);
            buffer[k++] =(byte)(Width >> 8);
            for (j=0;j<=Width-1; j++){
                DotBlankFlag = true;
                for (l=0;l<=2; l++){
                    ColorValue = 0;
                    for (BufLen=0; BufLen<=7; BufLen++){
                        int row = i*24 + l*8 + BufLen;
                        if (row >= Height)
                            ColorInt = 0xffffff;
                        else
                            ColorInt = MyBitmap.getPixel(j, row) & 0xffffff;
                        ColorValue <<=1;
                        if (ColorInt <= 0xe0e0e0){
                            ColorValue ++;
                            LineBlankFlag = false;
                            LineTailBlankNum = 0;
                        }
                    }

                    buffer[k++] = (byte)ColorValue;
                    // A column is blank only if all three of its bytes are zero; LineTailBlankNum
                    // therefore ends up as the length of the all-white run at the right edge.
                    if (ColorValue != 0) DotBlankFlag = false;
                } //l
                if (DotBlankFlag){
                    LineTailBlankNum++;
                }else{
                    LineTailBlankNum = 0;
                }
            }//j
            // Cuts that trailing white run from the band. Example: Width 384 with the last 100
            // columns blank drops 300 bytes and rewrites the count as 284, low byte 28 and high
            // byte 1. A band with no ink skips this because it is sent in the short form below.
            if (LineBlankFlag!=true && LineTailBlankNum>0){
                k -= LineTailBlankNum * 3;
                buffer[tmpPos++] =(byte)((Width-LineTailBlankNum) & 0xff);
                buffer[tmpPos++] =(byte)((Width-LineTailBlankNum) >> 8);
            }
            buffer[k++] = 13;
            buffer[k++] = 27;
            buffer[k++] = 74;
            buffer[k++] = 24;
            if(Ds!=null) {
                try {
                    // The short form for a band with no ink is the same 27, 74, 24 advance used as
                    // the trailer of an inked band, with no raster bytes.
                    if (LineBlankFlag)// 空行格式
                    {
                        Ds.writeByte(0x1b);
                        Ds.writeByte('J');
                        Ds.writeByte(0x18);
                    } else {//打印每个点阵的打印数据
                        Ds.write(buffer, 0, k);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }//i
        if (Ds!=null) {
            try {
                // size() counts every byte written through Ds, so DataLength covers the whole
                // file.
                DataLength = Ds.size();
                Ds.flush();
                Ds.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (FileStream != null) {
            try {
                FileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 1;
    }
    /**
     * Same layout as SavePrintDataToFile but with 8-dot bands: third header byte 1, one byte per
     * column, and an advance of 8 after each band or as the whole short form for a band with no
     * ink.
     */
    public int SavePrintDataToFile9(String filename){
        OutputStream FileStream = null;
        int i, j, k, l, LineTailBlankNum,  ColorValue, ColorInt, BufLen;
        boolean LineBlankFlag, DotBlankFlag;
        DataOutputStream Ds = null;
        BufLen = ((Width+23)*24/8)+1024;
        byte[] buffer = new byte[BufLen];

        try {
            FileStream = new FileOutputStream(filename,false);
            Ds = new DataOutputStream(FileStream);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        // (Height+7)/8 bands, so 720 rows give 90 and 721 give 91.
        for (i = 0; i<=(Height+7)/8-1; i++){
            LineBlankFlag = true;
            LineTailBlankNum = 0;
            k = 0;
            buffer[k++] =27;
            buffer[k++] =42;
            buffer[k++] =1;
            int tmpPos = k;
            buffer[k++] =(byte)(Width & 0xff);
            buffer[k++] =(byte)(Width >> 8);
            for (j=0;j<=Width-1; j++){
                DotBlankFlag = true;
                // This loop runs once with l at 0, so row is simply i*8 plus the bit index.
                for (l=0;l<=0; l++){
                    ColorValue = 0;
                    for (BufLen=0; BufLen<=7; BufLen++){
                        int row = i*8 + l*8 + BufLen;
                        if (row >= Height)
                            ColorInt = 0xffffff;
                        else
                            ColorInt = MyBitmap.getPixel(j, row) & 0xffffff;
                        ColorValue <<=1;
                        if (ColorInt <= 0xe0e0e0){
                            ColorValue ++;
                            LineBlankFlag = false;
                            LineTailBlankNum = 0;
                        }
                    }

                    buffer[k++] = (byte)ColorValue;
                    if (ColorValue != 0) DotBlankFlag = false;
                } //l
                if (DotBlankFlag){
                    LineTailBlankNum++;
                }else{
                    LineTailBlankNum = 0;
                }
            }//j
            if (LineBlankFlag!=true && LineTailBlankNum>0){
                // One byte per trimmed column here, against three in the 24-dot version.
                k -= LineTailBlankNum;
                buffer[tmpPos++] =(byte)((Width-LineTailBlankNum) & 0xff);
                buffer[tmpPos++] =(byte)((Width-LineTailBlankNum) >> 8);
            }
            buffer[k++] = 13;
            buffer[k++] = 27;
            buffer[k++] = 74;
            buffer[k++] = 8;
            if(Ds!=null) {
                try {
                    if (LineBlankFlag)// 空行格式
                    {
                        Ds.writeByte(0x1b);
                        Ds.writeByte('J');
                        Ds.writeByte(0x8);

                    } else {//打印每个点阵的打印数据
                        Ds.write(buffer, 0, k);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }//i
        if (Ds!=null) {
            try {
                DataLength = Ds.size();
                Ds.flush();
                Ds.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (FileStream != null) {
            try {
                FileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    /**
     * Writes the same 8-dot data as SavePrintDataToFile9 to a caller's stream and always returns
     * 1. Closing Ds at the end also closes that stream, so the caller cannot write to it
     * afterwards.
     */
    public int SavePrintDataToStream9(OutputStream fileStream){
        int i, j, k, l, LineTailBlankNum,  ColorValue, ColorInt, BufLen;
        boolean LineBlankFlag, DotBlankFlag;
        DataOutputStream Ds = null;
        BufLen = ((Width+23)*24/8)+1024;
        byte[] buffer = new byte[BufLen];

        try {
            Ds = new DataOutputStream(fileStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (i = 0; i<=(Height+7)/8-1; i++){
            LineBlankFlag = true;
            LineTailBlankNum = 0;
            k = 0;
            buffer[k++] =27;
            buffer[k++] =42;
            buffer[k++] =1;
            int tmpPos = k;
            buffer[k++] =(byte)(Width & 0xff);
            buffer[k++] =(byte)(Width >> 8);
            for (j=0;j<=Width-1; j++){
                DotBlankFlag = true;
                for (l=0;l<=0; l++){
                    ColorValue = 0;
                    for (BufLen=0; BufLen<=7; BufLen++){
                        int row = i*8 + l*8 + BufLen;
                        if (row >= Height)
                            ColorInt = 0xffffff;
                        else
                            ColorInt = MyBitmap.getPixel(j, row) & 0xffffff;
                        ColorValue <<=1;
                        if (ColorInt <= 0xe0e0e0){
                            ColorValue ++;
                            LineBlankFlag = false;
                            LineTailBlankNum = 0;
                        }
                    }

                    buffer[k++] = (byte)ColorValue;
                    if (ColorValue != 0) DotBlankFlag = false;
                } //l
                if (DotBlankFlag){
                    LineTailBlankNum++;
                }else{
                    LineTailBlankNum = 0;
                }
            }//j
            if (LineBlankFlag!=true && LineTailBlankNum>0){
                k -= LineTailBlankNum;
                buffer[tmpPos++] =(byte)((Width-LineTailBlankNum) & 0xff);
                buffer[tmpPos++] =(byte)((Width-LineTailBlankNum) >> 8);
            }
            buffer[k++] = 13;
            buffer[k++] = 27;
            buffer[k++] = 74;
            buffer[k++] = 8;
            if(Ds!=null) {
                try {
                    if (LineBlankFlag)// 空行格式
                    {
                        Ds.writeByte(0x1b);
                        Ds.writeByte('J');
                        Ds.writeByte(0x8);

                    } else {//打印每个点阵的打印数据
                        Ds.write(buffer, 0, k);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }//i
        if (Ds!=null) {
            try {
                // Ds is new for this call, so DataLength counts only the bytes written here, not
                // any already in the stream.
                DataLength = Ds.size();
                Ds.flush();
                Ds.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }
    /**
     * Turns the page into a 0/1 dot matrix at most 210 columns wide over the full height, then
     * packs it with DotToByte into 420-byte rows, two rows per 16 dot rows.
     */
    public byte[][] GetPrintData78M(){
        int  width;
        int height;
        int color;
        int x;
        int y;
        byte[][]  data;
        height = MyBitmap.getHeight();
        width  = MyBitmap.getWidth();
        // Wider pages are cut at the right edge, not scaled.
        if (width>210)
            width = 210;
        data = new byte[height][width];
        for (y=0; y<height; y++)
            for (x=0; x<width; x++){
                color = MyBitmap.getPixel(x, y) & 0xffffff;
                if ( color <= 0xe0e0e0 )
                    data[y][x] = 1;    // 0 是明点
                else
                    data[y][x] = 0;
            }
        return DotToByte(data);
    }

    /**
     * Writes the same 24-dot bands as SavePrintDataToFile to a caller's stream, returning 1 even
     * when writes fail. Closing Ds at the end also closes the caller's stream.
     */
    public int SavePrintDataToStream(OutputStream fileStream){
        int i, j, k, l,LineTailBlankNum,  ColorValue, ColorInt, BufLen;
        boolean LineBlankFlag, DotBlankFlag;
        DataOutputStream Ds = null;
        BufLen = ((Width+23)*24/8)+1024;
        byte[] buffer = new byte[BufLen];


        try {
            Ds = new DataOutputStream(fileStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (i = 0; i<=(Height+23)/24-1; i++){
            LineBlankFlag = true;
            LineTailBlankNum = 0;
            k = 0;
            buffer[k++] =27;
            buffer[k++] =42;
            buffer[k++] =39;
            int tmpPos = k;
            buffer[k++] =(byte)(Width & 0xff);
            buffer[k++] =(byte)(Width >> 8);
            for (j=0;j<=Width-1; j++){
                DotBlankFlag = true;
                for (l=0;l<=2; l++){
                    ColorValue = 0;
                    for (BufLen=0; BufLen<=7; BufLen++){
                        int row = i*24 + l*8 + BufLen;
                        if (row >= Height)
                            ColorInt = 0xffffff;
                        else
                            ColorInt = MyBitmap.getPixel(j, row) & 0xffffff;
                        ColorValue <<=1;
                        if (ColorInt <= 0xe0e0e0){
                            ColorValue ++;
                            LineBlankFlag = false;
                            LineTailBlankNum = 0;
                        }
                    }

                    buffer[k++] = (byte)ColorValue;
                    if (ColorValue != 0) DotBlankFlag = false;
                } //l
                if (DotBlankFlag){
                    LineTailBlankNum++;
                }else{
                    LineTailBlankNum = 0;
                }
            }//j
            if (LineBlankFlag!=true && LineTailBlankNum>0){
                // Three bytes per trimmed column, one for each 8-dot slice.
                k -= LineTailBlankNum * 3;
                buffer[tmpPos++] =(byte)((Width-LineTailBlankNum) & 0xff);
                buffer[tmpPos++] =(byte)((Width-LineTailBlankNum) >> 8);
            }
            buffer[k++] = 13;
            buffer[k++] = 27;
            buffer[k++] = 74;
            buffer[k++] = 24;
            if(Ds!=null) {
                try {
                    if (LineBlankFlag)// 空行格式
                    {
                        Ds.writeByte(0x1b);
                        Ds.writeByte('J');
                        Ds.writeByte(0x18);

                    } else {//打印每个点阵的打印数据
                        Ds.write(buffer, 0, k);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }//i
        if (Ds!=null) {
            try {
                DataLength = Ds.size();
                Ds.flush();
                Ds.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    /**
     * Writes the page as PNG through a buffer. PNG is lossless, so compress ignores the quality
     * value 90. Closing the buffer also closes the caller's stream, and the method returns 1
     * whether or not compression succeeds.
     */
    public int SaveToStream(OutputStream fileStream){
        OutputStream out = new BufferedOutputStream(fileStream);
        try {
            MyBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        finally {
            try {
                out.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    /**
     * Writes the page as PNG to a file, replacing any existing one; returns 0 if opening the file
     * or compressing throws, otherwise 1.
     */
    public int SaveToFile(String filename) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream( new FileOutputStream(filename, false));
            MyBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        finally {
            try {
                out.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }
}
