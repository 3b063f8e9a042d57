/*
 * Helpers for packed ARGB ints: reading a color resource across API levels, blending two colors
 * per channel, and subtracting or adding RGB channels with clamping.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Build;

public class ColorUtilities {
    /**
     * Below API 23 the theme-less getColor is used; from API 23 on, the themed overload is called
     * with a null theme.
     */
    @SuppressWarnings("deprecation")
    public static int getColorFromResource(Context context, int id) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? context.getResources().getColor(id) : context.getResources().getColor(id, null);
    }

    /**
     * Clamps proportion to 0..1, then mixes each channel as from*(1-p)+to*p, truncating toward
     * zero. From 0xFF000000 to 0xFFFFFFFF at p 0.5 gives alpha 255 and 127 for red, green and blue
     * (127.5 truncated), so 0xFF7F7F7F.
     */
    public static int blend(int from, int to, float proportion) {
        proportion = Math.max(0f, Math.min(proportion, 1f));
        return (((int) (((from >> 24) & 0xFF) * (1f - proportion) + ((to >> 24) & 0xFF) * proportion)) << 24) |
               (((int) (((from & 0xFF0000) >> 16) * (1f - proportion) + ((to & 0xFF0000) >> 16) * proportion)) << 16) |
               (((int) (((from & 0xFF00) >> 8) * (1f - proportion) + ((to & 0xFF00) >> 8) * proportion)) << 8) |
               ((int) (((from & 0xFF) * (1f - proportion) + ((to & 0xFF) >> 0) * proportion)) << 0);
    }

    // The alpha channel of the source color is kept unchanged
    public static int decrease(int from, int to) {
        // Subtracts each RGB channel, stopping at 0: 0x80FF8040 minus 0x00404040 gives 0x80BF4000.
        return (((from >> 24) & 0xFF) << 24) |
               (Math.max(0, ((from >> 16) & 0xFF) - ((to >> 16) & 0xFF)) << 16) |
               (Math.max(0, ((from >> 8) & 0xFF) - ((to >> 8) & 0xFF)) << 8) |
               (Math.max(0, ((from >> 0) & 0xFF) - ((to >> 0) & 0xFF)) << 0);
    }

    // The alpha channel of the source color is kept unchanged
    public static int increase(int from, int to) {
        // Adds each RGB channel, capping at 0xFF: 0x80FF8040 plus 0x00404040 gives 0x80FFC080.
        return (((from >> 24) & 0xFF) << 24) |
               (Math.min(0xFF, ((from >> 16) & 0xFF) + ((to >> 16) & 0xFF)) << 16) |
               (Math.min(0xFF, ((from >> 8) & 0xFF) + ((to >> 8) & 0xFF)) << 8) |
               (Math.min(0xFF, ((from >> 0) & 0xFF) + ((to >> 0) & 0xFF)) << 0);
    }
}
