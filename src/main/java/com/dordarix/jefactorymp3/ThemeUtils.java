package com.dordarix.jefactorymp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the theme gives the attribute, or 0 when it gives none.
     */
    static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource the theme names for the attribute, or 0 when it names none.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour the theme gives its controls' icons, else defaultColor.
     */
    static int getIconColor(Context context, int defaultColor) {
        return getAttrColor(context, R.attr.colorControlNormal, defaultColor);
    }
}
