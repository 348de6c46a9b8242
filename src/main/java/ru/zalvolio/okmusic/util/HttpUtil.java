/*
 * Helpers for HTTP byte ranges: one adds an open-ended Range request header, the other reads the
 * first byte offset back from a range header.
 */
package ru.zalvolio.okmusic.util;

import java.util.StringTokenizer;

import org.apache.http.client.methods.HttpGet;

import ru.zalvolio.okmusic.AppConstants;

public class HttpUtil
{
	private HttpUtil()
	{
	}

	public static void addRangeHeader(HttpGet method, long from)
	{
		// For example, from = 1024 gives "bytes=1024-", which requests everything from that offset
		// to the end.
		method.addHeader(AppConstants.HTTP_HEADER_RANGE, "bytes=" + from + "-");
	}

	public static long getStartOfRange(String rangeHeader)
	{
		// Splitting on space, dash and slash turns "bytes 100-199/1000" into bytes, 100, 199 and
		// 1000, and the second token, 100, is returned. With fewer than two tokens the method
		// returns -1, and a non-numeric second token throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(rangeHeader, " -/");
		int count = 0;
		while (count < 2 && st.hasMoreTokens())
		{
			String nextToken = st.nextToken();
			if (count == 1)
			{
				return Long.parseLong(nextToken);
			}
			count++;
		}
		return -1;
	}
}
