/*
 * Entry point for background API calls. submit wraps an Action or a BulkAction in the matching
 * AsyncTask and starts it. Each interface pairs a doAction that runs in the background with
 * callbacks that run on the main thread. A call gets exactly one of onSuccess, onFail or
 * onNotLoggedIn.
 */
package ru.zalvolio.okmusic.util;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.zalvolio.okmusic.api.NotLoggedInException;
import ru.zalvolio.okmusic.dto.Response;

public class Async
{
	private Async()
	{
	}

	public static <R extends Response> ApiAsyncTask<R> submit(@NotNull Action<R> action)
	{
		final ApiAsyncTask<R> task = new ApiAsyncTask<R>(action);
		// The task starts here, so the caller never calls execute itself. The returned task can be
		// kept, for example to cancel it.
		task.execute();
		return task;
	}

	public static <R extends Response> ApiBulkAsyncTask<R> submit(@NotNull BulkAction<R> action)
	{
		final ApiBulkAsyncTask<R> task = new ApiBulkAsyncTask<R>(action);
		task.execute();
		return task;
	}


	public interface Action<R extends Response>
	{
		/**
		 * Runs on the background thread; only the two declared exception types are caught and
		 * routed to callbacks.
		 */
		R doAction() throws IOException, NotLoggedInException;

		void onSuccess(@NotNull R response);

		/**
		 * Receives the response when the server reported an error, or the exception when the call
		 * threw.
		 */
		void onFail(@Nullable R response, @Nullable Exception e);

		void onNotLoggedIn();
	}

	public interface BulkAction<R extends Response>
	{
		List<R> doAction() throws IOException, NotLoggedInException;

		void onSuccess(@NotNull List<R> response);

		void onFail(@Nullable List<R> response, @Nullable Exception e);

		void onNotLoggedIn();
	}
}
