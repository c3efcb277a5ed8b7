/*
 * Turns an Android bitmap into printer byte streams. The constructor copies the bitmap's ARGB
 * pixels, scaling them down to the printer width when the bitmap is wider. Optional
 * Floyd–Steinberg dithering then overwrites those pixels with pure black and white. One of three
 * generators packs each row into bits, with dark pixels as 1, and wraps the rows in line,
 * blank-run or band commands. The pixels, width and height are shared state that dithering changes
 * in place. The first generator to finish stores its bytes in cachedData, and every later call to
 * any of the three returns that same array, whatever format produced it.
 */
package com.torrofen.printservice.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import java.util.ArrayList;
import java.util.Arrays;

public class BitmapRasterizer {
    /**
     * Whether the generators run ditherFloydSteinberg before packing bits; set by the constructor.
     */
    boolean dither;
    int width, height;
    /**
     * Row-major ARGB colours, width times height entries; dithering replaces them with opaque
     * black or white.
     */
    int[] pixels;
    /**
     * Output of the first generator call that completes; null until then, and the constructor
     * resets it.
     */
    byte[] cachedData;

    /**
     * Unweighted mean of the three channels, 0 to 255. The generators treat results below 0x7F as
     * a dark dot, so (100,100,100) gives 100 and prints, while (130,130,130) does not.
     */
    private int grayLevel(int r, int g, int b) {
        return (r + g + b) / 3;
    }

    /**
     * Row-major offset: with width 576, pixel (10, 2) is at 2 * 576 + 10 = 1162.
     */
    private int pixelIndex(int x, int y) {
        return y * (width) + x;
    }

    //Loads bitmap to pixel matrix from original bitmap omitting transparency. Resizes bitmap, if its width is larger than printerWidth
    public  BitmapRasterizer(final Bitmap bm, boolean dither, int printerWidth) {
    	try {
	        // Only wider images are scaled; narrower ones keep their size and are never scaled up.
	        if (bm.getWidth() > printerWidth) {
	            resizeToWidth(bm, printerWidth);
	        } else {
	            height = bm.getHeight();
	            width = bm.getWidth();
	            pixels = new int[height * width];
	            for (int row = 0; row < height; ++row) {
	                for (int col = 0; col < width; ++col) {
	                   // Alpha is copied along with the colour, but the generators read only the
	                   // red, green and blue channels, so a fully transparent 0x00000000 pixel
	                   // counts as dark.
	                   pixels[pixelIndex(col, row)] = bm.getPixel(col, row);
	                }
	            }
	        }
	        this.dither = dither;
	        // Clears any cached output so the next generator call works from these pixels.
	        cachedData = null;
    	} catch (OutOfMemoryError e) {
    		throw e;
    	}
    }

    //Store resized copy of image in the rasterizer.
    public void resizeToWidth(final Bitmap bm, int printerWidth) {
        // Height keeps the aspect ratio with integer division: a 1000 by 500 bitmap at
        // printerWidth 576 becomes 576 by 500 * 576 / 1000 = 288. The scaled copy replaces width,
        // height and pixels, and cachedData is left as it was.
        int originalWidth = bm.getWidth();
        // The false flag turns off bilinear filtering, so the scaled copy keeps hard edges.
        Bitmap rBm = Bitmap.createScaledBitmap(bm, printerWidth, bm.getHeight() * printerWidth / originalWidth, false);
        height = rBm.getHeight();
        width = rBm.getWidth();
        pixels = new int[height * width];
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                pixels[pixelIndex(col, row)] = rBm.getPixel(col, row);
            }
        }  
    }

    /**
     * Mean channel value times brightnessScale, capped at 255. With scale 1.5, a mean of 100 gives
     * 150 and a mean of 200 gives 300, capped to 255; the result is never negative.
     */
    private int scaledBrightness(int px, float brightnessScale) {
        int newLevel = (int)((float)((Color.red(px) + Color.green(px) + Color.blue(px)) / 3.0) * brightnessScale);
        return newLevel > 255 ? 255 : newLevel;
    }

    //Uses Floyd–Steinberg dithering algorithm to convert gray scale image to black and white one
    private void ditherFloydSteinberg(float brightnessScale) {
        // Accumulated darkness per pixel, indexed [x][y]. Each pixel adds 255 minus its scaled
        // brightness, so entries start in 0..255 and grow only from the shares passed on by
        // neighbours.
        int err[][] = new int[width][height];
        int k;
        for (int y = 0; y < height; ++y) {
            // Serpentine order: even rows run left to right and odd rows right to left. The
            // neighbour offsets are mirrored so the error always moves ahead of the scan and into
            // the row below.
            if ((y & 1) == 0) {
                for (int x = 0; x < width; ++x) {
                    k = pixels[pixelIndex(x, y)];
                    err[x][y] += 255 - scaledBrightness(k, brightnessScale);
                    // A pixel turns black once its accumulated darkness reaches 255; those 255 are
                    // removed and only the remainder spreads. Example: a scaled brightness of 150
                    // adds 105, the pixel stays white, err16 is 6, and the next pixel gets 42.
                    if (err[x][y] >= 255) {
                        err[x][y] -= 255;
                        pixels[pixelIndex(x, y)] = 0xFF000000;
                    } else {
                        pixels[pixelIndex(x, y)] = 0xFFFFFFFF;
                    }

                    // Integer division drops the remainder, so an error of 100 gives 6 and passes
                    // on only 96 of it (7+5+3+1 sixteenths).
                    int err16 = err[x][y] / 16;
                    if (x < width - 1) err[x + 1][y] += 7 * err16;

                    // The last row has nowhere to push error downward, so those shares are
                    // dropped.
                    if (y < height - 1) {
                        err[x][y + 1] += 5 * err16;
                        if (x > 0)
                            err[x - 1][y + 1] += 3 * err16;
                        if (x < width - 1)
                            err[x + 1][y + 1] += err16;
                    }
                }
            } else {
                // Mirror of the even-row pass: the 7/16 share goes left, and the 3/16 and 1/16
                // diagonals swap sides.
                for (int x = width - 1; x >= 0; --x) {
                    k = pixels[pixelIndex(x, y)];
                    err[x][y] += 255 - scaledBrightness(k, brightnessScale);
                    if (err[x][y] >= 255) {
                        err[x][y] -= 255;
                        pixels[pixelIndex(x, y)] = 0xFF000000;
                    } else {
                        pixels[pixelIndex(x, y)] = 0xFFFFFFFF;
                    }

                    int err16 = err[x][y] / 16;
                    if (x > 0) err[x - 1][y] += 7 * err16; 

                    if (y < height - 1) {
                        err[x][y + 1] += 5 * err16;
                        if (x < width - 1)
                            err[x + 1][y + 1] += 3 * err16;
                        if (x > 0)
                            err[x - 1][y + 1] += err16; 
                    }
                }
            }
        }
    }

    //Generates raster print data of the bitmap for Star Micronics printers
    public byte[] toStarRaster(boolean compressEmpty) {
        // Returns the stored bytes from any earlier generator call without dithering again.
        if (cachedData != null) return cachedData;

        // The scale of 1.5 brightens pixels before error diffusion, so fewer dots print. Dithering
        // writes black and white back into pixels, and the threshold below then reads those
        // values.
        if (dither) ditherFloydSteinberg(1.5f);
        // Bytes per row, rounded up: width 576 gives 72, and width 100 gives 13, with the last
        // four bits left 0 because col runs past width.
        int bytesInLine = width / 8;
        if ((width % 8) != 0) bytesInLine++;
        ArrayList<byte[]> chunks = new ArrayList<byte[]>();
        int imageSize = 0;
        int repeatLine = 0;
        final int lineHeaderLength = 3;
        byte[] lineData = new byte[lineHeaderLength + bytesInLine];
        // Fixed first byte of each line record. Bytes 1 and 2 get the data length, low byte first,
        // before each row is copied.
        lineData[0] = 0x62;
        int col;
        for (int row = 0; row < height; ++row) {
            col = 0;
            for (int byteNo = 0; byteNo < bytesInLine; ++byteNo) {
                byte b = 0;
                for (int bitNo = 0; bitNo < 8; ++bitNo) {
                    b <<= 1;
                    // Bits fill from the most significant end, so the leftmost pixel of each group
                    // of eight is bit 7; padding past width stays 0.
                    if (col < width) {
                        int k = pixels[pixelIndex(col, row)];
                        if (grayLevel(Color.red(k), Color.green(k), Color.blue(k)) < 0x7F)
                            b |= 0x01;
                    }
                    ++col;
                }
                lineData[lineHeaderLength + byteNo] = b;
            }
            int lineLength = bytesInLine;
            // Trailing zero bytes are trimmed, so a row with no dark pixels drops to length 0 and
            // is only counted as blank. Without compressEmpty, every row keeps bytesInLine bytes
            // unless width is 0.
            if (compressEmpty) {
                while (lineLength > 0) {
                    if (lineData[lineHeaderLength + lineLength - 1] == 0) --lineLength; else break;
                }
            }
            if (lineLength == 0) {
                ++repeatLine;
            } else {
                // Pending blank rows are flushed before the next printed row. Each run becomes the
                // four-byte prefix, three ASCII digits and a zero byte, and runs of 1000 are split
                // off first as a nine-byte form with four digits. Example: 1234 blank rows give a
                // 1000 command, then one with the digits 2, 3 and 4.
                while (repeatLine >= 1000) {
                    chunks.add(new byte[]{0x1B,0x2A,0x72,0x59,'1','0','0','0',0});
                    imageSize += 9;
                    repeatLine -= 1000;
                }
                if (repeatLine != 0) {
                    chunks.add(new byte[]{0x1B,0x2A,0x72,0x59,(byte)('0' + repeatLine/100),(byte)('0' + (repeatLine%100)/10),(byte)('0' + (repeatLine%10)),0});
                    imageSize += 8;
                }
                lineData[1] = (byte)(lineLength % 256);
                lineData[2] = (byte)(lineLength / 256);
                // A copy is needed because lineData is overwritten by the next row; only the
                // trimmed length is sent.
                chunks.add(Arrays.copyOf(lineData, lineHeaderLength + lineLength));
                imageSize += lineHeaderLength + lineLength;
                repeatLine = 0;
            }
        }
        // Blank rows at the bottom of the image are flushed here, since no printed row follows
        // them.
        while (repeatLine >= 1000) {
            chunks.add(new byte[]{0x1B,0x2A,0x72,0x59,'1','0','0','0',0});
            imageSize += 9;
            repeatLine -= 1000;
        }
        if (repeatLine != 0) {
            chunks.add(new byte[]{0x1B,0x2A,0x72,0x59,(byte)('0' + repeatLine/100),(byte)('0' + (repeatLine%100)/10),(byte)('0' + (repeatLine%10)),0});
            imageSize += 8;
        }
        // imageSize has tracked every chunk's length, so this array is filled exactly.
        cachedData = new byte[imageSize];
        int dataPointer = 0;
        for (int i = 0; i < chunks.size(); ++i) {
            System.arraycopy(chunks.get(i), 0, cachedData, dataPointer, chunks.get(i).length);
            dataPointer += chunks.get(i).length;
        }
        return cachedData; 
    }

    //Generates raster print data of the bitmap as ESC GS S line commands
    public byte[] toEscRaster(boolean compressEmpty) {
        // Shares the cache with the other generators, so it returns whatever format was produced
        // first.
        if (cachedData != null) return cachedData;

        if (dither) ditherFloydSteinberg(1.5f);
        int bytesInLine = width / 8;
        if ((width % 8) != 0) bytesInLine++;
        ArrayList<byte[]> chunks = new ArrayList<byte[]>();
        int imageSize = 0;
        int repeatLine = 0;
        // Each row record is a nine-byte ESC GS S header followed by the row bits. Bytes 4 and 5
        // hold the byte count, low byte first; the other header bytes stay fixed.
        final int lineHeaderLength = 9;
        byte[] lineData = new byte[lineHeaderLength + bytesInLine];
        lineData[0] = 0x1B;
        lineData[1] = 0x1D;
        lineData[2] = 0x53;
        lineData[3] = 0x01;
        lineData[4] = 0;
        lineData[5] = 0;
        lineData[6] = 0x01;
        lineData[7] = 0;
        lineData[8] = 0;
        int col;
        for (int row = 0; row < height; ++row) {
            col = 0;
            for (int byteNo = 0; byteNo < bytesInLine; ++byteNo) {
                byte b = 0;
                for (int bitNo = 0; bitNo < 8; ++bitNo) {
                    b <<= 1;
                    if (col < width) {
                        int k = pixels[pixelIndex(col, row)];
                        if (grayLevel(Color.red(k), Color.green(k), Color.blue(k)) < 0x7F)
                            b |= 0x01;
                    }
                    ++col;
                }
                lineData[lineHeaderLength + byteNo] = b;
            }
            int lineLength = bytesInLine;
            // Trimming here only decides whether a row counts as blank; a non-blank row is always
            // sent with all bytesInLine bytes.
            if (compressEmpty) {
                while (lineLength > 0) {
                    if (lineData[lineHeaderLength + lineLength - 1] == 0) --lineLength; else break;
                }
            }
            if (lineLength == 0) {
                ++repeatLine;
            } else {
                // Blank runs become three-byte commands whose last byte is the count, so each
                // covers at most 255 rows: 600 blank rows give counts of 255, 255 and 90.
                while (repeatLine >= 255) {
                    chunks.add(new byte[]{0x1B, 0x49, (byte)255});
                    imageSize += 3;
                    repeatLine -= 255;
                }
                if (repeatLine != 0) {
                    chunks.add(new byte[]{0x1B, 0x49, (byte)repeatLine});
                    imageSize += 3;
                }
                lineData[4] = (byte)(bytesInLine % 256);
                lineData[5] = (byte)(bytesInLine / 256);
                // Cloned because lineData is reused for the next row.
                chunks.add(lineData.clone());
                imageSize += lineData.length;
                repeatLine = 0;
            }
        }
        while (repeatLine >= 255) {
            chunks.add(new byte[]{0x1B, 0x49, (byte)255});
            imageSize += 3;
            repeatLine -= 255;
        }
        if (repeatLine != 0) {
            chunks.add(new byte[]{0x1B, 0x49, (byte)repeatLine});
            imageSize += 3;
        }
        cachedData = new byte[imageSize];
        int dataPointer = 0;
        for (int i = 0; i < chunks.size(); ++i) {
            System.arraycopy(chunks.get(i), 0, cachedData, dataPointer, chunks.get(i).length);
            dataPointer += chunks.get(i).length;
        }
        return cachedData;
    }

    //Generates print data in bands of 24 rows, optionally wrapped in page mode and compressed through StarIO
    public byte[] toStarRasterPage(boolean isStarPrinter, boolean enterExitPageMode) throws StarIOPortException {
        if (cachedData != null) return cachedData;

        if (dither) ditherFloydSteinberg(1.5f);
        // Row width in bytes, rounded up; columns is that width in dots, so width 100 gives 13
        // bytes and 104 columns.
        int bytesInLine = width / 8;
        int columns = (width % 8) != 0 ? bytesInLine + 1 : bytesInLine;
        columns *= 8;
        int bytesInColumn = columns / 8;
        ArrayList<Byte> chunks = new ArrayList<Byte>();
        Byte[] c;
        // The page-mode header carries the area width in dots and the image height plus 40, each
        // as low byte then high byte. Otherwise only a two-byte prefix is sent.
        if (true == enterExitPageMode) {
            c = new Byte[] {0x1B,0x40,0x1B,0x4C,0x1B,0x57,0x00,0x00,0x00,0x00,
            (byte)(columns % 256),
            (byte)(columns / 256),
            (byte)((height + 40) % 256),
            (byte)((height + 40) / 256),
            0x1B,
            0x58,
            50,
            24
                    };
        } else {
            c = new Byte[]{0x1B, 0x40};
        }
        for (Byte elem : c) chunks.add(elem);
        int r = 0;
        int c2;
        int k;
        int s;
        // Rows are packed in bands of 24, and r advances 24 per band even past height, so the last
        // band is padded with zero bytes. Example: height 50 gives bands starting at rows 0, 24
        // and 48, and the last band holds two rows.
        while (r < height) {
            s = 0;
            byte[] imgChunk = new byte[24 * bytesInColumn];
            for (int y = 0; y < 24; ++y) {
                if (r < height) {
                    for (int x = 0; x < bytesInColumn; ++x) {
                        c2 = 0;
                        // For the last byte of a row, only the columns that exist are read, so
                        // pixelIndex never reaches into the next row or past the array. Width 100
                        // leaves 8 - (104 - 100) = 4 bits there.
                        int numOfBits = ((bytesInColumn - 1) != x || width >= columns) ? 8 : 8 - (columns - width);
                        for (int y1 = 0; y1 < numOfBits; ++y1) {
                            c2 <<= 1;
                            k = pixels[pixelIndex(x * 8 + y1, r)];
                            if (grayLevel(Color.red(k), Color.green(k), Color.blue(k)) < 0x7F)
                                c2 |= 0x01;
                        }
                        imgChunk[s] = (byte)c2;
                        ++s;
                    }
                }
                ++r;
            }
            byte[] compressedChunk = null;
            // For Star printers, the StarIO library compresses each band. A failure is rethrown as
            // a new StarIOPortException with the same message, and cachedData stays unset.
            if (true == isStarPrinter) {
                try {
                    compressedChunk = StarIOPort.compressRasterData(bytesInColumn, 24, imgChunk, "portable;escpos");
                } catch (StarIOPortException e) {
                    throw new StarIOPortException(e.getMessage());
                }
            }
            if (compressedChunk != null) {
                for (int p = 0; p < compressedChunk.length; ++p) chunks.add(compressedChunk[p]);
            } else {
                Byte[] d = {};
                byte slice = (byte)bytesInColumn;
                d[3] = slice;
                for (int w = 0; w < d.length; ++w) chunks.add(d[w]);

                for (int p = 0; p < imgChunk.length; ++p) chunks.add(imgChunk[p]);

                byte[] e = {};
                for (int w = 0; w < e.length; ++w) chunks.add(e[w]);
            }
        }
        k = 0;
        c = new Byte[]{};
        for (int w = 0; w < c.length; ++w) chunks.add(c[w]);
        // The boxed byte list is unboxed into the cached array that this call and later generator
        // calls return.
        cachedData = new byte[chunks.size()];
        for (k = 0; k < chunks.size(); ++k) cachedData[k] = chunks.get(k);
        return cachedData;
    }

}
