// Small replacement for the RateThisApp library (com.kobakei.ratethisapp, not available): counts
// launches from the install date in SharedPreferences and asks the user to rate the app in the
// store once enough days and launches have passed; "No thanks" and "Rate now" stop the asking,
// "Later" starts the count again.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class RateThisApp {

    private static final String TAG = "RateThisApp";

    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    /**
     * The dialog is due once the app was installed this many days ago and launched this often.
     */
    private static final int INSTALL_DAYS = 7;
    /**
     * Both thresholds are fixed here, while the library lets an app set its own through a Config
     * passed to its init call.
     */
    private static final int LAUNCH_TIMES = 10;

    private static Callback callback;

    /**
     * Told which answer the user gave.
     */
    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }

    private RateThisApp() {
    }

    public static void setCallback(Callback callback) {
        RateThisApp.callback = callback;
    }

    /**
     * Counts one launch; the first call also records the install date.
     */
    public static void onCreate(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, preferences.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    /**
     * Shows the dialog when it is due; returns whether it was shown.
     */
    public static boolean showRateDialogIfNeeded(Context context) {
        if (shouldShowRateDialog(context)) {
            showRateDialog(context);
            return true;
        }
        return false;
    }

    private static boolean shouldShowRateDialog(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        if (preferences.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        final long installDate = preferences.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        final long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - installDate);
        return days >= INSTALL_DAYS && preferences.getInt(KEY_LAUNCH_TIMES, 0) >= LAUNCH_TIMES;
    }

    /**
     * Shows the dialog now, whether due or not. The context must be an activity.
     */
    public static void showRateDialog(final Context context) {
        // The title, message and button labels are fixed English text, whereas the library reads
        // them from its string resources.
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it? "
                        + "Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onYesClicked();
                        }
                        openStorePage(context);
                        setOptOut(context);
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onNoClicked();
                        }
                        setOptOut(context);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onCancelClicked();
                        }
                        restartCount(context);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onCancelClicked();
                        }
                        restartCount(context);
                    }
                })
                .show();
    }

    private static void openStorePage(Context context) {
        final String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                Log.w(TAG, "No app can open the store page", e2);
            }
        }
    }

    private static void setOptOut(Context context) {
        getPreferences(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static void restartCount(Context context) {
        getPreferences(context).edit()
                .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                .putInt(KEY_LAUNCH_TIMES, 0)
                .apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
