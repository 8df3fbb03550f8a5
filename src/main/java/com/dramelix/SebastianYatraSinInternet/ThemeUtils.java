package com.dramelix.SebastianYatraSinInternet;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points to, or 0 when the theme lacks it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // The default of 0 here is what signals a missing attribute.
        int resourceId = a.getResourceId(0, 0);
        // TypedArrays are pooled, so each must be recycled after its last read and not touched
        // again.
        a.recycle();
        return resourceId;
    }

    /**
     * A new theme: the context's theme with the style applied on top.
     */
    public static Resources.Theme resolveTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // The context's theme is copied, so applyStyle below leaves the context's own theme
        // unchanged.
        theme.setTo(context.getTheme());
        // With force set to true, the style's values replace attributes the copied theme already
        // sets.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    public static int getPrimaryTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The color an attribute of the context's theme gives, or -1 when the theme lacks it.
     */
    public static int resolveColor(Context context, int attr) {
        // The -1 fallback has the same bits as opaque white, so a theme that gives white cannot be
        // told from a missing attribute.
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
