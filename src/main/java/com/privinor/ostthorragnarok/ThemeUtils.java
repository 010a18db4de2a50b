package com.privinor.ostthorragnarok;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads resources and colours out of themes.
 */
public class ThemeUtils {

    /**
     * The resource id the attribute points to in the context's theme, 0 when it does not resolve.
     */
    public static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the given theme (or overlay) applied on top.
     */
    public static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    public static int getForegroundColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryColor(Resources.Theme theme, int primary) {
        return getColor(theme, android.R.attr.textColorSecondary, primary);
    }

    public static int getColorFromAttr(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
