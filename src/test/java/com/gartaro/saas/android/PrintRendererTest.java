/*
 * Checks PrintRenderer's byte output for receipts and labels against the sizes the printer
 * protocol implies, and checks that each limit rejects a job with its own message. Receipt sizes
 * are counted in raster rows: ROW bytes for each font-1 row and 8 + 48 * 64 = 3,080 for each
 * font-2 row, between a 2-byte start and a 3-byte end. Label pages are PNG data URLs drawn here
 * with Bitmap, and their output is compared with PrinterProtocol.label.
 */
package com.gartaro.saas.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintRendererTest {
    /** One font-1 row: the GS v 0 header and 48 by 32 bytes. */
    private static final int ROW = 8 + 48 * 32;

    /**
     * Returns the message of whatever exception receipt throws, failing the test when none is
     * thrown.
     */
    private static String error(JSONObject job, int copies) {
        return assertThrows(Exception.class, () -> PrintRenderer.receipt(job, copies)).getMessage();
    }

    /**
     * Wraps the given lines in a job's printLines array.
     */
    private static JSONObject lines(Object... lines) throws Exception {
        JSONArray array = new JSONArray();
        for (Object line : lines) array.put(line);
        return new JSONObject().put("printLines", array);
    }

    @Test
    public void printLinesAreDrawnAndWrapped() throws Exception {
        JSONObject job = lines(new JSONObject().put("text", "农夫山泉"), new JSONObject().put("text", "x".repeat(200)),
                new JSONObject().put("text", "大").put("font", 2));
        byte[] out = PrintRenderer.receipt(job, 1);
        // ESC @, one row, the wrapped line's rows, a font-2 row, then ESC d 4.
        int wrapped = (out.length - 2 - ROW - (8 + 48 * 64) - 3) / ROW;
        assertTrue(wrapped >= 2);
        assertEquals(2 + ROW * (1 + wrapped) + 8 + 48 * 64 + 3, out.length);
        boolean drawn = false;
        // Bytes from 10 on are the first row's image, after the 2-byte start and the 8-byte
        // header; any non-zero byte means the first line left ink.
        for (int i = 10; i < ROW; i++) drawn |= out[i] != 0;
        assertTrue(drawn);
    }

    @Test
    public void orderFieldsBuildTheLines() throws Exception {
        JSONObject order = new JSONObject().put("storeName", "店").put("items", new JSONArray()
                .put(new JSONObject().put("name", "水").put("quantity", 2).put("totalInCents", 500)));
        // A store name and one item render as eight font-1 rows, 2 + 8 * 1544 + 3 = 12,357 bytes;
        // a job with neither items nor lines is refused.
        assertEquals(2 + 8 * ROW + 3, PrintRenderer.receipt(order, 1).length);
        assertEquals("小票商品无效", error(new JSONObject(), 1));
    }

    @Test
    public void receiptLimitsGiveTheirMessages() throws Exception {
        JSONObject one = lines(new JSONObject().put("text", "a"));
        assertEquals("小票份数须为1至3", error(one, 4));
        assertEquals("安卓XP58通道仅支持58mm，请选择58mm模板", error(one.put("paperWidth", 80), 1));
        assertEquals("小票行数无效或过多", error(lines(), 1));
        assertEquals("小票单行过长", error(lines(new JSONObject().put("text", "a".repeat(1001))), 1));
        assertEquals("小票字号无效", error(lines(new JSONObject().put("text", "a").put("font", 3)), 1));
        // Seven lines of 1,000 wide characters wrap to about 1,000 font-2 rows of 3,080 bytes a
        // copy, so 8,000,000 bytes are passed in the third copy.
        JSONObject big = new JSONObject().put("text", "宽".repeat(1000)).put("font", 2);
        assertEquals("小票任务过大，请减少行数或份数", error(lines(big, big, big, big, big, big, big), 3));
    }

    private static JSONObject label(int width, int height, String png, int copies) throws Exception {
        return new JSONObject().put("width", width).put("height", height)
                .put("pages", new JSONArray().put(new JSONObject().put("png", png).put("copies", copies)));
    }

    /** A label page as the page sends it: a PNG data URL of one colour. */
    static String png(int width, int height, int color) {
        // Fills an ARGB bitmap with one colour and encodes it as a base64 PNG with no line breaks.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Same as error, for label jobs.
     */
    private static String labelError(JSONObject job) {
        return assertThrows(Exception.class, () -> PrintRenderer.labels(job)).getMessage();
    }

    @Test
    public void labelLimitsGiveTheirMessages() throws Exception {
        String page = png(320, 240, Color.TRANSPARENT);
        // A fully transparent page is compared by length with PrinterProtocol.label for the same
        // pixel count, size and copies.
        assertEquals(PrinterProtocol.label(new int[320 * 240], 40, 30, 2).length, PrintRenderer.labels(label(40, 30, page, 2)).length);
        // Each later job breaks one rule: a 40 by 40 size against the 320 by 240 image, 5,001
        // copies, a JPEG, a 400-pixel-wide image, and no pages.
        assertEquals("标签尺寸无效", labelError(label(40, 40, page, 1)));
        assertEquals("单次标签最多5000张", labelError(label(40, 30, page, 5001)));
        assertEquals("标签PNG无效", labelError(label(40, 30, "data:image/jpeg;base64,AAAA", 1)));
        assertEquals("标签图像须为203DPI原尺寸", labelError(label(40, 30, png(400, 240, Color.TRANSPARENT), 1)));
        assertEquals("标签任务页数无效", labelError(label(40, 30, page, 1).put("pages", new JSONArray())));
    }
}
