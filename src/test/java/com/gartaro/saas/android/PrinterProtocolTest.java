/*
 * Checks how PrinterProtocol turns ARGB pixels into printer bytes: packed one-bit raster rows,
 * that raster behind a GS v 0 receipt header, and a text-command label job with inverted bitmap
 * bits, plus the inputs each refuses.
 */
package com.gartaro.saas.android;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PrinterProtocolTest {
    private static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

    @Test
    public void rasterThresholdsBlendsAlphaAndPadsRows() {
        // Gray 159 is black and 160 white; pure red is black; transparent black blends to white;
        // half-transparent black blends to 127, black. Bits 5 to 7 pad the row and stay white.
        int[] row = {0xFF9F9F9F, 0xFFA0A0A0, 0xFFFF0000, 0x00000000, 0x80000000, WHITE, WHITE, WHITE, WHITE, BLACK};
        // Ten pixels pack eight per byte, high bit first, into two bytes; without inversion a 1 is
        // black, so pixel 9 sets the second bit of byte two.
        assertArrayEquals(new byte[]{(byte) 0b10101000, (byte) 0b01000000}, PrinterProtocol.raster(row, 10, 1, false));
        // Inverting flips every bit, padding too, so the six unused low bits of byte two become
        // ones.
        assertArrayEquals(new byte[]{(byte) 0b01010111, (byte) 0b10111111}, PrinterProtocol.raster(row, 10, 1, true));
    }

    @Test
    public void rasterRefusesBadSizes() {
        // A pixel array that does not match width times height, 833 columns and 4097 rows are each
        // refused.
        assertThrows(IllegalArgumentException.class, () -> PrinterProtocol.raster(new int[2], 1, 1, false));
        assertThrows(IllegalArgumentException.class, () -> PrinterProtocol.raster(new int[833], 833, 1, false));
        assertThrows(IllegalArgumentException.class, () -> PrinterProtocol.raster(new int[4097], 1, 4097, false));
    }

    @Test
    public void receiptRasterFramesGsV0() {
        int[] pixels = new int[400 * 300];
        Arrays.fill(pixels, BLACK);
        byte[] out = PrinterProtocol.receiptRaster(pixels, 400, 300);
        // 400 pixels give 50 bytes per row; height 300 goes low byte first as 44 and 1, since 256
        // plus 44 is 300.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 50, 0, 44, 1}, Arrays.copyOf(out, 8));
        assertEquals(8 + 50 * 300, out.length);
        assertEquals((byte) 0xFF, out[8]);
    }

    @Test
    public void labelFramesTheBitmapWithInvertedBits() {
        int[] pixels = new int[400 * 240];
        Arrays.fill(pixels, BLACK);
        // 50 by 30 mm maps to 400 by 240 dots, which is 50 bytes by 240 rows or 12000 bytes, and
        // black is 0 in these inverted bits.
        byte[] out = PrinterProtocol.label(pixels, 50, 30, 3);
        String header = "SIZE 50 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1\r\nCLS\r\nBITMAP 0,0,50,240,0,";
        assertEquals(header, new String(out, 0, header.length(), StandardCharsets.US_ASCII));
        assertEquals(0, out[header.length()]);
        assertTrue(new String(out, StandardCharsets.US_ASCII).endsWith("\r\nPRINT 1,3\r\n"));
        assertEquals(header.length() + 12_000 + "\r\nPRINT 1,3\r\n".length(), out.length);
        assertThrows(IllegalArgumentException.class, () -> PrinterProtocol.label(new int[320 * 320], 40, 40, 1));
        assertThrows(IllegalArgumentException.class, () -> PrinterProtocol.label(pixels, 50, 30, 5001));
    }
}
