/*
 * Sends analytics events to Firebase. Each public method chooses an event name from the constants
 * and passes its argument to one of two baseEvent overloads. The overloads store that argument
 * under FirebaseAnalytics.Param.ITEM_NAME, as a string or as an int, and log the event. Callers
 * need only a Context, and no setup order is required, because the FirebaseAnalytics instance is
 * fetched on every call.
 */
package ru.zalvolio.okmusic.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper
{
	private static final String SIDE_MENU_SELECTED = "side_menu_selected";
	private static final String APP_OPENED = "app_opened";
	private static final String RATE_US_POPUP = "rate_us_popup_showed";
	private static final String BUY_PREMIUM_POPUP = "buy_premium_popup_showed";
	private static final String SONGS_FRAGMENT_TOOLBAR = "songs_fragment_toolbar";
	private static final String DOWNLOAD_SONGS_FRAGMENT_TOOLBAR = "downloaded_fragment_toolbar";
	private static final String SLIDING_PANEL = "sliding_panel";
	private static final String PLAYLIST = "playlist";
	private static final String GAME = "game";
	private static final String SONG_CONTEXT_MENU = "song_context_menu";

	public static void sideMenuSelected(Context context, String screen)
	{
		baseEvent(context, SIDE_MENU_SELECTED, screen);
	}

	public static void openApp(Context context, int number)
	{
		// The only int-valued event, so it goes through the int overload of baseEvent.
		baseEvent(context, APP_OPENED, number);
	}

	public static void rateUs(Context context, String action)
	{
		baseEvent(context, RATE_US_POPUP, action);
	}

	public static void buyPremiumPopup(Context context, String action)
	{
		baseEvent(context, BUY_PREMIUM_POPUP, action);
	}

	public static void songsFragmentToolbar(Context context, boolean allSongs, String action)
	{
		// One method serves two screens; allSongs picks the event name, and the action string is
		// shared.
		baseEvent(context, allSongs ? SONGS_FRAGMENT_TOOLBAR : DOWNLOAD_SONGS_FRAGMENT_TOOLBAR, action);
	}

	public static void slidingPanel(Context context, boolean expanded)
	{
		// The boolean becomes the string "expanded" or "collapsed", under the same event name that
		// slidingPanelEvent uses.
		baseEvent(context, SLIDING_PANEL, expanded ? "expanded" : "collapsed");
	}

	public static void slidingPanelEvent(Context context, String event)
	{
		baseEvent(context, SLIDING_PANEL, event);
	}

	public static void playlist(Context context, String action)
	{
		baseEvent(context, PLAYLIST, action);
	}

	public static void game(Context context, String action)
	{
		baseEvent(context, GAME, action);
	}

	public static void songContextMenu(Context context, String action)
	{
		baseEvent(context, SONG_CONTEXT_MENU, action);
	}

	private static void baseEvent(Context context, String event, String action)
	{
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

		Bundle bundle = new Bundle();
		// Every event carries exactly one parameter, the action, under the ITEM_NAME key.
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action);

		firebaseAnalytics.logEvent(event, bundle);
	}

	private static void baseEvent(Context context, String event, int action)
	{
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

		Bundle bundle = new Bundle();
		bundle.putInt(FirebaseAnalytics.Param.ITEM_NAME, action);

		firebaseAnalytics.logEvent(event, bundle);
	}
}
