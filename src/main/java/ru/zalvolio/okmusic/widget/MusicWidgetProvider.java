/*
 * Draws the home-screen music widget and wires its play, next and previous buttons to
 * CoordinatorService. The system calls onUpdate, which first shows an empty "nothing playing"
 * state and then broadcasts a refresh request carrying the widget ids; updateWidgets, given the
 * service and an optional cover, reads the current track and play state from the service's binder
 * and redraws. Both paths build a full RemoteViews, attach the button intents and push it through
 * pushUpdate.
 */
package ru.zalvolio.okmusic.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.R;
import ru.zalvolio.okmusic.greendao.TrackDb;
import ru.zalvolio.okmusic.services.coordinator.CoordinatorService;

public class MusicWidgetProvider extends AppWidgetProvider {

    /**
     * Single shared provider handed out by getInstance, separate from the instances the system
     * creates to deliver onUpdate.
     */
    private static MusicWidgetProvider instance;

    public static synchronized MusicWidgetProvider getInstance() {
        if (instance == null) instance = new MusicWidgetProvider();
        return instance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        initWidget(context, appWidgetIds);

        Intent intent = new Intent(AppConstants.ACTION_REFRESH_WIDGET);
        intent.putExtra(AppConstants.EXTRA_KEY_WIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    private void initWidget(Context context, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // The title is hidden and the artist line is reused for the placeholder text.
        remoteViews.setViewVisibility(R.id.notification_title, View.INVISIBLE);
        remoteViews.setTextViewText(R.id.notification_artist, context.getString(R.string.nothing_playing));
        remoteViews.setImageViewResource(R.id.notification_cover, R.drawable.ic_empty_state);

        setupButtons(context, remoteViews, false);
        pushUpdate(context, appWidgetIds, remoteViews);
    }

    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews remoteViews) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Null ids mean every widget of this provider is updated through its component name.
        if (appWidgetIds != null) {
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        } else {
            appWidgetManager.updateAppWidget(new ComponentName(context, this.getClass()), remoteViews);
        }
    }

    private void setupButtons(Context context, RemoteViews remoteViews, boolean isPlaying) {
        // All three use request code 0 but differ in action, so Android keeps them as separate
        // pending intents; with flags 0 an existing matching one is reused.
        remoteViews.setOnClickPendingIntent(R.id.notification_play,
                PendingIntent.getService(context, 0, new Intent(AppConstants.PLAY_INTENT).setClass(context, CoordinatorService.class), 0));
        remoteViews.setOnClickPendingIntent(R.id.notification_next,
                PendingIntent.getService(context, 0, new Intent(AppConstants.NEXT_INTENT).setClass(context, CoordinatorService.class), 0));
        remoteViews.setOnClickPendingIntent(R.id.notification_prev,
                PendingIntent.getService(context, 0, new Intent(AppConstants.PREV_INTENT).setClass(context, CoordinatorService.class), 0));

        // The play button shows a pause icon while playing and a play icon otherwise.
        remoteViews.setImageViewResource(R.id.notification_play, isPlaying ?
                android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    public void updateWidgets(CoordinatorService coordinatorService, int[] appWidgetIds, Bitmap cover) {

        // Calling onBind directly on the service gets its binder without a bindService call, and
        // that binder supplies the current track and play state.
        CoordinatorService.CoordinatorServiceBinder binder = (CoordinatorService.CoordinatorServiceBinder) coordinatorService.onBind(null);
        TrackDb currentTrack = binder.getCurrentTrack();

        if (currentTrack == null) {
            // just empty state
            initWidget(coordinatorService, appWidgetIds);
        } else {
            // track loaded
            RemoteViews remoteViews = new RemoteViews(coordinatorService.getPackageName(), R.layout.widget_layout);
            boolean isPlaying = binder.isPlaying();

            remoteViews.setTextViewText(R.id.notification_title, currentTrack.getName());
            remoteViews.setViewVisibility(R.id.notification_title, View.VISIBLE);

            // A missing artist name hides the artist line instead of showing empty text.
            if (currentTrack.getArtistName() != null) {
                remoteViews.setViewVisibility(R.id.notification_artist, View.VISIBLE);
                remoteViews.setTextViewText(R.id.notification_artist, currentTrack.getArtistName());
            } else {
                remoteViews.setViewVisibility(R.id.notification_artist, View.INVISIBLE);
            }

            if (cover != null) {
                remoteViews.setImageViewBitmap(R.id.notification_cover, cover);
            } else {
                // With no cover, the same placeholder image as the empty state is shown.
                remoteViews.setImageViewResource(R.id.notification_cover, R.drawable.ic_empty_state);
            }

            setupButtons(coordinatorService, remoteViews, isPlaying);
            pushUpdate(coordinatorService, appWidgetIds, remoteViews);
        }
    }
}
