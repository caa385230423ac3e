package com.galravik.unitedkingdomradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Resolves the toolbar theme a station's controls take their colours from. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, 0 if the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's accent colour, or the fallback if it has none. */
    public static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
