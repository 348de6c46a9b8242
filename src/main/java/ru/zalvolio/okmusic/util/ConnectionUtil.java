package ru.zalvolio.okmusic.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtil
{
	private ConnectionUtil()
	{
	}

	/**
	 * True when the active network is connected; false with no active network at all.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
