/*
 * Translates hardware media-button key events into the app's own play, next and previous
 * broadcasts. Only key releases are handled, so one press produces one broadcast rather than one
 * each for down and up; other key codes send nothing.
 */
package ru.zalvolio.okmusic.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import ru.zalvolio.okmusic.AppConstants;

public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        Intent keyIntent = null;
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {

            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    keyIntent = AppConstants.PLAY_INTENT;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    keyIntent = AppConstants.PLAY_INTENT;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    keyIntent = AppConstants.NEXT_INTENT;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    keyIntent = AppConstants.PREV_INTENT;
                    break;
                // Pause, like play and play/pause, sends PLAY_INTENT, so all three keys lead to
                // the same broadcast.
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    keyIntent = AppConstants.PLAY_INTENT;
                    break;
            }

            if (keyIntent != null) context.sendBroadcast(keyIntent);


        }
    }

}
