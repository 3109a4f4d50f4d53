package com.albetro.RingtoneMobileLegendManiac;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours from the activity theme and from the toolbar's theme (its palette), for the music
 * controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute names, 0 if it names none. */
    public static int getColorFromAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource (e.g. a style) a theme attribute refers to, 0 if none. */
    public static int getResourceFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The activity theme with the style paletteRes laid over it, as a view themed so sees it. */
    public static Resources.Theme getPalette(Context context, int paletteRes) {
        Resources.Theme palette = context.getResources().newTheme();
        palette.setTo(context.getTheme());
        palette.applyStyle(paletteRes, true);
        return palette;
    }

    /** The palette's primary text colour, the colour of active controls. */
    public static int getForegroundColor(Resources.Theme palette) {
        return paletteColor(palette, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The palette's secondary text colour for inactive controls; without one, color at half its
     * opacity.
     */
    public static int getMutedColor(Resources.Theme palette, int color) {
        int halfAlpha = (Color.alpha(color) / 2) << 24;
        return paletteColor(palette, android.R.attr.textColorSecondary, (color & 0x00ffffff) | halfAlpha);
    }

    private static int paletteColor(Resources.Theme palette, int attr, int fallback) {
        TypedArray a = palette.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
