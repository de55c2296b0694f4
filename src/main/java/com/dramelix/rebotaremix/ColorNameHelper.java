/*
 * Looks up colour values for display: the theme accent through ThemeUtils, and the name of the
 * nearest of sixteen fixed colours. COLORS and NAMES are parallel arrays, so an entry must go at
 * the same index in both.
 */
package com.dramelix.rebotaremix;

import android.content.Context;

public class ColorNameHelper {
    /**
     * The 16 basic HTML colours, RGB beside their English names.
     */
    private static final int[] COLORS = {
        0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000, 0xff0000, 0x800080, 0xff00ff,
        0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff
    };
    private static final String[] NAMES = {
        "Black", "Silver", "Gray", "White", "Maroon", "Red", "Purple", "Fuchsia",
        "Green", "Lime", "Olive", "Yellow", "Navy", "Blue", "Teal", "Aqua"
    };

    /**
     * The theme's colorAccent.
     */
    static int getAccentColor(Context c) {
        return ThemeUtils.getAttrColor(c, R.attr.colorAccent);
    }

    /**
     * English name of the basic HTML colour nearest to color (alpha ignored).
     */
    static String getColorName(Context c, int color) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;

        for(int i = 0; i < COLORS.length; i++) {
            // Squared distance over the RGB bytes; e.g. 0xff7f00 is 16129 from Red, 16384 from
            // Yellow and 32258 from Maroon, so it is named Red.
            long dr = ((color >> 16) & 0xff) - ((COLORS[i] >> 16) & 0xff);
            long dg = ((color >> 8) & 0xff) - ((COLORS[i] >> 8) & 0xff);
            long db = (color & 0xff) - (COLORS[i] & 0xff);
            long distance = dr * dr + dg * dg + db * db;

            // Strict less-than keeps the earlier entry on a tie.
            if(distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return NAMES[best];
    }
}
