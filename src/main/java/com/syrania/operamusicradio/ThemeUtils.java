package com.syrania.operamusicradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the player controls, taken from the toolbar's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Returns the resource id the theme attribute points at (such as a style), or 0.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Returns the background (primary) colour of the toolbar themed with the style.
     */
    public static int getTheme(Context context, int themeResId) {
        TypedArray attributes = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int color = attributes.getColor(0, Color.DKGRAY);
        attributes.recycle();
        return color;
    }

    /**
     * Returns white or dark text, whichever reads better on the background.
     */
    public static int getTextColor(int background) {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.6 ? 0xDE000000 : Color.WHITE;
    }

    /**
     * Returns the icon colour mixed a third of the way towards the background, for a softer tint.
     */
    public static int getAccentColor(int background, int iconColor) {
        return Color.rgb(mix(Color.red(iconColor), Color.red(background)), mix(Color.green(iconColor), Color.green(background)),
                mix(Color.blue(iconColor), Color.blue(background)));
    }

    private static int mix(int from, int to) {
        return from + (to - from) / 3;
    }
}
