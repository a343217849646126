/*
 * Supplies the typeface used for drawn text, the platform default.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class FontUtil {

    public static Typeface getDefaultTypeface() {
        return Typeface.DEFAULT;
    }
}
