/*
 * Builds the Intent that opens LoginActivity.
 */
package ru.zalvolio.okmusic.util;

import android.content.Context;
import android.content.Intent;

import ru.zalvolio.okmusic.AppConstants;
import ru.zalvolio.okmusic.activities.LoginActivity;

public class AuthUtil
{
	private AuthUtil()
	{
	}

	public static Intent getLoginIntent(Context context, boolean mustStartAuthActivity)
	{
		Intent intent = new Intent(context, LoginActivity.class);
		// The flag travels under AppConstants.EXTRA_KEY_START_AUTH_ACTIVITY for LoginActivity to
		// read.
		intent.putExtra(AppConstants.EXTRA_KEY_START_AUTH_ACTIVITY, mustStartAuthActivity);
		return intent;
	}
}
