/*
 * Carries either a result or the exception thrown while computing it, from the background thread
 * to onPostExecute.
 */
package ru.zalvolio.okmusic.util;

class ResponseWrapper<T>
{
	T response;
	Exception exception;

	ResponseWrapper()
	{
	}
}
