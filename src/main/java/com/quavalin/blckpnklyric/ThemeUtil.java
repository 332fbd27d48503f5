/*
 * Resolves theme attributes to style ids and colours, wraps a context in a given theme and derives
 * a dimmed variant of a colour.
 */
package com.quavalin.blckpnklyric;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes: the toolbar theme and the colours drawn on it.
 */
final class ThemeUtil {

    /** The style an attribute names, or 0 when the theme lacks it. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to their final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of text and icons in a themed context. */
    static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The primary colour at half opacity, for indicators that are off. */
    static int getSecondaryColor(Context themed, int primaryColor) {
        // Keeps the RGB bits and forces the alpha to 0x80; & binds before |, so 0xFF212121 becomes
        // 0x80212121.
        return primaryColor & 0x00FFFFFF | 0x80000000;
    }

    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // A missing attribute yields -1, which is opaque white. recycle must follow, so the array
        // goes back to the pool.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
