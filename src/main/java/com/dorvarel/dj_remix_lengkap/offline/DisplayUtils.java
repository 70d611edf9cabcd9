/*
 * Gathers static helpers that read values from a Context's theme and resources. Attribute lookups
 * return 0 when the theme gives no value. The toolbar helpers wrap a context in a theme and derive
 * an active and a dimmed text color from it. Two resource reads supply the grid setup.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme and display helpers: attributes of the current theme, the toolbar theme's colors and the
 * grid settings that ColumnGridLayoutManager reads.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The resource id that a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference stays a reference and its resource id sits in data;
        // a literal value such as an inline color gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The color of a theme attribute, or 0 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            // 0 is the default, so a theme color that is fully transparent black cannot be told
            // apart from a missing one.
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text color of the given (toolbar) theme.
     */
    public static int getTextColor(Context themedContext) {
        return getAttrColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The active color dimmed by the theme's disabled alpha.
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedValue value = new TypedValue();
        // resolveRefs is true here, so a disabledAlpha given through a reference still resolves to
        // its float.
        if (!themedContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            return activeColor;
        }
        // For example, opaque black 0xFF000000 with a disabledAlpha of 0.5 gives alpha
        // round(127.5) = 128, so the result is 0x80000000. The RGB bits are kept unchanged.
        int alpha = Math.round(Color.alpha(activeColor) * value.getFloat());
        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }

    public static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adjust_grid_columns);
    }

    /**
     * The width in pixels that a layout's base span count is meant for.
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getInteger(R.integer.grid_reference_width);
    }
}
