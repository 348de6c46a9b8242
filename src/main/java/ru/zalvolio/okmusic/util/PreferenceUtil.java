/*
 * Opens the app's own preferences file, named by AppConstants.PREFERENCES_FILE, in private mode.
 */
package ru.zalvolio.okmusic.util;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zalvolio.okmusic.AppConstants;

public class PreferenceUtil
{
	private PreferenceUtil()
	{
	}

	public static SharedPreferences getSharedPreferences(Context context)
	{
		return context.getSharedPreferences(AppConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
	}
}
