// Stand-in for com.github.johnpersano.supertoasts.library.SuperToast (the SuperToasts library is
// not available): a small toast view with text and colour that hides itself after its duration.
// Where it is shown is up to the subclass.
package com.github.johnpersano.supertoasts.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class SuperToast {

    private static final int ANIMATION_MILLIS = 250;

    protected final Context context;
    protected final Style style;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private View view;

    protected SuperToast(Context context, Style style, int type) {
        this.context = context;
        this.style = style;
        this.style.type = type;
    }

    public SuperToast setText(String text) {
        style.message = text;
        return this;
    }

    public SuperToast setDuration(int milliseconds) {
        style.duration = milliseconds;
        return this;
    }

    public SuperToast setFrame(int frame) {
        style.frame = frame;
        return this;
    }

    public SuperToast setColor(int color) {
        style.color = color;
        return this;
    }

    public SuperToast setAnimations(int animations) {
        style.animations = animations;
        return this;
    }

    public boolean isShowing() {
        return view != null;
    }

    /**
     * Adds the toast to its container and hides it again after the duration.
     */
    public void show() {
        // Toasts are added at once with no queue in this stub, whereas the library's Toaster
        // queues them so that one shows at a time.
        if (view != null) {
            return;
        }
        final ViewGroup container = getContainer();
        if (container == null) {
            return;
        }
        view = createView();
        container.addView(view, createLayoutParams());
        animateIn(view);
        handler.postDelayed(hideRunnable, style.duration);
    }

    /**
     * Hides the toast at once; does nothing when it is not showing.
     */
    public void dismiss() {
        handler.removeCallbacks(hideRunnable);
        if (view == null) {
            return;
        }
        final View shown = view;
        view = null;
        // The view is removed at once with no exit animation here, unlike the library, which
        // animates the toast out before removing it.
        shown.animate().cancel();
        final ViewGroup parent = (ViewGroup) shown.getParent();
        if (parent != null) {
            parent.removeView(shown);
        }
    }

    /**
     * The view group the toast is added to, or null when there is none.
     */
    protected abstract ViewGroup getContainer();

    /**
     * The row of views inside the toast; subclasses may add to it.
     */
    protected LinearLayout createView() {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(16), dp(8), dp(8), dp(8));
        layout.setMinimumHeight(dp(48));

        final GradientDrawable background = new GradientDrawable();
        background.setColor(style.color);
        if (style.frame == Style.FRAME_STANDARD) {
            background.setCornerRadius(dp(24));
        }
        layout.setBackground(background);

        final TextView textView = new TextView(context);
        textView.setText(style.message);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        layout.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return layout;
    }

    private FrameLayout.LayoutParams createLayoutParams() {
        final FrameLayout.LayoutParams params;
        if (style.frame == Style.FRAME_STANDARD) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.bottomMargin = dp(64);
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        }
        return params;
    }

    private void animateIn(View view) {
        switch (style.animations) {
            case Style.ANIMATIONS_FLY:
                view.setTranslationY(dp(48));
                view.animate().translationY(0f).setDuration(ANIMATION_MILLIS);
                break;
            case Style.ANIMATIONS_SCALE:
            // SCALE and POP share one scale-in here, while the library gives each its own
            // animation.
            case Style.ANIMATIONS_POP:
                view.setScaleX(0.8f);
                view.setScaleY(0.8f);
                view.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_MILLIS);
                break;
            default:
                view.setAlpha(0f);
                view.animate().alpha(1f).setDuration(ANIMATION_MILLIS);
                break;
        }
    }

    protected int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
