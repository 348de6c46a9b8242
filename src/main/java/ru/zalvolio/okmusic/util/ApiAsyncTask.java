/*
 * Runs one Async.Action off the main thread and then routes the outcome to one of its callbacks on
 * the main thread. doInBackground stores either the response or the caught exception in a
 * ResponseWrapper, and onPostExecute reads that wrapper to choose the callback.
 */
package ru.zalvolio.okmusic.util;

import android.os.AsyncTask;

import java.io.IOException;

import ru.zalvolio.okmusic.api.NotLoggedInException;
import ru.zalvolio.okmusic.dto.Response;

public class ApiAsyncTask<R extends Response> extends AsyncTask<Void, Void, ResponseWrapper<R>>
{
	@Override
	protected ResponseWrapper<R> doInBackground(Void... voids)
	{
		ResponseWrapper<R> result = new ResponseWrapper<>();
		try
		{
			result.response = action.doAction();
		}
		catch (IOException e)
		{
			result.exception = e;
		}
		catch (NotLoggedInException e)
		{
			result.exception = e;
		}
		return result;
	}

	@Override
	protected void onPostExecute(ResponseWrapper<R> result)
	{
		// A null response or one whose hasError is true counts as failure. A server error
		// therefore reaches onFail with the response and a null exception, while a thrown
		// IOException reaches onFail with a null response.
		if (result.response == null || result.response.hasError())
		{
			if (result.exception instanceof NotLoggedInException)
			{
				action.onNotLoggedIn();
			}
			else
			{
				action.onFail(result.response, result.exception);
			}
		}
		else
		{
			action.onSuccess(result.response);
		}
	}


	public ApiAsyncTask(Async.Action<R> action)
	{
		this.action = action;
	}
	private final Async.Action<R> action;
}
