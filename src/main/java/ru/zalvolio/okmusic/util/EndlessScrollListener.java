package ru.zalvolio.okmusic.util;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled to within visibleThreshold items of its end.
 * After asking it waits until the list grows before asking again; a list that shrinks (a new
 * search) starts the page count over.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener
{
	private static final int DEFAULT_VISIBLE_THRESHOLD = 5;

	private final int visibleThreshold;

	/**
	 * Number of pages loaded so far.
	 */
	private int currentPage = 0;

	private int previousTotalItemCount = 0;

	/**
	 * True while waiting for the list to grow, either for the first page or after onLoadMore.
	 */
	private boolean loading = true;

	public EndlessScrollListener()
	{
		this(DEFAULT_VISIBLE_THRESHOLD);
	}

	public EndlessScrollListener(int visibleThreshold)
	{
		this.visibleThreshold = visibleThreshold;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (totalItemCount < previousTotalItemCount)
		{
			// The list was replaced: an empty list waits for its first page, a shorter one may
			// ask for its next page at once.
			currentPage = totalItemCount == 0 ? 0 : 1;
			previousTotalItemCount = totalItemCount;
			loading = totalItemCount == 0;
		}
		if (loading && totalItemCount > previousTotalItemCount)
		{
			loading = false;
			previousTotalItemCount = totalItemCount;
			currentPage++;
		}
		if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount)
		{
			loading = true;
			onLoadMore(currentPage + 1, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	/**
	 * Called on the UI thread when more items are wanted.
	 *
	 * @param page            1-based number of the page to load
	 * @param totalItemsCount items in the list now
	 */
	public abstract void onLoadMore(int page, int totalItemsCount);
}
