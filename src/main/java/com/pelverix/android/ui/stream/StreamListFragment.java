/*
 * Base for fragments that show a feed stream in a list and page through it as the user scrolls.
 * Subclasses supply the data source and the header view, which onCreateView wires into a
 * StreamAdapter along with a load-more footer. onStart refreshes the adapter. onScroll asks the
 * adapter for more items when a scroll reaches the end, lets only one load run at a time, and
 * stops for good after a load returns nothing.
 */
package com.pelverix.android.ui.stream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.feed.FeedStream;
import com.pelverix.android.ui.common.BaseDialogFragment;

public abstract class StreamListFragment extends BaseDialogFragment implements AbsListView.OnScrollListener {

	private ProgressBar loadMoreProgress;
	protected ListView listView;
	protected StreamAdapter adapter;

	protected abstract FeedStream createDataSource();
	protected abstract View createHeaderView();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list is found in container rather than in an inflated layout, so container must be
		// non-null and already hold it.
		listView = (ListView) container.findViewById(R.id.np__game_stream_list);
		
		this.listView.setOnScrollListener(this);
		final FeedStream datasource = createDataSource();
		adapter = new StreamAdapter(getActivity(), datasource, new StreamFooterCallbacks(this, getActivity()));
		final RelativeLayout footerLoadMore = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.np__widget_game_stream_load_more_footer, null);
		final ProgressBar loadMoreProgessBar = (ProgressBar) footerLoadMore.findViewById(R.id.np__game_stream_load_more_progress_bar);
		this.loadMoreProgress = loadMoreProgessBar;
		// The footer and header are added before setAdapter.
		this.listView.addFooterView(footerLoadMore);
		this.listView.addHeaderView(createHeaderView());
		this.listView.setAdapter(adapter);	
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, including a return from the background.
		adapter.refresh(null);
	}
	
	private int scrollState;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Redraws all visible rows once scrolling stops.
			view.invalidateViews();
		}
		// Kept so that onScroll loads only during an active scroll, not at rest.
		this.scrollState = scrollState;
	}

	private boolean loadingMore;
	private boolean reachedEnd = false;
	


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// After any load returns zero items, paging stops for the life of this fragment.
		if (this.reachedEnd) {
			return;
		}

		// When every row fits on screen there is nothing to page, so the spinner is hidden.
		if (visibleItemCount == totalItemCount) {
			// Nothing to scroll
			if (this.loadMoreProgress != null) {
				this.loadMoreProgress.setVisibility(View.GONE);
			}
			return;
		}

		// Compares against the adapter count, which leaves out the header and footer. With 20
		// items, first visible 14 and 6 visible, 20 >= 20, so loading starts.
		final boolean showLoadMore = (firstVisibleItem + visibleItemCount) >= this.adapter.getCount();

		if (showLoadMore && this.scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Blocks a second request while one is in flight, and both callbacks clear the flag.
			if (!this.loadingMore) {
				this.loadingMore = true;
				Analytics.logEvent("NPA_STREAM_LOADING_MORE");
				if (this.loadMoreProgress != null) {
					this.loadMoreProgress.setVisibility(View.VISIBLE);
				}
				this.adapter.loadMore(new FeedStream.FetchCallback() {
					@Override
					public void onLoaded(int count) {
						if (loadMoreProgress != null) {
							loadMoreProgress.setVisibility(View.GONE);
						}
						if (count == 0) {
							reachedEnd = true;
						}
						loadingMore = false;
					}

					@Override
					public void onError(Throwable throwable) {
						if (loadMoreProgress != null) {
							loadMoreProgress.setVisibility(View.GONE);
						}
						// An error leaves reachedEnd false, so a later scroll tries again.
						loadingMore = false;
					}
				});
			}
		}
	}
}
