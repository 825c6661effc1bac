/*
 * Encodes ARGB pixel arrays as 1-bit printer data and wraps them in command framing for two
 * printer kinds: receipt rows as ESC/POS raster blocks and labels as text commands around a
 * bitmap. raster does the thresholding and bit packing for both; receiptRaster and label only add
 * headers and trailers.
 */
package com.gartaro.saas.android;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class PrinterProtocol {
    private PrinterProtocol() { }

    private static void append(ByteArrayOutputStream output, byte[] bytes) { output.write(bytes, 0, bytes.length); }

    public static byte[] raster(int[] argb, int widthPx, int heightPx, boolean inverted) {
        // The array must hold exactly one pixel per dot, within 832 by 4096 dots.
        if (widthPx <= 0 || widthPx > 832 || heightPx <= 0 || heightPx > 4096 || argb.length != widthPx * heightPx) {
            throw new IllegalArgumentException("打印位图尺寸无效");
        }
        // Rows are padded to whole bytes, so 384 px gives 48 bytes and 400 px gives 50; padding
        // bits count as white.
        int widthBytes = (widthPx + 7) / 8;
        byte[] packed = new byte[widthBytes * heightPx];
        for (int y = 0; y < heightPx; y += 1) {
            for (int x = 0; x < widthBytes * 8; x += 1) {
                boolean black = false;
                if (x < widthPx) {
                    int pixel = argb[y * widthPx + x];
                    int alpha = (pixel >>> 24) & 0xFF;
                    int red = (pixel >>> 16) & 0xFF, green = (pixel >>> 8) & 0xFF, blue = pixel & 0xFF;
                    // With luma weights out of 1000, pure red (255,0,0) gives 76, which is under
                    // the 160 threshold and so black. Alpha 0 becomes 255, white.
                    int gray = (red * 299 + green * 587 + blue * 114) / 1000;
                    // Blend onto a white background before thresholding
                    gray = (alpha * gray + (255 - alpha) * 255) / 255;
                    black = gray < 160;
                }
                // The flag inverts the bit sense of the packed output
                if (black ^ inverted) packed[y * widthBytes + x / 8] |= 0x80 >> (x % 8);
            }
        }
        return packed;
    }

    public static byte[] receiptRaster(int[] argb, int widthPx, int heightPx) {
        byte[] packed = raster(argb, widthPx, heightPx, false);
        int widthBytes = (widthPx + 7) / 8;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // GS v 0: raster bit image, width in bytes and height in dots
        append(output, new byte[]{
            0x1D, 0x76, 0x30, 0x00,
            (byte) widthBytes, (byte) (widthBytes >> 8),
            (byte) heightPx, (byte) (heightPx >> 8)
        });
        append(output, packed);
        return output.toByteArray();
    }

    public static byte[] label(int[] argb, int widthMm, int heightMm, int copies) {
        if (!((widthMm == 40 && heightMm == 30) || (widthMm == 50 && heightMm == 30) || (widthMm == 60 && heightMm == 40)) || copies < 1 || copies > 5000) {
            throw new IllegalArgumentException("标签纸张或份数无效");
        }
        int widthPx = widthMm * 8, heightPx = heightMm * 8;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A 50 by 30 mm label gives BITMAP 0,0,50,240,0, followed directly by 12,000 raw bitmap
        // bytes and then PRINT with the copy count.
        String header = "SIZE " + widthMm + " mm," + heightMm + " mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1\r\nCLS\r\nBITMAP 0,0," + ((widthPx + 7) / 8) + "," + heightPx + ",0,";
        append(output, header.getBytes(StandardCharsets.US_ASCII));
        append(output, raster(argb, widthPx, heightPx, true));
        append(output, ("\r\nPRINT 1," + copies + "\r\n").getBytes(StandardCharsets.US_ASCII));
        return output.toByteArray();
    }
}
