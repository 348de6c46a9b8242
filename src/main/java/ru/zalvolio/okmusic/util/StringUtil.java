/*
 * Joins the elements of a collection into one string with a divider between them.
 */
package ru.zalvolio.okmusic.util;

import java.util.Collection;

public class StringUtil
{
	private StringUtil()
	{
	}

	public static <T> String join(Collection<T> col, String divider)
	{
		StringBuilder res = new StringBuilder();

		boolean first = true;
		for (T t : col)
		{
			if (first)
			{
				first = false;
				// No divider goes before the first element. For example, [a, b, c] with ", " gives
				// "a, b, c", and a null element appears as "null".
				res.append(t);
				continue;
			}
			res.append(divider).append(t);
		}

		return res.toString();
	}
}
