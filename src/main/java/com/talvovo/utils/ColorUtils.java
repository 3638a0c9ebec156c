package com.talvovo.utils;

import android.content.res.ColorStateList;

public class ColorUtils {
    /**
     * The first matching state wins, so disabled comes before pressed and checked.
     */
    public static ColorStateList getColorStateList(int color1, int color2, int color3, int color4) {
        return new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_checked },
                new int[] {}
        }, new int[] { color3, color2, color4, color1 });
    }
}
