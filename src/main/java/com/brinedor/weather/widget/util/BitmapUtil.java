/*
 * Small bitmap helpers: decode a file, shrink a bitmap by an integer factor, and draw a string
 * into a bitmap sized tightly to it.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtil {

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int factor) {
        // Integer division on each side: a factor of 2 turns 401 by 201 into 200 by 100, and a
        // factor of 0 throws ArithmeticException.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / factor, bitmap.getHeight() / factor, true);
    }

    // 把文字画到与其大小相同的图片上
    public static Bitmap createTextBitmap(Context context, String text, Typeface typeface, int px, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(px);
        paint.setColor(color);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Each side is at least 1 pixel, because Bitmap.createBitmap rejects a zero size, which an
        // empty string would otherwise give.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, fontMetrics.bottom - fontMetrics.top);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing the baseline at -top puts the highest glyph at the top edge: with top -30 and
        // bottom 8, the bitmap is 38 high and the baseline sits at y 30.
        new Canvas(bitmap).drawText(text, 0, -fontMetrics.top, paint);
        return bitmap;
    }
}
