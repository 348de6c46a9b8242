/*
 * Runs an Async.BulkAction that returns a list of responses off the main thread, then judges the
 * whole batch on the main thread. The batch succeeds only when the list is present and no element
 * is null or reports an error.
 */
package ru.zalvolio.okmusic.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import ru.zalvolio.okmusic.api.NotLoggedInException;
import ru.zalvolio.okmusic.dto.Response;

public class ApiBulkAsyncTask<R extends Response> extends AsyncTask<Void, Void, ResponseWrapper<List<R>>>
{
	@Override
	protected ResponseWrapper<List<R>> doInBackground(Void... voids)
	{
		ResponseWrapper<List<R>> result = new ResponseWrapper<>();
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
	protected void onPostExecute(ResponseWrapper<List<R>> result)
	{
		boolean hasError = false;
		if (result.response != null)
		{
			// A single bad element fails the whole batch, and onFail still receives the full list,
			// good responses included. An empty list counts as success.
			for (R response : result.response)
			{
				if (response == null || response.hasError())
				{
					hasError = true;
				}
			}
		}
		else
		{
			hasError = true;
			// NotLoggedInException is checked only when no list came back. Once a list exists, the
			// outcome depends on its elements alone.
			if (result.exception instanceof NotLoggedInException)
			{
				action.onNotLoggedIn();
				return;
			}
		}

		if (!hasError)
		{
			action.onSuccess(result.response);
		}
		else
		{
			action.onFail(result.response, result.exception);
		}
	}


	public ApiBulkAsyncTask(Async.BulkAction<R> action)
	{
		this.action = action;
	}
	private final Async.BulkAction<R> action;
}
