/*
 * Turns JSON print jobs into raw byte streams for USB printers. Receipt jobs become ESC/POS data,
 * with every text row drawn into a bitmap. Label jobs become label commands built from PNG pages.
 * receipt either takes ready-made printLines or builds them from order fields, draws each line
 * with Paint and Canvas, and passes the pixels to PrinterProtocol.receiptRaster. labels decodes
 * each page and passes it to PrinterProtocol.label. Both methods keep no state and throw on
 * out-of-range input, so a caller gets either a whole stream or an exception.
 */
package com.gartaro.saas.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrintRenderer {
    private PrintRenderer() { }

    private static void append(ByteArrayOutputStream output, byte[] data) { output.write(data, 0, data.length); }

    /**
     * Builds one printLines entry in the shape receipt reads back: text, font size 1, a bold flag
     * and an alignment.
     */
    private static JSONObject line(String text, boolean bold, String align) throws JSONException {
        return new JSONObject().put("text", text).put("font", 1).put("bold", bold).put("align", align);
    }

    /**
     * Formats cents with two decimals and a dot regardless of device locale, for example 250 gives
     * 2.50 and -5 gives -0.05.
     */
    private static String money(long cents) { return String.format(Locale.ROOT, "%.2f", cents / 100.0); }

    public static JSONObject testReceipt() throws JSONException {
        return new JSONObject().put("paperWidth", 58).put("printLines", new JSONArray()
                .put(line("云朵 SAAS · 安卓USB测试", true, "center")).put(line("中文测试：农夫山泉饮用水", false, "left"))
                .put(line("2 × 2.50     5.00", false, "left")).put(line("仅测试打印，不产生交易", true, "center")));
    }

    /**
     * Copies must be 1 to 3, and the paper width, which defaults to 58 when absent, must be
     * exactly 58.
     */
    public static byte[] receipt(JSONObject job, int copies) throws Exception {
        if (copies < 1 || copies > 3) throw new Exception("小票份数须为1至3");
        if (job.optInt("paperWidth", 58) != 58) throw new Exception("安卓XP58通道仅支持58mm，请选择58mm模板");
        JSONArray lines = job.optJSONArray("printLines");
        // Without printLines, lines are built from order fields: header lines, one line per item,
        // then the totals and the payment method. An empty items array still yields seven lines.
        if (lines == null) {
            JSONArray items = job.optJSONArray("items");
            if (items == null || items.length() > 500) throw new Exception("小票商品无效");
            lines = new JSONArray().put(line(job.optString("storeName"), true, "center"))
                .put(line("单号：" + job.optString("orderNo"), false, "left"))
                .put(line("时间：" + job.optString("timestamp"), false, "left"))
                .put(line("收银员：" + job.optString("cashierName"), false, "left"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                lines.put(line(item.optString("name") + " × " + item.optString("quantity") + "   " + money(item.optLong("totalInCents")), false, "left"));
            }
            // Paid falls back to totalInCents when paidInCents is missing, so such an order prints
            // equal due and paid amounts.
            lines.put(line("应收：" + money(job.optLong("totalInCents")), true, "left"))
                .put(line("实收：" + money(job.optLong("paidInCents", job.optLong("totalInCents"))), true, "left"))
                .put(line("支付：" + job.optString("paymentMethod"), false, "left"));
        }
        // Checked after either path, so caller-supplied printLines must also hold 1 to 1200
        // entries.
        if (lines.length() == 0 || lines.length() > 1200) throw new Exception("小票行数无效或过多");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // ESC @: initialize the printer
        append(output, new byte[]{0x1B, 0x40});
        for (int copy = 0; copy < copies; copy += 1) {
            for (int index = 0; index < lines.length(); index += 1) {
                JSONObject entry = lines.getJSONObject(index);
                // Control characters such as newlines and tabs become spaces, so one entry never
                // splits into printer lines on its own; the length limit applies after this.
                String text = entry.getString("text").replaceAll("[\\p{Cntrl}]", " ");
                if (text.length() > 1000) throw new Exception("小票单行过长");
                int font = entry.optInt("font", 1);
                if (font != 1 && font != 2) throw new Exception("小票字号无效");
                // Font 1 draws at 24 px and font 2 at 48 px, with row heights of 32 and 64 px
                // below.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(Color.BLACK); paint.setTextSize(24.0f * font);
                paint.setTypeface(entry.optBoolean("bold") ? Typeface.create("sans-serif", Typeface.BOLD) : Typeface.create("sans-serif", Typeface.NORMAL));
                List<String> wrapped = new ArrayList<>();
                // An empty string still produces one blank row, so blank entries advance the
                // paper.
                if (text.isEmpty()) wrapped.add("");
                // Wrap the text to the printable width, at least one character per row
                while (!text.isEmpty()) {
                    // 368 px is the 384-dot row less an 8 px margin on each side. Forcing count to
                    // 1 keeps the loop moving when even one character is wider than that.
                    int count = paint.breakText(text, true, 368.0f, null); if (count < 1) count = 1;
                    wrapped.add(text.substring(0, count)); text = text.substring(count);
                }
                int lineHeight = 32 * font;
                for (String part : wrapped) {
                    Bitmap row = Bitmap.createBitmap(384, lineHeight, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(row); canvas.drawColor(Color.WHITE);
                    float width = paint.measureText(part); String align = entry.optString("align", "left");
                    // For a part 100 px wide, center gives x 142, right gives 276 (ending 8 px
                    // from the edge), and left starts at 8.
                    float x = align.equals("center") ? (384.0f - width) / 2.0f : align.equals("right") ? 376.0f - width : 8.0f;
                    // FontMetrics.top is negative, so subtracting it places the baseline so the
                    // tallest glyph starts 6 px below the row top.
                    canvas.drawText(part, x, 6.0f - paint.getFontMetrics().top, paint);
                    int[] pixels = new int[384 * lineHeight]; row.getPixels(pixels, 0, 384, 0, 0, 384, lineHeight); row.recycle();
                    append(output, PrinterProtocol.receiptRaster(pixels, 384, lineHeight));
                    // Checked after every row and across all copies, so an oversized job stops
                    // before rendering more.
                    if (output.size() > 8_000_000) throw new Exception("小票任务过大，请减少行数或份数");
                }
            }
            // ESC d 4: feed four lines after each copy
            append(output, new byte[]{0x1B, 0x64, 4});
        }
        return output.toByteArray();
    }

    /**
     * Each page is encoded in turn with its own copy count, and the output is the concatenation.
     */
    public static byte[] labels(JSONObject job) throws Exception {
        int width = job.getInt("width"), height = job.getInt("height");
        if (!((width == 40 && height == 30) || (width == 50 && height == 30) || (width == 60 && height == 40))) throw new Exception("标签尺寸无效");
        JSONArray pages = job.getJSONArray("pages"); if (pages.length() < 1 || pages.length() > 500) throw new Exception("标签任务页数无效");
        int totalCopies = 0, totalBytes = 0; ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int index = 0; index < pages.length(); index += 1) {
            JSONObject page = pages.getJSONObject(index); int copies = page.getInt("copies"); totalCopies += copies;
            // The running total is checked with each page, so 5000 covers the whole job; zero or
            // negative copies are rejected.
            if (copies < 1 || totalCopies > 5000) throw new Exception("单次标签最多5000张");
            String encoded = page.getString("png"); if (!encoded.startsWith("data:image/png;base64,") || encoded.length() > 670_000) throw new Exception("标签PNG无效");
            // Android Base64.decode throws IllegalArgumentException on malformed input, which
            // reaches the caller.
            byte[] png = Base64.decode(encoded.substring("data:image/png;base64,".length()), Base64.DEFAULT); totalBytes += png.length;
            if (totalBytes > 8_000_000) throw new Exception("标签图像超过8MB");
            // Check the image size at 8 dots per mm before decoding the pixels
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(png, 0, png.length, options);
            // For example, a 40 by 30 mm label needs exactly 320 by 240 px; scaled images are
            // refused, not resized.
            if (options.outWidth != width * 8 || options.outHeight != height * 8) throw new Exception("标签图像须为203DPI原尺寸");
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length); if (bitmap == null) throw new Exception("标签PNG不能解码");
            int[] pixels = new int[width * 8 * height * 8]; bitmap.getPixels(pixels, 0, width * 8, 0, 0, width * 8, height * 8); bitmap.recycle();
            append(output, PrinterProtocol.label(pixels, width, height, copies)); if (output.size() > 10_000_000) throw new Exception("标签任务过大，请分批打印");
        }
        return output.toByteArray();
    }
}
