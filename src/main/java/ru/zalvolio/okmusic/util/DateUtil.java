/*
 * Returns the current time in epoch milliseconds, which are the same in every time zone.
 */
package ru.zalvolio.okmusic.util;

public final class DateUtil
{
	private DateUtil()
	{
	}

	public static long getCurrentUtcTimeMillis()
	{
		return System.currentTimeMillis();
	}
}
