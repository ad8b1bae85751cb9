/*
 * Bitmap helpers: decoding a file, a box blur built from the raw ARGB pixel array, and drawing a
 * string into a bitmap sized to fit it.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtil {

    /**
     * Null when the file can't be decoded.
     */
    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A new bitmap in which each pixel is the mean of the pixels within radius of it (box blur).
     */
    public static Bitmap blur(Bitmap src, int radius) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the borders and n counts only pixels inside it, so a
                // corner pixel with radius 1 averages 4 pixels instead of 9. Radius must be zero
                // or more, since a negative one leaves n at 0 and the division throws
                // ArithmeticException.
                for (int py = Math.max(0, y - radius); py <= Math.min(h - 1, y + radius); py++) {
                    for (int px = Math.max(0, x - radius); px <= Math.min(w - 1, x + radius); px++) {
                        int c = in[py * w + px];
                        // The unsigned shift keeps alpha within 0 to 255, even though colours with
                        // high alpha are negative ints.
                        a += c >>> 24;
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                // Integer division truncates each channel, so a mean of 127.9 becomes 127.
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * A bitmap just big enough for the text, drawn in the given typeface, size and colour.
     */
    public static Bitmap createTextBitmap(Context context, String text, Typeface typeface, int textSizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSizePx);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Both sizes are at least 1 because Bitmap.createBitmap rejects a zero width or height,
        // which an empty string would give.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, metrics.descent - metrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // ascent is negative, so placing the baseline at -ascent puts the tallest glyph tops at
        // row 0 and lets descenders end at the bottom row.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
