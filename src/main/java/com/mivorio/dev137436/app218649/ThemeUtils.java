package com.mivorio.dev137436.app218649;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Toolbar tint of the episode screens: the style that R.attr.toolbar_theme names in the
 * activity's theme, and the primary text colour of that style.
 */
public final class ThemeUtils {
    private ThemeUtils() {}

    /** Resource id the theme attribute points at, 0 if none. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    public static int getPrimaryTextColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, 0xDFFFFFFF);
        } finally {
            a.recycle();
        }
    }
}
