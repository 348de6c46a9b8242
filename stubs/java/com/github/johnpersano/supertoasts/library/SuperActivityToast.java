// Stand-in for com.github.johnpersano.supertoasts.library.SuperActivityToast (the SuperToasts
// library is not available): a toast shown inside an activity's content view, with an optional
// button whose listener gets the token given with it.
package com.github.johnpersano.supertoasts.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SuperActivityToast extends SuperToast {

    private String buttonTag;
    private Parcelable buttonToken;
    private OnButtonClickListener buttonListener;

    /**
     * Told when the toast's button is clicked.
     */
    public interface OnButtonClickListener {
        void onClick(View view, Parcelable token);
    }

    private SuperActivityToast(Context context, Style style, int type) {
        super(context, style, type);
    }

    /**
     * A toast for the activity given as context; type is Style.TYPE_STANDARD or
     * Style.TYPE_BUTTON.
     */
    public static SuperActivityToast create(Context context, Style style, int type) {
        return new SuperActivityToast(context, style, type);
    }

    public SuperActivityToast setButtonText(String text) {
        style.buttonText = text;
        return this;
    }

    public SuperActivityToast setButtonIconResource(int iconResource) {
        style.buttonIconResource = iconResource;
        return this;
    }

    /**
     * The tag names the button view; the token is handed back to the listener.
     */
    public SuperActivityToast setOnButtonClickListener(String tag, Parcelable token,
                                                       OnButtonClickListener listener) {
        this.buttonTag = tag;
        this.buttonToken = token;
        this.buttonListener = listener;
        return this;
    }

    @Override
    protected ViewGroup getContainer() {
        // A context that is not an Activity gives no container here, so show quietly does nothing,
        // unlike the library, whose SuperActivityToast throws IllegalArgumentException for such a
        // context.
        if (!(context instanceof Activity)) {
            return null;
        }
        final Activity activity = (Activity) context;
        if (activity.isFinishing()) {
            return null;
        }
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    @Override
    protected LinearLayout createView() {
        final LinearLayout layout = super.createView();
        if (style.type == Style.TYPE_BUTTON) {
            final TextView button = new TextView(context);
            button.setTag(buttonTag);
            button.setText(style.buttonText);
            button.setTextColor(Color.WHITE);
            button.setAllCaps(true);
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setPadding(dp(8), dp(4), dp(8), dp(4));
            button.setCompoundDrawablePadding(dp(4));
            if (style.buttonIconResource != 0) {
                button.setCompoundDrawablesWithIntrinsicBounds(style.buttonIconResource, 0, 0, 0);
            }
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (buttonListener != null) {
                        buttonListener.onClick(view, buttonToken);
                    }
                }
            });
            layout.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return layout;
    }
}
