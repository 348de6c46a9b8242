package ru.zalvolio.okmusic.util;

import android.content.Context;
import android.content.Intent;

import ru.zalvolio.okmusic.activities.LoginActivity;

public class AuthUtil
{
	private AuthUtil()
	{
	}

	public static Intent getLoginIntent(Context context, boolean shouldBeShownOnlyOnce)
	{
		Intent intent = new Intent(context, LoginActivity.class);
		// The flag travels under this key, so LoginActivity has to read the same string.
		intent.putExtra("EXTRA_KEY_START_AUTH_ACTIVITY", shouldBeShownOnlyOnce);
		return intent;
	}
}
