// Stand-in for com.github.johnpersano.supertoasts.library.utils.PaletteUtils (the SuperToasts
// library is not available): colour helpers for toasts.
package com.github.johnpersano.supertoasts.library.utils;

import android.graphics.Color;

public class PaletteUtils {

    private PaletteUtils() {
    }

    /**
     * The fully opaque colour of a hex string such as "FF9800".
     */
    public static int getSolidColor(String hex) {
        return Color.parseColor("#" + hex) | 0xFF000000;
    }
}
