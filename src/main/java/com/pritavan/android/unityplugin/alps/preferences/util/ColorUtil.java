/*
 * Static helpers that build, blend, invert, quantize and look up packed 0xAARRGGBB color ints.
 * Each method stands alone and shares no state, working through bit shifts or the
 * android.graphics.Color channel accessors.
 */
package com.pritavan.android.unityplugin.alps.preferences.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public class ColorUtil {
    // Return a random opaque RGB color
    public static int getRandomColor() {
        // Each channel is Math.random() times 0xff, truncated, so it ranges from 0 to 254 and
        // never reaches 255.
        return Color.argb(0xff, (int) (Math.random() * 0xff), (int) (Math.random() * 0xff), (int) (Math.random() * 0xff));
    }

    // Returns the mix of two colors by a percentage value [0.0 to 1.0]
    public static int mix(int color1, int color2, float percent) {
        // percent weights color1 and the remainder weights color2; for example, percent 0.25 with
        // red channels 200 and 100 gives 200*0.25 + 100*0.75 = 125.
        float inversePercent = 1f - percent;
        int r = (int) (((color1 >> 16) & 0xFF) * percent + ((color2 >> 16) & 0xFF) * inversePercent);
        int g = (int) (((color1 >> 8) & 0xFF) * percent + ((color2 >> 8) & 0xFF) * inversePercent);
        int b = (int) (((color1) & 0xFF) * percent + ((color2) & 0xFF) * inversePercent);
        int a = (int) (((color1 >> 24) & 0xFF) * percent + ((color2 >> 24) & 0xFF) * inversePercent);
        // Each channel is masked to 8 bits before being shifted into its byte of the packed
        // result.
        return ((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }

    // Returns the inverse color
    public static int getInverseColor(int color) {
        // Alpha is inverted along with RGB, so an opaque input comes back fully transparent.
        return Color.argb(0xff - Color.alpha(color), 0xff - Color.red(color), 0xff - Color.green(color), 0xff - Color.blue(color));
    }

    // Returns a translucent shadow color contrasting with the provided color
    public static int getShadowColor(int color) {
        int luminance = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
        // The plain average of the three channels is compared with 0x5f (95): brighter colors get
        // a translucent black shadow and darker ones a translucent white one, both at alpha 0x8f.
        return (luminance > 0x5f) ? 0x8f000000 : 0x8fffffff;
    }

    public static int getThemeColor(Context context, int id) {
        TypedValue typedValue = new TypedValue();
        final TypedArray arr = context.obtainStyledAttributes(typedValue.data, new int[] {id});
        // If the attribute does not resolve to a color, the fallback is 0 (transparent); the array
        // is recycled before returning.
        int foreground = arr.getColor(0, 0);
        arr.recycle();
        return foreground;
    }

    /**
     * The RGB bits of color are kept and its old alpha is dropped; alpha is expected to be in 0 to
     * 255.
     */
    public static int getColorWithAlpha(int color, int alpha) {
        // Shift alpha and preserve RGB
        return (alpha << 24) | (0x00ffffff & color);
    }

    public static int getQuantizedColor(int color) {
        // Each channel is rounded down to a multiple of 15, e.g. 200 becomes 195 while 255 stays
        // 255.
        return Color.argb((Color.alpha(color) / 15) * 15, (Color.red(color) / 15) * 15,
                (Color.green(color) / 15) * 15, (Color.blue(color) / 15) * 15);
    }

}
