// Stand-in for com.github.johnpersano.supertoasts.library.Style (the SuperToasts library is not
// available): the look and timing of a toast, changed through the toast's setters.
package com.github.johnpersano.supertoasts.library;

import android.graphics.Color;

public class Style {

    /** Toast types. */
    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_BUTTON = 2;

    /** Frames: a rounded box above the bottom edge, or a full-width bar on the bottom edge. */
    public static final int FRAME_STANDARD = 1;
    public static final int FRAME_KITKAT = 2;
    public static final int FRAME_LOLLIPOP = 3;

    /** Show and hide animations. */
    public static final int ANIMATIONS_FADE = 1;
    public static final int ANIMATIONS_FLY = 2;
    public static final int ANIMATIONS_SCALE = 3;
    public static final int ANIMATIONS_POP = 4;

    /** Milliseconds a toast stays when no duration is set. */
    public static final int DURATION_MEDIUM = 2750;

    public int type = TYPE_STANDARD;
    public int color = Color.DKGRAY;
    public int duration = DURATION_MEDIUM;
    public int frame = FRAME_STANDARD;
    public int animations = ANIMATIONS_FADE;
    public String message;
    public String buttonText;
    public int buttonIconResource;
}
