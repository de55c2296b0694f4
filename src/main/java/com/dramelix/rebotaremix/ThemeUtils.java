package com.dramelix.rebotaremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

public class ThemeUtils {
    /**
     * The resource id the theme's attr names, 0 if none.
     */
    static int getThemeResId(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attr });
        int id = a.getResourceId(0, 0);

        a.recycle();
        return id;
    }

    static Context wrapTheme(Context c, int themeResId) {
        return new ContextThemeWrapper(c, themeResId);
    }

    /**
     * colorPrimary of a themed context.
     */
    static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, R.attr.colorPrimary);
    }

    /**
     * textColorSecondary of a themed context, else activeColor at half its alpha.
     */
    static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, (activeColor & 0x00ffffff) | ((activeColor >>> 25) << 24));

        a.recycle();
        return color;
    }

    /**
     * Colour of a theme attr, 0 if none.
     */
    static int getAttrColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);

        a.recycle();
        return color;
    }
}
