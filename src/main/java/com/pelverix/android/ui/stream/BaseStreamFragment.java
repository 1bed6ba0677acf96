/*
 * Shows a feed as an endless list. onCreateView finds the list inside the container a subclass
 * passes in, wraps the subclass's data source in a StreamAdapter, adds a load-more spinner footer
 * and the subclass header, and starts a first load when the adapter holds nothing. Scrolling near
 * the end while the user is moving the list asks the adapter for older posts, one request at a
 * time, until a page comes back empty. The initial load and refresh both end in onRefreshDone,
 * which subclasses override to stop their own indicators.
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
import com.pelverix.android.ui.common.TabFragment;

/** Base for stream fragments */
public abstract class BaseStreamFragment extends TabFragment implements AbsListView.OnScrollListener {
	
	/**
	 * Set once a load-more returns no items, which stops further paging; cleared again after a
	 * successful initial load or refresh.
	 */
	boolean allLoaded = false;
	ProgressBar loadMoreProgress;
	protected ListView listView;
	protected StreamAdapter adapter;
	/**
	 * Stops a second load-more from starting while one is still pending; both callbacks clear it.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Last state reported to onScrollStateChanged, read by onScroll so paging starts only while
	 * the list is moving.
	 */
	private int scrollState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container must already hold the list, since the subclass passes its inflated root
		// layout here.
		final ViewGroup rootView = container;

    	// List view
		this.listView = (ListView)rootView.findViewById(R.id.np__game_stream_list);
		this.listView.setOnScrollListener(this);

		// Adapter
		this.adapter = new StreamAdapter(this.getActivity(), this.createDataSource(), new FragmentStreamActionsHandler(this, this.getActivity()));
		
		// Footer
		final RelativeLayout footer = (RelativeLayout)this.getActivity().getLayoutInflater().inflate(R.layout.np__widget_game_stream_load_more_footer, null);
		this.loadMoreProgress = (ProgressBar)footer.findViewById(R.id.np__game_stream_load_more_progress_bar);
		// Footer and header are added before setAdapter, which older platform versions require;
		// neither can be selected.
		this.listView.addFooterView(footer, null, false);
		
		// Header View
		this.listView.addHeaderView(this.createHeaderView(), null, false);
		
		this.listView.setAdapter(this.adapter);
		
		// Initial loading
		if (this.adapter.isEmpty()) {
			this.adapter.loadInitial(new FeedStream.FetchCallback() {
				@Override
				public void onLoaded(final int newItemCount) {
					Analytics.logEvent("NPA_STREAM_LOADING_DONE_SUCCEED");
					BaseStreamFragment.this.onRefreshDone();
					BaseStreamFragment.this.allLoaded = false;
				}

				@Override
				public void onError(Throwable error) {
					Analytics.logEvent("NPA_STREAM_LOADING_DONE_FAILED");
					BaseStreamFragment.this.onRefreshDone();
				}	
			});
		}
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Redraws the visible rows once scrolling stops.
		if (scrollState == SCROLL_STATE_IDLE) {
			view.invalidateViews();
		}
		
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (this.allLoaded) {
			return;
		}
		
		// When every row, header and footer included, fits on screen there is nothing more to page
		// into, so the spinner is hidden.
		if (visibleItemCount == totalItemCount) {
			if (this.loadMoreProgress != null) {
				this.loadMoreProgress.setVisibility(View.GONE);
			}
			
			return;
		}
		
		// totalItemCount counts the header and footer but getCount does not, so this fires as soon
		// as the last post row shows: with 20 posts, first visible 15 and 6 visible, 21 >= 20
		// starts a load.
		boolean loadMore = firstVisibleItem + visibleItemCount >= this.adapter.getCount();
		if (loadMore && this.scrollState!=SCROLL_STATE_IDLE && !this.isLoadingMore) {
			
			this.isLoadingMore = true;
			
			Analytics.logEvent("NPA_STREAM_LOADING_MORE");
			
			if (this.loadMoreProgress != null) {
				this.loadMoreProgress.setVisibility(View.VISIBLE);
			}
			this.adapter.loadMore(new FeedStream.FetchCallback() {
				@Override
				public void onLoaded(final int newItemCount) {
					if (BaseStreamFragment.this.loadMoreProgress != null) {
						BaseStreamFragment.this.loadMoreProgress.setVisibility(View.GONE);
					}
					
					// An empty page marks the end of the stream.
					if (newItemCount == 0) {
						BaseStreamFragment.this.allLoaded = true;
					}
					
					BaseStreamFragment.this.isLoadingMore = false;
				}

				@Override
				public void onError(Throwable error) {
					if (BaseStreamFragment.this.loadMoreProgress != null) {
						BaseStreamFragment.this.loadMoreProgress.setVisibility(View.GONE);
					}
					
					BaseStreamFragment.this.isLoadingMore = false;
				}
			});
		}
	}
	
	/** Refreshes the stream and calls onRefreshDone() when finished. */
	protected final void refresh() {
		this.adapter.refresh(new FeedStream.FetchCallback() {
			@Override
			public void onLoaded(final int newItemCount) {
				BaseStreamFragment.this.onRefreshDone();
				BaseStreamFragment.this.allLoaded = false;
			}

			@Override
			public void onError(Throwable error) {
				BaseStreamFragment.this.onRefreshDone();
			}	
		});
	}
	
	/** Called after the items are fetched (successfully or not), and the refresh needs to be stopped. */
	protected void onRefreshDone() {
		// Does nothing by default.
	}

	/** Creates a header (Subclasses responsibility) */
	protected abstract View createHeaderView();
	
	/** Creates the proper data source (Subclasses responsibility) */
	protected abstract FeedStream createDataSource();
	
}
