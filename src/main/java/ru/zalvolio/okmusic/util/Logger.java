/*
 * Thin wrapper over android.util.Log. Because ENABLED is a compile-time false, every method does
 * nothing, printStackTrace included.
 */
package ru.zalvolio.okmusic.util;

import android.util.Log;

public class Logger
{
	private static final String LOG_TAG = "OkMusicPlayer";
	private static final boolean ENABLED = false;

	/**
	 * The one-argument forms log under the fixed LOG_TAG.
	 */
	public static void v(String msg)
	{
		v(LOG_TAG, msg);
	}

	public static void d(String msg)
	{
		d(LOG_TAG, msg);
	}

	public static void i(String msg)
	{
		i(LOG_TAG, msg);
	}

	public static void w(String msg)
	{
		w(LOG_TAG, msg);
	}

	public static void e(String msg)
	{
		e(LOG_TAG, msg);
	}

	public static void v(String tag, String msg)
	{
		if (ENABLED)
		{
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg)
	{
		if (ENABLED)
		{
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg)
	{
		if (ENABLED)
		{
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg)
	{
		if (ENABLED)
		{
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg)
	{
		if (ENABLED)
		{
			Log.e(tag, msg);
		}
	}

	public static void printStackTrace(Exception e)
	{
		if (ENABLED)
		{
			e.printStackTrace();
		}
	}
}
