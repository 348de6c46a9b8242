package ru.zalvolio.okmusic.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.R;

/**
 * Opened from the download notifications. Asks whether to cancel all downloads; confirming sends
 * BROADCAST_CANCEL_DOWNLOADS to CoordinatorService's local receiver. Either way the activity
 * finishes when the dialog goes away.
 */
public class DownloadCancelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.downloads));
        builder.setMessage(getString(R.string.popup_cancel_downloads_message));
        builder.setPositiveButton(getString(R.string.popup_download_all_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(new Intent(AppConstants.BROADCAST_CANCEL_DOWNLOADS));
                    }
                });
        builder.setNegativeButton(getString(R.string.popup_download_all_no), null);
        // Back, a tap outside and both buttons all end here.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.create().show();
    }
}
